/*
 * Turns parsed command-line options and a properties file into the origins service's settings,
 * held in final fields behind getters. The CommandLine constructor reads values under
 * OriginsServiceCommandLine's constants and applies defaults: one thread per processor, 7200 s of
 * run time, 3600 s of scheduling time and ~/.jFed/config. It then loads that properties file,
 * optionally reads a user certificate chain and private key from a PEM file, and passes the
 * properties, a trust store and the credentials to FedmonWebApiClientPropertiesConfig. A config
 * file that cannot be loaded ends the process with status -2. A bad PEM file or a non-numeric
 * number option throws instead.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;

public class OriginsServiceConfig {
    private final TestInstanceFilter testInstanceFilter;

    private final boolean debug;
    private final boolean debugTiming;

    private final int threadCount;

    /**
     * Null when --max-runs is absent, otherwise the parsed integer.
     */
    private final Integer maxRunCount;

    private final boolean exitWhenIdle;
    private final boolean exitWhenNoInitialTasks;

    private final String userLoginPemFilename;

    /**
     * The two durations are each paired with a unit, which the constructor always sets to SECONDS.
     */
    private final Long maxRunTime;
    private final TimeUnit maxRunTimeUnit;
    private final Long maxScheduleNewTime;
    private final TimeUnit maxScheduleNewTimeUnit;
    private final String proxyHostname;
    private final String proxyUsername;

    private final FedmonWebApiClientConfig webApiClientConfig;

    private final String configFileName;

    /**
     * Loaded from configFileName. It stays reachable through getProperty and also feeds the web
     * API client config and the proxy settings.
     */
    private final Properties originsServiceProperties;

    /**
     * Parses the arguments first. Invalid arguments end the process inside
     * OriginsServiceCommandLine.help() before any field is set.
     */
    public OriginsServiceConfig(OriginsServiceCommandLine originsServiceCommandLine, String[] commandLineArgs) {
        this(originsServiceCommandLine.parse(commandLineArgs));
    }

    public OriginsServiceConfig(CommandLine cmd) {
        // Filter options that are absent arrive as null. The arguments are positional, so their
        // order must match the TestInstanceFilter constructor.
        testInstanceFilter = new TestInstanceFilter(
                cmd.getOptionValue(OriginsServiceCommandLine.FILTER_VERSION_OPT, null),
                cmd.getOptionValue(OriginsServiceCommandLine.FILTER_TI_NAME_OPT, null),
                cmd.getOptionValue(OriginsServiceCommandLine.FILTER_TD_NAME_OPT, null),
                cmd.getOptionValue(OriginsServiceCommandLine.FILTER_TI_ID_OPT, null),
                null,
                null,
                cmd.getOptionValue(OriginsServiceCommandLine.FILTER_TESTBED_NAME_OPT, null),
                null,
                Optional.of(false)
        );

        debug = cmd.hasOption(OriginsServiceCommandLine.DEBUG_OPT);
        debugTiming = cmd.hasOption(OriginsServiceCommandLine.DEBUG_TIMING_OPT);

        exitWhenNoInitialTasks = cmd.hasOption(OriginsServiceCommandLine.EXIT_WHEN_NO_INITIAL_TASKS_OPT);
        exitWhenIdle = cmd.hasOption(OriginsServiceCommandLine.EXIT_WHEN_IDLE_OPT);

        userLoginPemFilename = cmd.getOptionValue(OriginsServiceCommandLine.USER_LOGIN_PEM_OPT, null);

        // Default is one thread per processor. For example, 4 processors give 4 threads.
        // A non-integer --threads value throws NumberFormatException.
        final int defaultThreadCount = Runtime.getRuntime().availableProcessors();
        this.threadCount = Integer.parseInt(cmd.getOptionValue(OriginsServiceCommandLine.THREADS_OPT, defaultThreadCount + ""));

        String maxRunsValue = cmd.getOptionValue(OriginsServiceCommandLine.MAX_RUNS_OPT, null);
        // For example, --max-runs 5 gives 5. A non-integer value throws NumberFormatException.
        this.maxRunCount = (maxRunsValue == null) ? null : Integer.parseInt(maxRunsValue);

        // When --configfile is absent, the default path is used, and its "~/" prefix is then
        // resolved below.
        String configFileOptionValue = cmd.getOptionValue(OriginsServiceCommandLine.CONFIG_FILE_OPT, "~/.jFed/config");
        // FileInputStream does not expand "~", so resolve it against the user's home directory
        if (configFileOptionValue.startsWith("~/")) {
            // With home /home/u, "~/x/config" becomes "/home/u/x/config", because substring(1)
            // keeps the leading slash. A bare "~" or "~user/..." does not match "~/" and is left
            // unchanged.
            configFileOptionValue = System.getProperty("user.home") + configFileOptionValue.substring(1);
        }
        this.configFileName = configFileOptionValue;

        // The default is 2*60*60 = 7200 seconds. Long.parseLong throws NumberFormatException on
        // non-numeric input.
        maxRunTime = cmd.hasOption(OriginsServiceCommandLine.MAX_RUN_TIME_S_OPT) ?
                Long.parseLong(cmd.getOptionValue(OriginsServiceCommandLine.MAX_RUN_TIME_S_OPT)) : 2 * 60 * 60;
        maxRunTimeUnit = TimeUnit.SECONDS;

        // The default is 1*60*60 = 3600 seconds.
        maxScheduleNewTime = cmd.hasOption(OriginsServiceCommandLine.MAX_SCHEDULE_TIME_S_OPT) ?
                Long.parseLong(cmd.getOptionValue(OriginsServiceCommandLine.MAX_SCHEDULE_TIME_S_OPT)) : 1 * 60 * 60;
        maxScheduleNewTimeUnit = TimeUnit.SECONDS;

        originsServiceProperties = new Properties();
        // The stream is closed by try-with-resources. Any exception while opening or loading it
        // prints the same message and exits with status -2.
        try (FileInputStream configFileStream = new FileInputStream(configFileName)) {
            originsServiceProperties.load(configFileStream);
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + configFileName + "\"");
            System.exit(-2);
        }

        JFedTrustStore jFedTrustStore = new JFedTrustStore();

        List<X509Certificate> userCertificate;
        PrivateKey userPrivateKey;

        // Without --pem, null credentials are passed on to the web API client config.
        if (this.userLoginPemFilename == null) {
            userCertificate = null;
            userPrivateKey = null;
        } else {
            try {
                // The PEM text is read once and parsed twice, once for the certificate chain and
                // once for the private key. Any failure is rethrown as a RuntimeException with the
                // cause attached.
                String pemContent = IOUtils.fileToString(userLoginPemFilename);
                userCertificate = KeyUtil.pemToX509CertificateChain(pemContent);
                userPrivateKey = KeyUtil.pemToPrivateKey(pemContent, null);
            } catch (Exception e) {
                userCertificate = null;
                userPrivateKey = null;
                throw new RuntimeException("Error reading user PEM file", e);
            }
        }

        Logger logger = null;

        // Built from the same properties object that getProperty exposes, so both see the same
        // loaded file.
        this.webApiClientConfig = new FedmonWebApiClientPropertiesConfig(originsServiceProperties, jFedTrustStore, userCertificate, userPrivateKey, logger);

        // Each proxy setting falls back to its literal default when its key is missing from the
        // properties file.
        proxyUsername = originsServiceProperties.getProperty("proxyUsername", "fedmon");
        proxyHostname = originsServiceProperties.getProperty("proxyHostname", "proxy-host.example");
    }

    public TestInstanceFilter getTestInstanceFilter() {
        return testInstanceFilter;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isDebugTiming() {
        return debugTiming;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public Integer getMaxRunCount() {
        return maxRunCount;
    }

    public boolean isExitWhenIdle() {
        return exitWhenIdle;
    }

    public boolean isExitWhenNoInitialTasks() {
        return exitWhenNoInitialTasks;
    }

    public FedmonWebApiClientConfig getWebApiClientConfig() {
        return webApiClientConfig;
    }

    public Long getMaxRunTime() {
        return maxRunTime;
    }

    public TimeUnit getMaxRunTimeUnit() {
        return maxRunTimeUnit;
    }

    public Long getMaxScheduleNewTime() {
        return maxScheduleNewTime;
    }

    public TimeUnit getMaxScheduleNewTimeUnit() {
        return maxScheduleNewTimeUnit;
    }

    /**
     * Returns null when the key is not in the loaded properties file.
     */
    public String getProperty(String key) {
        return originsServiceProperties.getProperty(key);
    }

    /**
     * Returns defaultVal when the key is not in the loaded properties file.
     */
    public String getProperty(String key, String defaultVal) {
        return originsServiceProperties.getProperty(key, defaultVal);
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyHostname() {
        return proxyHostname;
    }
}
