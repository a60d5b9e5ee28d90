package be.zalbera.ilabt.jfed.fedmon.origins_service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OriginsServiceTest {
    @TempDir
    Path tempDir;

    private record Run(int status, String output) {
    }

    /**
     * Runs the start in a child JVM: help and a missing config file end in System.exit.
     */
    private static Run start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OriginsService.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    /**
     * Builds the config as the start does, from a config file holding the given properties.
     */
    private OriginsServiceConfig config(String properties, String... args) throws Exception {
        List<String> allArgs = new ArrayList<>(List.of("--configfile", Files.writeString(tempDir.resolve("config"), properties).toString()));
        allArgs.addAll(List.of(args));
        return new OriginsServiceConfig(new OriginsServiceCommandLine().parse(allArgs.toArray(new String[0])));
    }

    @Test
    void helpPrintsUsageAndExitsZero() throws Exception {
        Run run = start("--help");
        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("usage: monitorService [options ... ]"), run.output());
        assertTrue(run.output().contains("--help "), run.output());
        for (Field field : OriginsServiceCommandLine.class.getFields()) {
            if (field.getName().endsWith("_OPT")) {
                assertTrue(run.output().contains("--" + field.get(null) + " "), field.get(null) + " missing from " + run.output());
            }
        }
    }

    @Test
    void unknownOptionPrintsInvalidCommandLineAndUsage() throws Exception {
        Run run = start("--no-such-option");
        assertTrue(run.output().contains("Invalid command line: Unrecognized option: --no-such-option"), run.output());
        assertTrue(run.output().contains("usage: monitorService"), run.output());
    }

    @Test
    void missingConfigFileExitsWithStatusMinusTwo() throws Exception {
        Path missing = tempDir.resolve("missing");
        Run run = start("--configfile", missing.toString());
        assertEquals(254, run.status(), run.output());
        assertTrue(run.output().contains("Config file not found: \"" + missing + "\""), run.output());
    }

    @Test
    void debugPrintsTheSettingsOfTheExampleConfig() throws Exception {
        Run run = start("--configfile", "src/main/config/origins-service.properties", "--debug");
        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("webApiUrl=https://localhost:8443/fedmon/api, user=none"), run.output());
        assertTrue(run.output().contains("Max run time: 7200 SECONDS"), run.output());
        assertTrue(run.output().contains("Proxy hostname: localhost"), run.output());
    }

    @Test
    void everySettingIsTheOneGiven() throws Exception {
        // -tid and -dt are the short names of --test-instance-id and --debug-timing
        OriginsServiceConfig config = config("proxyUsername=alice\nproxyHostname=proxy.test\nextraKey=extra value\n",
                "--threads", "3", "--max-runs", "5", "--max-run-time-s", "60", "--max-schedule-time-s", "30",
                "--test-instance-name", "ti1,ti2", "--test-definition-name", "td1,td2", "-tid", "17,31",
                "--testbed", "vwall2,ple", "--version-name", "test",
                "--exit-when-idle", "--exit-when-no-initial-tasks", "-dt");
        assertEquals(3, config.getThreadCount());
        assertEquals(5, config.getMaxRunCount());
        assertEquals(60L, config.getMaxRunTime());
        assertEquals(30L, config.getMaxScheduleNewTime());
        assertTrue(config.isExitWhenIdle());
        assertTrue(config.isExitWhenNoInitialTasks());
        assertTrue(config.isDebugTiming());
        assertEquals("alice", config.getProxyUsername());
        assertEquals("proxy.test", config.getProxyHostname());
        assertEquals("extra value", config.getProperty("extraKey"));
        String filter = config.getTestInstanceFilter().toString();
        assertTrue(filter.contains("versionName=test, testInstanceNames=[ti1, ti2], testDefinitionNames=[td1, td2], testInstanceIds=[17, 31]"), filter);
        assertTrue(filter.contains("testbedNames=[vwall2, ple]"), filter);
    }

    @Test
    void defaultsApplyWithoutOptionsAndKeys() throws Exception {
        OriginsServiceConfig config = config("");
        assertEquals(Runtime.getRuntime().availableProcessors(), config.getThreadCount());
        assertNull(config.getMaxRunCount());
        assertEquals(7200L, config.getMaxRunTime());
        assertEquals(3600L, config.getMaxScheduleNewTime());
        assertEquals("fedmon", config.getProxyUsername());
        assertEquals("proxy-host.example", config.getProxyHostname());
    }

    @Test
    void configFileUnderTildeIsReadFromUserHome() throws Exception {
        Files.writeString(tempDir.resolve("origins.properties"), "proxyHostname=home-proxy\n");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", tempDir.toString());
        try {
            OriginsServiceConfig config = new OriginsServiceConfig(new OriginsServiceCommandLine().parse(
                    new String[]{"--configfile", "~/origins.properties"}));
            assertEquals("home-proxy", config.getProxyHostname());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void pemFileGivesTheUserCertificateAndNeedsItsKey() throws Exception {
        Path pem = Path.of(getClass().getResource("/user.pem").toURI());
        OriginsServiceConfig config = config("", "--pem", pem.toString());
        assertTrue(config.getWebApiClientConfig().toString().contains("user=CN=Origins Test User"), config.getWebApiClientConfig().toString());

        String pemContent = Files.readString(pem);
        Path certificateOnly = Files.writeString(tempDir.resolve("certificate-only.pem"),
                pemContent.substring(0, pemContent.indexOf("-----BEGIN PRIVATE KEY-----")));
        RuntimeException e = assertThrows(RuntimeException.class, () -> config("", "--pem", certificateOnly.toString()));
        assertEquals("Error reading user PEM file", e.getMessage());
    }
}
