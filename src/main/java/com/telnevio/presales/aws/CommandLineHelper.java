/*
 * Wraps the parsed command line so helpers read option values by name, either failing fast on a
 * missing required option or falling back to a caller-given default.
 */
package com.telnevio.presales.aws;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineHelper {

    private final CommandLine commandLine;

    private static final Logger logger = LoggerFactory.getLogger(CommandLineHelper.class);

    public CommandLineHelper(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Logs and throws IllegalArgumentException when the option is absent, so callers never receive
     * null.
     */
    public String getRequiredOption(String name) {
        String optionValue = commandLine.getOptionValue(name);
        if (optionValue == null) {
            String message = "required option [" + name + "] is not set";
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
        return optionValue;
    }

    /**
     * The default may itself be null, as main passes for command; that case is logged as a default
     * too.
     */
    public String getOption(String name, String defaultValue) {
        String optionValue = commandLine.getOptionValue(name);
        if (optionValue == null) {
            logger.info("option [{}] is not set, using default value: [{}]", name, defaultValue);
            optionValue = defaultValue;
        }
        return optionValue;
    }

}
