/*
 * Tests the command-line tool end to end: most tests call BonitaAws.main in this JVM and check the
 * YAML and inventory files it writes into the working directory, while help and bad-command cases
 * run in a child JVM so the exit code can be checked. Every test talks to one EC2 endpoint
 * process, started once before all tests and stopped after them, whose instances persist between
 * tests. Tests therefore pick distinct stack ids and select instances by their stack-id tag rather
 * than by total count.
 */
package com.telnevio.presales.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telnevio.presales.aws.model.AwsInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.Option;
import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs each job through BonitaAws.main, in a working directory under target/, against the EC2
 * stand-in of stubs/ec2 (started here with groups presales-ci and other-group).
 */
class BonitaAwsTest {

    private static final String KEY_FILE = "ci-key.pem";

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private static Process standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The build must set project.basedir; the script and the log file are resolved against it.
        Path basedir = Paths.get(System.getProperty("project.basedir"));
        // other-group is passed so createLaunchesInTheChosenSecurityGroup has a second group to
        // choose.
        standIn = new ProcessBuilder(basedir.resolve("stubs/ec2/start").toString(), "other-group")
                .redirectErrorStream(true)
                .redirectOutput(basedir.resolve("target/ec2-stand-in.log").toFile())
                .start();
        // Polls up to 120 times with 500 ms sleeps, so startup may take about a minute before the
        // test class fails.
        for (int i = 0; i < 120; i++) {
            // A successful connect only proves the port is open; the socket is closed at once and
            // setup returns.
            try (Socket socket = new Socket("localhost", 18443)) {
                return;
            } catch (java.io.IOException notYet) {
                // Stops waiting early if the process has exited, pointing at its log instead of
                // burning the whole minute.
                assertTrue(standIn.isAlive(), "EC2 stand-in ended, see target/ec2-stand-in.log");
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("EC2 stand-in did not start");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Waiting for the exit frees port 18443 before another test run starts.
        standIn.destroy();
        standIn.waitFor();
    }

    @Test
    void helpPrintsEveryOptionWithNoAwsSettings() throws Exception {
        // Passes no JVM options, so the child has neither region nor credentials; help must still
        // succeed with exit 0.
        String output = runChild(0, List.of(), "-h");
        // Every option the parser knows must show up by its long name, so a new option without
        // help text fails here.
        for (Option option : new OptionBuilder().getParserOptions().getOptions()) {
            assertTrue(output.contains("--" + option.getLongOpt()), option.getLongOpt());
        }
        assertTrue(output.contains("t2.small"), output);
    }

    @Test
    void missingOrUnknownCommandExitsWithOne() throws Exception {
        // AWS settings go in as system properties because runChild strips every AWS_ environment
        // variable.
        List<String> awsSettings = List.of("-Daws.region=eu-west-1", "-Daws.accessKeyId=test", "-Daws.secretKey=test");
        String output = runChild(1, awsSettings);
        assertTrue(output.contains("argument command is required"), output);

        // Comparing directory listings before and after proves an unsupported command writes no
        // file.
        List<String> before = workingFiles();
        output = runChild(1, awsSettings, "-c", "other");
        assertTrue(output.contains("command other is not supported"), output);
        assertEquals(before, workingFiles());
    }

    @Test
    void createWritesFilesOnceForARunningStack() throws Exception {
        // One create produces three files named after the stack id: created.yaml and the private
        // and public inventories.
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "created", "--name", "n", "-k", KEY_FILE});
        Map<?, ?> instance = YAML.readValue(new File("created.yaml"), Map.class);
        Wini inventory = new Wini(new File("private-inventory-created.yaml"));
        assertEquals(KEY_FILE, inventory.get("aws:vars", "ansible_ssh_private_key_file"));
        // The ini section aws must hold the instance's private DNS name as a key.
        assertTrue(inventory.get("aws").containsKey(instance.get("privateDnsName")));
        assertTrue(new File("public-inventory-created.yaml").isFile());

