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

    public final static Logger logger = LoggerFactory.getLogger(BonitaAws.class);

    /**
     * Parse the command line and run the requested command (list|create|delete|status) against ec2
     *
     * @param args the list of arguments
     */
    public static void main(String[] args) throws Exception {
        // Logs every argument as given.
        logger.info("arguments: {}", String.join(" ", args));

        final OptionBuilder optionBuilder = new OptionBuilder();
        final Options parserOptions = optionBuilder.getParserOptions();
        final YamlHelper yamlHelper = new YamlHelper();

        CommandLineParser parser = new DefaultParser();

        // Region and credentials come from the SDK default chain, built before the help check, so
        // even -h needs a resolvable configuration.
        AmazonEC2 ec2 = AmazonEC2ClientBuilder.defaultClient();
        CommandLine commandLine = parser.parse(parserOptions, args);
        CommandLineHelper commandLineHelper = new CommandLineHelper(commandLine);
        InventoryHelper inventoryHelper = new InventoryHelper(commandLineHelper);
        AwsHelper awsHelper = new AwsHelper(ec2, commandLineHelper, yamlHelper, inventoryHelper);

        try {
            if (commandLine.hasOption("h")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("aws", parserOptions);
                System.exit(0);
            }

            // getRequiredOption throws rather than returning null, so a missing command ends in
            // IllegalArgumentException, not exit code 1.
            String command = commandLineHelper.getRequiredOption("command");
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
                case "status":
                    Optional<Instance> instance = awsHelper.status();
                    // Only logs at debug level; the returned status is discarded.
                    instance.ifPresent(i -> awsHelper.getInstanceStatus(i.getInstanceId()));
                    break;
                default:
                    logger.error("command {} is not supported", command);
                    break;
            }
        } catch (SdkClientException | IOException e) {
            logger.error("Error", e);
            // Rethrown after logging so the process exits with an error; IllegalArgumentException
            // and other runtime errors pass through unlogged here.
            throw e;
        }
    }

}
