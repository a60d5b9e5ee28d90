package be.zalbera.ilabt.jfed.fedmon.origins_service;

import org.apache.commons.cli.CommandLine;

/**
 * The start: parses the command line once, answers --help before any config file is read, then
 * builds the config and, with --debug, prints the settings it holds.
 */
public class OriginsService {
    public static void main(String[] args) {
        OriginsServiceCommandLine commandLine = new OriginsServiceCommandLine();
        CommandLine cmd = commandLine.parse(args);
        if (cmd.hasOption("help")) {
            commandLine.help();
        }
        OriginsServiceConfig config = new OriginsServiceConfig(cmd);
        if (config.isDebug()) {
            System.out.println("Test instance filter: " + config.getTestInstanceFilter());
            System.out.println("Threads: " + config.getThreadCount());
            System.out.println("Max runs: " + config.getMaxRunCount());
            System.out.println("Max run time: " + config.getMaxRunTime() + " " + config.getMaxRunTimeUnit());
            System.out.println("Max schedule time: " + config.getMaxScheduleNewTime() + " " + config.getMaxScheduleNewTimeUnit());
            System.out.println("Exit when idle: " + config.isExitWhenIdle());
            System.out.println("Exit when no initial tasks: " + config.isExitWhenNoInitialTasks());
            System.out.println("Debug timing: " + config.isDebugTiming());
            System.out.println("Web API client config: " + config.getWebApiClientConfig());
            System.out.println("Proxy username: " + config.getProxyUsername());
            System.out.println("Proxy hostname: " + config.getProxyHostname());
        }
    }
}