        // Repeating create for the same stack must not launch again, so exactly one tagged
        // instance remains.
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "created", "--name", "n", "-k", KEY_FILE});
        assertEquals(1, instancesOf("created").size());
    }

    @Test
    void createLaunchesNothingWithoutNameOrWithUnknownType() throws Exception {
        // Counts every listed instance, so the check at the end assumes no other test launches in
        // between.
        int launched = listed().size();
        IllegalArgumentException noName = assertThrows(IllegalArgumentException.class,
                () -> BonitaAws.main(new String[] {"-c", "create", "--stack-id", "unnamed", "-k", KEY_FILE}));
        assertEquals("required option [name] is not set", noName.getMessage());
        assertThrows(IllegalArgumentException.class, () -> BonitaAws.main(new String[] {
            "-c", "create", "--stack-id", "untyped", "--name", "n", "-k", KEY_FILE, "-i", "t9.nothing"}));
        assertEquals(launched, listed().size());
    }

    @Test
    void createLaunchesInTheChosenSecurityGroup() throws Exception {
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "grouped", "--name", "n", "-k", KEY_FILE,
            "--security-group-id", "other-group"});
        Map<?, ?> instance = YAML.readValue(new File("grouped.yaml"), Map.class);
        // securityGroups is a list of maps; the first entry's groupName must be the group chosen
        // on the command line.
        assertEquals("other-group", ((Map<?, ?>) ((List<?>) instance.get("securityGroups")).get(0)).get("groupName"));
    }

    @Test
    void listWritesTheInstancesOfEveryStack() throws Exception {
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "listed-1", "--name", "n", "-k", KEY_FILE});
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "listed-2", "--name", "n", "-k", KEY_FILE});
        assertEquals(1, instancesOf("listed-1").size());
        assertEquals(1, instancesOf("listed-2").size());
    }

    @Test
    void statusWritesFilesForARunningStackAndNoneForADeletedOne() throws Throwable {
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "watched", "--name", "n", "-k", KEY_FILE});
        // The files from create are removed so the status call below must write them again itself.
        deleteStackFiles("watched");
        String logs = logged(() -> BonitaAws.main(new String[] {"-c", "status", "--stack-id", "watched", "-k", KEY_FILE}));
        assertTrue(logs.contains("| status: [ok] | state:[running] | systemStatus:[ok]"), logs);
        assertTrue(new File("watched.yaml").isFile());
        assertTrue(new File("private-inventory-watched.yaml").isFile());
        assertTrue(new File("public-inventory-watched.yaml").isFile());

        // After delete the stack is terminated, so status must write no files; only two of the
        // three names are checked.
        BonitaAws.main(new String[] {"-c", "delete", "--stack-id", "watched"});
        deleteStackFiles("watched");
        BonitaAws.main(new String[] {"-c", "status", "--stack-id", "watched", "-k", KEY_FILE});
        assertFalse(new File("watched.yaml").exists());
        assertFalse(new File("private-inventory-watched.yaml").exists());
    }

    @Test
    void deleteTerminatesTheStack() throws Exception {
        BonitaAws.main(new String[] {"-c", "create", "--stack-id", "deleted", "--name", "n", "-k", KEY_FILE});
        BonitaAws.main(new String[] {"-c", "delete", "--stack-id", "deleted"});
        List<Map<?, ?>> instances = instancesOf("deleted");
        assertEquals(1, instances.size());
        // A terminated instance stays listed, with state.name terminated rather than running.
        assertEquals("terminated", ((Map<?, ?>) instances.get(0).get("state")).get("name"));
    }

    /** Runs -c list and returns every instance of instances.yaml. */
    private static List<Map<?, ?>> listed() throws Exception {
        BonitaAws.main(new String[] {"-c", "list"});
        // instances.yaml holds a list of reservations, each a list of instances, which are
        // flattened into one list.
        List<List<Map<?, ?>>> reservations = YAML.readValue(new File("instances.yaml"), List.class);
        return reservations.stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /** The listed instances tagged with the stack id. */
    private static List<Map<?, ?>> instancesOf(String stackId) throws Exception {
        // List.contains compares maps by their entries, so a tag matches only if it has exactly
        // the entries key and value with these values.
        Map<String, String> tag = Map.of("key", AwsInstance.BCD_STACK_ID, "value", stackId);
        return listed().stream().filter(instance -> ((List<?>) instance.get("tags")).contains(tag))
                .collect(Collectors.toList());
    }

    private static void deleteStackFiles(String stackId) throws Exception {
        for (String name : new String[] {stackId, "private-inventory-" + stackId, "public-inventory-" + stackId}) {
            // deleteIfExists lets this run when some files were never written.
            Files.deleteIfExists(Paths.get(name + ".yaml"));
        }
    }

    private static List<String> workingFiles() throws Exception {
        // Paths.get("") is the working directory; sorting makes the comparison independent of
        // listing order.
        try (Stream<Path> files = Files.list(Paths.get(""))) {
            return files.map(Path::toString).sorted().collect(Collectors.toList());
        }
    }

    /** What the tool logs (slf4j-simple writes to System.err) while the call runs. */
    private static String logged(Executable call) throws Throwable {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The capturing stream autoflushes, so output is in the buffer as soon as it is printed.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            call.execute();
        } finally {
            System.setErr(original);
            original.print(captured.toString(StandardCharsets.UTF_8));
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs the tool in a child JVM with no AWS settings in its environment, only the given JVM options. */
    private static String runChild(int expectedExit, List<String> jvmOptions, String... args) throws Exception {
        // The child uses the same Java home and classpath as this test JVM. Disabling EC2 metadata
        // keeps the SDK from looking up region or credentials on an instance metadata endpoint.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcom.amazonaws.sdk.disableEc2Metadata=true",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(BonitaAws.class.getName());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removing AWS_ variables leaves the JVM options as the only source of AWS settings.
        builder.environment().keySet().removeIf(name -> name.startsWith("AWS_"));
        Process process = builder.start();
        // All output is read before waitFor, so a full pipe cannot block the child; the output
        // then serves as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }
}
