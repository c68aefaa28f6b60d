/*
 * Drives the EC2 side of the command-line tool: each public command reads its options through
 * CommandLineHelper, queries or changes instances through the shared AmazonEC2 client, and logs
 * what it finds. Searches are scoped by two filters, the key pair name from BonitaAwsConstants and
 * the bcd:stackId tag, so instances launched with another key pair are never seen. createInstance
 * calls status() to skip a duplicate, launches and tags one instance, then polls with Awaitility
 * until it is running with both status checks passed. status() and createInstance write inventory
 * and YAML files for a running match, and deleteInstance terminates every non-terminated match and
 * polls each until it is gone.
 */
package com.telnevio.presales.aws;

import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.equalTo;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.InstanceStatus;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.telnevio.presales.aws.model.AwsInstance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class AwsHelper {

    /**
     * Image id passed to runInstances when no ami-id option is given.
     */
    public static final String UBUNTU_20_04_LTS = "ami-08ca3fed11864d6bb";

    /**
     * Long option name read by status(); the other methods spell the same name as a literal.
     */
    public static final String COMMAND_LINE_PARAMETER_STACK_ID = "stack-id";

    /**
     * Tag attached to an Instance of the BCD stack
     */
    public static final String TAG_KEY_BCD_STACK_ID = "bcd:stackId";

    /**
     * Tag holding the type of a BCD instance
     */
    public static final String TAG_KEY_BCD_TYPE = "bcd:type";

    /**
     * Value EC2 reports for a passed instance or system status check; checkInstanceIsUpAndRunning
     * needs both checks to equal it.
     */
    public static final String OK = "ok";

    /**
     * Single client for every EC2 call, so all requests go to the region and credentials it was
     * built with.
     */
    private final AmazonEC2 ec2;

    /**
     * The tool-wide logger from BonitaAws rather than a per-class one.
     */
    private final Logger logger;

    private final CommandLineHelper commandLineHelper;

    private final YamlHelper yamlHelper;

    private final InventoryHelper inventoryHelper;

    /**
     * Only stores the collaborators; no AWS call happens until a command method runs.
     */
    public AwsHelper(AmazonEC2 ec2, CommandLineHelper commandLineHelper, YamlHelper yamlHelper,
            InventoryHelper inventoryHelper) {
        this.commandLineHelper = commandLineHelper;
        this.yamlHelper = yamlHelper;
        this.inventoryHelper = inventoryHelper;
        this.logger = BonitaAws.logger;
        this.ec2 = ec2;
    }

    /**
     * create an instance(s) to build stack with given stack ID
     * <p>
     * stack ID is mandatory to prevent having the same stack more than once
     * <p>
     * command: create
     * <p>
     * options: --stack-id stack-id --name presales-stack-id --instance-type t2.xlarge --ami-id bcd-1234
     *
     * @throws IOException
     */
    public void createInstance() throws IOException {
        // Both required options are read before any AWS call, so a missing stack-id or name throws
        // IllegalArgumentException without touching EC2.
        String bcdStackId = commandLineHelper.getRequiredOption("stack-id");
        String instanceTypeName = commandLineHelper.getOption("instance-type", InstanceType.T2Small.toString());
        // The option holds a group name, not an id: getSecurityGroup looks it up by name to obtain
        // the id runInstances needs.
        String securityGroupName = commandLineHelper.getOption("security-group-id", "presales-ci");
        String name = commandLineHelper.getRequiredOption("name");
        logger.info("Searching running instance with stackId [{}]", bcdStackId);
        // Only a running instance with this stack id stops creation, and status() also rewrites
        // that instance's inventory and YAML files; a pending or stopped match does not count.
        if (status().isPresent()) {
            logger.info("Instance with stackId [{}] already exists. Nothing to create.", bcdStackId);
            return;
        }
        // The text must be an EC2 type value such as t2.xlarge; it is converted only after the
        // duplicate check.
        InstanceType instanceType = InstanceType.fromValue(instanceTypeName);
        // get the group in order to use the id from it
        SecurityGroup securityGroup = getSecurityGroup(ec2, securityGroupName);
        // One instance, launched with the shared key pair so the key-name filter used by every
        // search here finds it later.
        RunInstancesRequest request = new RunInstancesRequest()
                .withImageId(commandLineHelper.getOption("ami-id", UBUNTU_20_04_LTS))
                .withInstanceType(instanceType)
                .withMaxCount(1)
                .withMinCount(1)
                .withKeyName(BonitaAwsConstants.PRESALE_CI_EU_WEST_1)
                .withSecurityGroupIds(securityGroup.getGroupId());
        RunInstancesResult result = ec2.runInstances(request);
        // Min and max count are both 1, so the reservation holds one instance.
        String instanceId = result.getReservation().getInstances().get(0).getInstanceId();
        // Tags are added by a second call after launch, so for a short time the instance exists
        // without the stack tag.
        Tag nameTag = new Tag()
                .withKey("Name").withValue(name);
        Tag stackIdTag = new Tag()
                .withKey(TAG_KEY_BCD_STACK_ID).withValue(bcdStackId);
        CreateTagsRequest tagRequest = new CreateTagsRequest()
                .withResources(instanceId).withTags(nameTag, stackIdTag);
        ec2.createTags(tagRequest);
        logger.info("Starting instance id: [{}] | type: [{}] | stackId: [{}]", instanceId, instanceType.toString(),
                bcdStackId);
        // Await until instance is up and running
        await("await until instance is up & running")
                .pollInterval(30, TimeUnit.SECONDS).and().with().pollDelay(10, TimeUnit.SECONDS)
                .atMost(5, TimeUnit.MINUTES).until(checkInstanceIsUpAndRunning(instanceId), equalTo(Boolean.TRUE));
        // Re-read the instance once it is running so the files and log use its current
        // description; if nothing is found, no files are written.
        Optional<Instance> optionalInstance = getInstance(instanceId);
        if (optionalInstance.isPresent()) {
            Instance instance = optionalInstance.get();
            // Writes the two inventory files, then the per-instance YAML file holding the full
            // instance description.
            inventoryHelper.createInventoryFiles(instance);
            yamlHelper.toYaml(getInstanceYamlFile(instance), instance);
            logInstanceDetails(instance, true);
        }
    }

    /**
     * Delete an AWS instance with a stack-id
     * <p>
     * command: delete
     * <p>
     * options: --stack-id <stack-id>
     */
    public void deleteInstance() {
        // Server-side filters on key pair and stack tag; the matches can include already
        // terminated instances, which the loop below skips.
        String stackId = commandLineHelper.getRequiredOption("stack-id");
        DescribeInstancesRequest request = new DescribeInstancesRequest()
                .withFilters(getFilterKeyName(), getFilterStackId(stackId));
        DescribeInstancesResult response = ec2.describeInstances(request);
        // The count logged is of reservations, each of which may hold several instances.
        logger.info("Searching instance to delete - found {} instance(s) with tag [{}]=[{}]",
                response.getReservations().size(),
                TAG_KEY_BCD_STACK_ID, stackId);

        Collection<String> instanceIdsToDelete = new ArrayList<>();
        for (Reservation reservation : response.getReservations()) {
            for (Instance instance : reservation.getInstances()) {
                logInstanceDetails(instance, false);
                // Terminated instances are neither sent for termination again nor counted.
                if (!instance.getState().getName().equals(InstanceStateName.Terminated.toString())) {
                    instanceIdsToDelete.add(instance.getInstanceId());
                }
            }
        }
        if (!instanceIdsToDelete.isEmpty()) {
            TerminateInstancesRequest terminateInstancesRequest = new TerminateInstancesRequest();
            terminateInstancesRequest.withInstanceIds(instanceIdsToDelete);
            // One call terminates all collected ids; waiting then happens per instance, in order.
            TerminateInstancesResult terminateInstancesResult = ec2.terminateInstances(terminateInstancesRequest);
            for (InstanceStateChange terminatingInstance : terminateInstancesResult.getTerminatingInstances()) {
                logger.info("Terminating instance with Id {}", terminatingInstance.getInstanceId());
                // Checks at 3, 8, ..., 178 seconds, 36 in all, before a timeout; waits run one
                // after another, so n instances can take up to n times 3 minutes.
                await("await until instance is deleted")
                        .pollInterval(5, TimeUnit.SECONDS).and().with().pollDelay(3, TimeUnit.SECONDS)
                        .atMost(3, TimeUnit.MINUTES)
                        .until(checkInstanceIsTerminated(terminatingInstance.getInstanceId()), equalTo(Boolean.TRUE));
            }
        }
        // The count is of instances sent for termination, zero when nothing matched.
        logger.info("Delete instances with stack-id {} completed - {} instance(s) deleted", stackId,
                instanceIdsToDelete.size());
    }

    /**
     * Matches the bcd:stackId tag exactly, e.g. tag:bcd:stackId with value demo.
     */
    private static Filter getFilterStackId(String stackId) {
        return new Filter("tag:" + TAG_KEY_BCD_STACK_ID).withValues(stackId);
    }

    /**
     * Check if the instance is up and running
     *
     * @param instanceId the id of the instance to wait for
     * @return Return true when instance with id provided is up and running
     */
    private Callable<Boolean> checkInstanceIsUpAndRunning(String instanceId) {
        // Used as the Awaitility condition, so every poll makes a fresh DescribeInstanceStatus
        // call.
        return () -> {
            // Stays false while EC2 returns no status for the id, as can happen right after
            // launch.
            boolean ret = false;
            Optional<InstanceStatus> optionalInstanceStatus = getInstanceStatus(instanceId);
            if (optionalInstanceStatus.isPresent()) {
                InstanceStatus instanceStatus = optionalInstanceStatus.get();
                logInstanceStatusCheck(instanceStatus);
                // All three must hold; a running instance whose checks still report something
                // other than ok keeps the wait going.
                ret = instanceStatus.getInstanceStatus().getStatus().equals(OK) &&
                        instanceStatus.getSystemStatus().getStatus().equals(OK) &&
                        instanceStatus.getInstanceState().getName()
                                .equals(InstanceStateName.Running.toString());
            }
            return ret;
        };
    }

    /**
     * Returns a poll condition that becomes true once the instance reports terminated or is no
     * longer described at all.
     */
    private Callable<Boolean> checkInstanceIsTerminated(String instanceId) {
        return () -> {
            Optional<InstanceStatus> optionalInstanceStatus = getInstanceStatus(instanceId);
            if (optionalInstanceStatus.isPresent()) {
                InstanceStatus instanceStatus = optionalInstanceStatus.get();
                logInstanceStatusCheck(instanceStatus);
                return instanceStatus.getInstanceState().getName()
                        .equals(InstanceStateName.Terminated.toString());
            } else {
                // An empty status answer is taken as gone.
                logger.info("No instances found with id [{}]", instanceId);
                return true;
            }
        };
    }

    /**
     * list all instances filtered on keyName = presale-ci-eu-west-1
     *
     * <p>
     * Command line options:
     * <br>
     * list
     *
     * @throws IOException
     */
    public void listInstances() throws IOException {
        // Filters on the key pair only, so instances of every stack and state are listed.
        DescribeInstancesRequest request = new DescribeInstancesRequest().withFilters(getFilterKeyName());
        DescribeInstancesResult response = ec2.describeInstances(request);
        logger.info("Searching instances - results: {}", response.getReservations().size());
        for (Reservation reservation : response.getReservations()) {
            for (Instance instance : reservation.getInstances()) {
                logInstanceDetails(instance, true);
            }
        }
        logger.info("Done.");
        // Keeps the grouping by reservation: the YAML is a list of lists, one inner list per
        // reservation.
        List<List<Instance>> instancesPerReservation = response.getReservations().stream()
                .map(Reservation::getInstances).collect(Collectors.toList());
        // Written to instances.yaml in the working directory, replacing any earlier file.
        yamlHelper.toYaml(new File("instances.yaml"), instancesPerReservation);
    }

    /**
     * Builds the name from the stack and type tags: stackId demo with type web gives
     * demo-web.yaml, no type tag gives demo.yaml, and neither tag leaves only the extension.
     * createInstance sets no type tag.
     */
    private File getInstanceYamlFile(Instance instance) {
        List<Tag> tags = instance.getTags();
        // Only the first tag with each key is used.
        Optional<Tag> stackId = tags.stream().filter(tag -> TAG_KEY_BCD_STACK_ID.equals(tag.getKey())).findFirst();
        Optional<Tag> type = tags.stream().filter(tag -> TAG_KEY_BCD_TYPE.equals(tag.getKey())).findFirst();
        String fileName = "";
        if (stackId.isPresent()) {
            fileName += stackId.get().getValue();
        }
        if (type.isPresent()) {
            fileName += "-" + type.get().getValue();
        }
        fileName += ".yaml";
        logger.debug("tag stackId:{}", stackId.isPresent() ? stackId.get().getValue() : "-");
        logger.debug("tag type:{}", type.isPresent() ? type.get().getValue() : "-");
        return new File(fileName);
    }

    /**
     * Also filters on the key pair, so an instance launched with another key is not found; if
     * several match, the last one in the response is returned.
     */
    private Optional<Instance> getInstance(String instanceId) {
        Optional<Instance> optionalInstance = Optional.empty();
        DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.withFilters(getFilterInstanceId(instanceId), getFilterKeyName());
        DescribeInstancesResult response = ec2.describeInstances(request);
        for (Reservation reservation : response.getReservations()) {
            for (Instance instance : reservation.getInstances()) {
                optionalInstance = Optional.of(instance);
            }
        }
        return optionalInstance;
    }

    private static Filter getFilterInstanceId(String instanceId) {
        return new Filter("instance-id").withValues(instanceId);
    }

    /**
     * The key pair filter that scopes searches to this tool's instances.
     */
    private static Filter getFilterKeyName() {
        return new Filter("key-name").withValues(BonitaAwsConstants.PRESALE_CI_EU_WEST_1);
    }

    /**
     * displayDetails adds tags, addresses, image id and security groups; deleteInstance passes
     * false to log one line per instance.
     */
    private void logInstanceDetails(Instance instance, boolean displayDetails) {
        logger.info("Instance details:  id [{}] | type:[{}] | state:[{}] | keyName [{}]", instance.getInstanceId(),
                instance.getInstanceType(), instance.getState().getName(), instance.getKeyName());
        if (displayDetails) {
            for (Tag tag : instance.getTags()) {
                logger.info("> tag [{}={}]", tag.getKey(), tag.getValue());
            }
            logger.info("> private ip:[{}] | dns:[{}] ", instance.getPrivateIpAddress(), instance.getPrivateDnsName());
            logger.info("> public ip:[{}] | dns:[{}] ", instance.getPublicIpAddress(), instance.getPublicDnsName());
            logger.debug("> AMI-ID :[{}]", instance.getImageId());
            for (GroupIdentifier securityGroup : instance.getSecurityGroups()) {
                logSecurityGroupInfo(securityGroup.getGroupId(), securityGroup.getGroupName());
            }
        }
    }

    /**
     * Looks the group up by name; if the response lists several the last is kept, and null is
     * returned when it lists none.
     */
    private SecurityGroup getSecurityGroup(AmazonEC2 ec2, String securityGroupName) {
        SecurityGroup securityGroup = null;
        DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest().withGroupNames(securityGroupName);
        DescribeSecurityGroupsResult response = ec2.describeSecurityGroups(request);
        for (SecurityGroup group : response.getSecurityGroups()) {
            logSecurityGroupInfo(group.getGroupId(), group.getGroupName());
            securityGroup = group;
        }
        return securityGroup;
    }

    private void logSecurityGroupInfo(String groupId, String groupName) {
        logger.debug("> security group  id:[{}] | name:[{}] ", groupId, groupName);
    }

    /**
     * <p>
     * Find instance with the stackId tag for which name equals stackId param
     *
     * @return an optional instance corresponding to this stack or an empty optional if no running instance found
     * @throws IOException an IO exception
     */
    public Optional<Instance> status() throws IOException {
        // Ends up holding the last running match; matches in other states are only logged.
        Optional<Instance> runningInstance = Optional.empty();
        String stackId = commandLineHelper.getRequiredOption(COMMAND_LINE_PARAMETER_STACK_ID);
        DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.withFilters(getFilterKeyName(), getFilterStackId(stackId));
        DescribeInstancesResult response = ec2.describeInstances(request);
        logger.info("Searching instance with tag [{}]:[{}] | key name: [{}]",
                TAG_KEY_BCD_STACK_ID, stackId, BonitaAwsConstants.PRESALE_CI_EU_WEST_1);
        logger.info("Found [{}] instance(s)", response.getReservations().size());
        for (Reservation reservation : response.getReservations()) {
            // Re-checks the tag value on the client side and takes the first match in each
            // reservation.
            Optional<Instance> optionalInstance = reservation.getInstances().stream()
                    .filter(instanceToSearch -> hasStackIdValue(instanceToSearch, stackId))
                    .findFirst();
            if (optionalInstance.isPresent()) {
                // we have an instance
                Instance instance = optionalInstance.get();
                AwsInstance awsInstance = new AwsInstance(instance);
                String state = instance.getState().getName();
                logger.info("Found instance with id:[{}] | stack-id: [{}] | state:[{}]",
                        instance.getInstanceId(), awsInstance.getStackId(), state);
                // State is compared with the EC2 name running; pending, stopping or stopped
                // matches write no files and are not returned.
                if (InstanceStateName.Running.toString().equals(state)) {
                    // we create inventory files for each DNS name: private and public.
                    inventoryHelper.createInventoryFiles(instance);
                    // Several running matches share the same stack-based file names, so each
                    // overwrites the previous one's files.
                    yamlHelper.toYaml(getInstanceYamlFile(instance), instance);
                    logInstanceDetails(instance, true);
                    runningInstance = Optional.of(instance);
                }
            }
        }
        return runningInstance;
    }

    /**
     * Log the status check of an instance
     *
     * @param instanceStatus the instance status to log
     */
    public void logInstanceStatusCheck(InstanceStatus instanceStatus) {
        // Public so the status command in BonitaAws can log the latest check for the running
        // instance; also called on every wait poll.
        logger.info("Instance status id:[{}] | status: [{}] | state:[{}] | systemStatus:[{}]",
                instanceStatus.getInstanceId(),
                instanceStatus.getInstanceStatus().getStatus(),
                instanceStatus.getInstanceState().getName(),
                instanceStatus.getSystemStatus().getStatus());
    }

    /**
     * get Status check of instance with given id
     *
     * @param instanceId the id of instance
     * @return the last Status check found for the given id, or an empty optional if none
     */
    public Optional<InstanceStatus> getInstanceStatus(String instanceId) {
        Optional<InstanceStatus> optionalInstanceStatus = Optional.empty();
        // Including all instances makes EC2 report pending, stopped and terminated instances as
        // well, not only running ones, which checkInstanceIsTerminated relies on.
        DescribeInstanceStatusRequest request = new DescribeInstanceStatusRequest().withInstanceIds(instanceId)
                .withIncludeAllInstances(true);
        DescribeInstanceStatusResult response = ec2.describeInstanceStatus(request);
        logger.debug("Searching instance with id [{}]:", instanceId);
        logger.debug("Found [{}] instance(s)", response.getInstanceStatuses().size());
        // One id is requested; if several statuses come back, the last one wins.
        for (InstanceStatus instanceStatus : response.getInstanceStatuses()) {
            optionalInstanceStatus = Optional.of(instanceStatus);
        }
        return optionalInstanceStatus;
    }

    /**
     * Exact, case-sensitive comparison with the first bcd:stackId tag; false when the instance has
     * no such tag.
     */
    private boolean hasStackIdValue(Instance instance, String stackId) {
        Optional<Tag> stackIdTag = instance.getTags().stream()
                .filter(tag -> TAG_KEY_BCD_STACK_ID.equals(tag.getKey()))
                .findFirst();
        boolean match = false;
        if (stackIdTag.isPresent()) {
            match = stackId.equals(stackIdTag.get().getValue());
        }
        return match;
    }
}
