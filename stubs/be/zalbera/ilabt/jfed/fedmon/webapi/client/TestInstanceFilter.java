// A small replacement for the maker's web API client library, which can't be had: only what the origins
// service calls. The positions that the service leaves null or fixed are named after what they plausibly
// filter and are kept as handed.
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class TestInstanceFilter {
    private final String versionName;
    private final List<String> testInstanceNames;
    private final List<String> testDefinitionNames;
    private final List<String> testInstanceIds;
    private final String testDefinitionIds;
    private final String testbedIds;
    private final List<String> testbedNames;
    private final String testbedUrns;
    private final Optional<Boolean> disabled;

    /**
     * The list values are raw command-line strings: each is split on ',' into its items. An absent
     * (null) value stays null.
     */
    public TestInstanceFilter(String versionName, String testInstanceNames, String testDefinitionNames,
                              String testInstanceIds, String testDefinitionIds, String testbedIds,
                              String testbedNames, String testbedUrns, Optional<Boolean> disabled) {
        this.versionName = versionName;
        this.testInstanceNames = split(testInstanceNames);
        this.testDefinitionNames = split(testDefinitionNames);
        this.testInstanceIds = split(testInstanceIds);
        this.testDefinitionIds = testDefinitionIds;
        this.testbedIds = testbedIds;
        this.testbedNames = split(testbedNames);
        this.testbedUrns = testbedUrns;
        this.disabled = disabled;
    }

    private static List<String> split(String value) {
        return value == null ? null : Arrays.asList(value.split(","));
    }

    @Override
    public String toString() {
        return "TestInstanceFilter{versionName=" + versionName
                + ", testInstanceNames=" + testInstanceNames
                + ", testDefinitionNames=" + testDefinitionNames
                + ", testInstanceIds=" + testInstanceIds
                + ", testDefinitionIds=" + testDefinitionIds
                + ", testbedIds=" + testbedIds
                + ", testbedNames=" + testbedNames
                + ", testbedUrns=" + testbedUrns
                + ", disabled=" + disabled + "}";
    }
}
