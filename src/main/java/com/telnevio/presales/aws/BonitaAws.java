/*
 * Command-line entry point: parses the arguments with Apache Commons CLI, prints help and exits
 * when -h is given, then builds the EC2 client and helpers and dispatches the command option to
 * one AwsHelper method. All helpers share one CommandLineHelper, so every later option read sees
 * the same parsed line.
 */
package com.telnevio.presales.aws;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.Instance;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BonitaAws {

    /**
     * Shared with AwsHelper and FileUtils, so most of the tool's output goes to this one logger.
     */
    public final static Logger logger = LoggerFactory.getLogger(BonitaAws.class);

    /**
     * Parse the command line and run the requested command (list|create|delete|status) against ec2
     *
     * @param args the list of arguments
     */
    public static void main(String[] args) throws Exception {
        logger.info("arguments: {}", String.join(" ", args));

        final OptionBuilder optionBuilder = new OptionBuilder();
        final Options parserOptions = optionBuilder.getParserOptions();
        final YamlHelper yamlHelper = new YamlHelper();

        CommandLineParser parser = new DefaultParser();

        // Unknown options or a missing option argument make parse throw a ParseException, which is
        // not caught below and ends main.
        CommandLine commandLine = parser.parse(parserOptions, args);
        if (commandLine.hasOption("h")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("aws", parserOptions);
            System.exit(0);
        }
        // Region and credentials come from the SDK default chain, built after the help check, so
        // -h needs no AWS configuration.
        AmazonEC2 ec2 = AmazonEC2ClientBuilder.defaultClient();
        CommandLineHelper commandLineHelper = new CommandLineHelper(commandLine);
        InventoryHelper inventoryHelper = new InventoryHelper(commandLineHelper);
        AwsHelper awsHelper = new AwsHelper(ec2, commandLineHelper, yamlHelper, inventoryHelper);

        try {
            // A null default lets the next check report a missing command and exit with status 1
            // instead of throwing.
            String command = commandLineHelper.getOption("command", null);
            if (command == null) {
                logger.error("argument {} is required", "command");
                System.exit(1);
            }
            logger.info("command: {}", command);

            switch (command) {
                case "list":
                    awsHelper.listInstances();
                    break;
                case "create":
                    awsHelper.createInstance();
                    break;
                case "delete":
                    awsHelper.deleteInstance();
                    break;
                // status() writes the files for a running match, and the extra lookup then logs
                // its latest status check; nothing more is logged when no running instance exists.
                case "status":
                    Optional<Instance> instance = awsHelper.status();
                    instance.ifPresent(i -> awsHelper.getInstanceStatus(i.getInstanceId())
                            .ifPresent(awsHelper::logInstanceStatusCheck));
                    break;
                default:
                    logger.error("command {} is not supported", command);
                    System.exit(1);
            }
        } catch (SdkClientException | IOException e) {
            logger.error("Error", e);
            throw e;
        }
    }

}
