/*
 * Declares every option the tool accepts, pairing a short and a long name with whether the option
 * takes a value.
 */
package com.telnevio.presales.aws;

import org.apache.commons.cli.Options;

/**
 * A simple option builder
 */
public class OptionBuilder implements CommandNames {

    /**
     * Builds a fresh Options set on each call; only -h takes no argument.
     */
    public Options getParserOptions() {
        final Options options = new Options();
        options.addOption("h", HELP, false, "display help");
        // The value must be list, create, delete or status, the cases main dispatches; anything
        // else exits with status 1.
        options.addOption("c", COMMAND, true, "command to execute (list|create|delete|status)");
        options.addOption("n", NAME, true, "name of instance (required for create)");
        // Reading uses long names only, so "stack-id" and "security-group-id" must match.
        options.addOption("stackId", STACK_ID, true, "stackId(required for create|delete)");
        // Multi-letter short names such as -amiId are single-dash aliases of the long names.
        options.addOption("amiId", AMI_ID, true, "AMI id (default to ubuntu 20.04 LTS)");
        options.addOption("i", INSTANCE_TYPE, true, "instance type (default to t2.small)");
        options.addOption("o", OUTPUT, true, "yaml output file");
        options.addOption("k", KEY_FILE, true, "private key file path");
        options.addOption("securityGroupId", SECURITY_GROUP_ID, true,
                "name of the security group to launch in (default to presales-ci)");
        return options;
    }
}
