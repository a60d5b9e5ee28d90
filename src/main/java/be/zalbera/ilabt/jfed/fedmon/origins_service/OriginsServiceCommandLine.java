/*
 * Declares the origins service's command-line options with Apache Commons CLI and parses argument
 * arrays against them. The constructor builds one Options set. parse() hands that set to a
 * BasicParser, and help() prints it as usage text. The string constants are the long option names
 * that OriginsServiceConfig uses to read values back from the parsed CommandLine, so renaming one
 * changes both the accepted flag and the lookup. On a parse error, parse() prints the message and
 * calls help(), which prints usage and ends the process.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OriginsServiceCommandLine {
    /**
     * Long option names, each used both when the option is declared here and when its value is
     * looked up in the parsed CommandLine.
     */
    public static final String USER_LOGIN_PEM_OPT = "pem";
    public static final String THREADS_OPT = "threads";
    public static final String MAX_RUNS_OPT = "max-runs";
    public static final String MAX_RUN_TIME_S_OPT = "max-run-time-s";
    public static final String MAX_SCHEDULE_TIME_S_OPT = "max-schedule-time-s";
    public static final String FILTER_TI_NAME_OPT = "test-instance-name";
    public static final String FILTER_TD_NAME_OPT = "test-definition-name";
    public static final String FILTER_TI_ID_OPT = "test-instance-id";
    public static final String FILTER_TESTBED_NAME_OPT = "testbed";
    public static final String FILTER_VERSION_OPT = "version-name";
    public static final String DEBUG_OPT = "debug";
    public static final String DEBUG_TIMING_OPT = "debug-timing";
    public static final String DEBUG_TEST_OPT = "debugtest";
    public static final String CONFIG_FILE_OPT = "configfile";
    public static final String EXIT_WHEN_NO_INITIAL_TASKS_OPT = "exit-when-no-initial-tasks";
    public static final String EXIT_WHEN_IDLE_OPT = "exit-when-idle";

    /**
     * Filled once by the constructor and afterwards only read by parse() and help().
     */
    private Options options;

    public OriginsServiceCommandLine() {
        options = new Options();

        // OptionBuilder keeps its settings in static state until create() consumes and resets it,
        // so every chain must end in create() before the next option is started.
        options.addOption(OptionBuilder
                .withLongOpt(USER_LOGIN_PEM_OPT)
                .withDescription("If specified, the provided user will be used for setting up user authenticated SSL connections.")
                .hasArg()
                .withArgName("PEM file containing user certificate and (unencrypted) private key")
                .create());

        // create("n") also registers the short form -n. The value stays a string here and is
        // turned into an int by OriginsServiceConfig, which falls back to the processor count.
        options.addOption(OptionBuilder
                .withLongOpt(THREADS_OPT)
                .withDescription("Amount of threads to use. Default is the number of availableProcessors.")
                .hasArg()
                .withArgName("number of threads")
                .create("n"));

        // When -m is absent, OriginsServiceConfig leaves its run limit null.
        options.addOption(OptionBuilder
                .withLongOpt(MAX_RUNS_OPT)
                .withDescription("Limit the maximum number of tests that can be run. (if specified, must be > 0)")
                .hasArg()
                .withArgName("maximum number of tests")
                .create("m"));

        // create() with no argument makes a long-only option (--max-run-time-s). The two-hour
        // default is applied in OriginsServiceConfig as 2*60*60 = 7200 seconds.
        options.addOption(OptionBuilder
                .withLongOpt(MAX_RUN_TIME_S_OPT)
                .withDescription("The maximum time to run Tasks. After this time, all tasks will be cancelled if possible and the application will stop (in seconds) (default is 2 hour)")
                .hasArg()
                .withArgName("time in seconds")
                .create());

        // The value is read as whole seconds, with a default of 3600.
        options.addOption(OptionBuilder
                .withLongOpt(MAX_SCHEDULE_TIME_S_OPT)
                .withDescription("The maximum time to schedule new Tasks. After this time, now new Tasks will be scheduled. Running tasks will keep running. (in seconds) (default is 1 hour)")
                .hasArg()
                .withArgName("time in seconds")
                .create());

        // The comma-separated list is passed on as one raw string and is not split here.
        options.addOption(OptionBuilder
                .withLongOpt(FILTER_TI_NAME_OPT)
                .withDescription("Limit tests by name(s). Multiple values should be separated by ',' e.g. testname1,testname2.")
                .hasArg()
                .withArgName("testname(s)")
                .create("tn"));

        options.addOption(OptionBuilder
                .withLongOpt(FILTER_TD_NAME_OPT)
                .withDescription("Limit tests by definitionname(s). Multiple values should be separated by ',' e.g. testtype1,testtype2.")
                .hasArg()
                .withArgName("testdefinitionname(s)")
                .create("tdn"));

        options.addOption(OptionBuilder
                .withLongOpt(FILTER_TI_ID_OPT)
                .withDescription("Limit tests by instance id(s). Multiple values should be separated by ',' e.g. 17,31.")
                .hasArg()
                .withArgName("testinstanceid")
                .create("tid"));

        options.addOption(OptionBuilder
                .withLongOpt(FILTER_TESTBED_NAME_OPT)
                .withDescription("Limit tests by testbed name(s). Multiple values should be separated by ',' e.g. vwall2,ple.")
                .hasArg()
                .withArgName("testbed")
                .create());

        // Passed as the first argument of the TestInstanceFilter that OriginsServiceConfig builds.
        options.addOption(OptionBuilder
                .withLongOpt(FILTER_VERSION_OPT)
                .withDescription("Name of this fedmon-origins version.','typically one of 'test' or 'prod'.")
                .hasArg()
                .withArgName("versionname")
                .create());

        // No hasArg(), so this option takes no value and only its presence matters, as read by
        // hasOption.
        options.addOption(OptionBuilder
                .withLongOpt(EXIT_WHEN_NO_INITIAL_TASKS_OPT)
                .withDescription("exit if there are no initial tasks")
                .create());

        options.addOption(OptionBuilder
                .withLongOpt(EXIT_WHEN_IDLE_OPT)
                .withDescription("exit if there are no more tasks and no tasks are running")
                .create());

        // Only declared here so it parses and shows in the usage text. Neither parse() nor help()
        // checks for it.
        options.addOption(OptionBuilder
                .withLongOpt("help")
                .withDescription("print help message")
                .create("h"));

        options.addOption(OptionBuilder
                .withLongOpt(DEBUG_OPT)
                .withDescription("print some debug info")
                .create("d"));

        // Two-letter short name, accepted as -dt.
        options.addOption(OptionBuilder
                .withLongOpt(DEBUG_TIMING_OPT)
                .withDescription("print periodic timing debug info")
                .create("dt"));

        options.addOption(OptionBuilder
                .withLongOpt(DEBUG_TEST_OPT)
                .withDescription("do a debug test instead of anything else")
                .create());

        // If this option is absent, OriginsServiceConfig uses ~/.jFed/config and expands the
        // leading "~/" to the user's home directory.
        options.addOption(OptionBuilder
                .withLongOpt(CONFIG_FILE_OPT)
                .withDescription("location of the property file containing the configuration. Default ~/.jFed/config")
                .hasArg()
                .create("conf"));

    }

    /**
     * Parses args against the shared option set and returns the resulting CommandLine. An unknown
     * option, or a missing value for an option that needs one, raises ParseException, which leads
     * to the error path below.
     */
    public CommandLine parse(String[] args) {
        CommandLineParser parser = new BasicParser();
        CommandLine cmd;
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException ex) {
            // Goes to stderr so the reason comes before the usage text that help() prints next.
            System.err.println("Invalid command line: " + ex.getMessage());
            help();
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }
        return cmd;
    }

    /**
     * Prints usage for every declared option and then ends the JVM with status 0, so this method
     * never returns to its caller.
     */
    public void help() {
        // This prints out some help
        HelpFormatter formatter = new HelpFormatter();
        // 150 is the line width in characters. The second argument is the usage line, "Options:"
        // is the header, and the footer is empty.
        formatter.printHelp(150, "monitorService [options ... ]", "Options:", options, "");
        System.exit(0);
    }
}
