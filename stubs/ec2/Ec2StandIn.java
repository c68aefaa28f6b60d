/*
 * EC2 stand-in for runs and tests here: EC2 can't be reached from these machines, so this plain
 * program answers the few EC2 Query API actions the tool calls, over HTTPS on localhost:18443,
 * with instances and security groups kept in memory. It is not EC2: nothing is launched anywhere.
 *
 * Run from source: java stubs/ec2/Ec2StandIn.java KEYSTORE PASSWORD GROUP_NAME... (see stubs/ec2/start)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers a handful of EC2 Query API actions over HTTPS on localhost, keeping instances and
 * security groups in memory. Each request body is split into form parameters, dispatched on Action
 * while the object is locked, and answered with XML or an EC2-style error. One counter numbers
 * both group ids and instances.
 */
public class Ec2StandIn {

    static final int PORT = 18443;

    static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";

    static class Ec2Error extends Exception {
        final String code;

        Ec2Error(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Instance {
        String id;
        String reservationId;
        String imageId;
        String type;
        String keyName;
        List<String> groupIds = new ArrayList<>();
        /**
         * Instances start out running (code 16) here, whereas EC2 reports a newly launched
         * instance as pending (code 0) first.
         */
        int stateCode = 16;
        String stateName = "running";
        String privateIp;
        String publicIp;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    /** Instances by id, in launch order; terminated ones stay, as on EC2. */
    private final Map<String, Instance> instances = new LinkedHashMap<>();

    /** Security group ids by group name. */
    private final Map<String, String> groups = new LinkedHashMap<>();

    private int counter;

    Ec2StandIn(List<String> groupNames) {
        for (String name : groupNames) {
            groups.put(name, String.format("sg-%017x", ++counter));
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Ec2StandIn ec2 = new Ec2StandIn(List.of(args).subList(2, args.length));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ec2::handle);
        server.start();
        System.out.println("EC2 stand-in listening on https://localhost:" + PORT + " with groups " + ec2.groups);
    }

    /**
     * No request signature or credentials are checked here, whereas EC2 rejects requests that are
     * not signed with valid credentials.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = params.getOrDefault("Action", "");
        int status = 200;
        String xml;
        try {
            synchronized (this) {
                xml = "<" + action + "Response xmlns=\"" + NAMESPACE + "\"><requestId>" + UUID.randomUUID()
                        + "</requestId>" + answer(action, params) + "</" + action + "Response>";
            }
        } catch (Ec2Error e) {
            status = 400;
            xml = "<Response><Errors><Error><Code>" + e.code + "</Code><Message>" + escape(e.getMessage())
                    + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
        }
        System.out.println(action + " " + params + " -> " + status);
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String action, Map<String, String> params) throws Ec2Error {
        switch (action) {
            case "RunInstances":
                return runInstances(params);
            case "CreateTags":
                return createTags(params);
            case "DescribeInstances":
                return describeInstances(params);
            case "DescribeInstanceStatus":
                return describeInstanceStatus(params);
            case "DescribeSecurityGroups":
                return describeSecurityGroups(params);
            case "TerminateInstances":
                return terminateInstances(params);
            default:
                throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    /**
     * Exactly one instance is launched per call and MinCount and MaxCount are ignored, whereas EC2
     * launches up to MaxCount. With no SecurityGroupId the group set stays empty, while EC2
     * assigns the default group.
     */
    private String runInstances(Map<String, String> params) {
        int n = ++counter;
        Instance instance = new Instance();
        instance.id = String.format("i-%017x", n);
        instance.reservationId = String.format("r-%017x", n);
        instance.imageId = params.get("ImageId");
        instance.type = params.get("InstanceType");
        instance.keyName = params.get("KeyName");
        instance.groupIds = indexed(params, "SecurityGroupId.");
        instance.privateIp = "10.0." + (n / 256) + "." + (n % 256);
        instance.publicIp = "198.18." + (n / 256) + "." + (n % 256);
        instances.put(instance.id, instance);
        return reservation(instance.reservationId, List.of(instance));
    }

    /**
     * Only instance ids are accepted as resources here; EC2 can also tag other resource types.
     */
    private String createTags(Map<String, String> params) throws Ec2Error {
        List<Instance> targets = find(indexed(params, "ResourceId."));
        for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++) {
            for (Instance instance : targets) {
                instance.tags.put(params.get("Tag." + i + ".Key"), params.getOrDefault("Tag." + i + ".Value", ""));
            }
        }
        return "<return>true</return>";
    }

    private String describeInstances(Map<String, String> params) throws Ec2Error {
        List<String> ids = indexed(params, "InstanceId.");
        Map<String, List<Instance>> reservations = new LinkedHashMap<>();
        for (Instance instance : instances.values()) {
            // An id that matches no instance is simply skipped here, whereas EC2 answers with
            // InvalidInstanceID.NotFound.
            if ((ids.isEmpty() || ids.contains(instance.id)) && matchesFilters(instance, params)) {
                reservations.computeIfAbsent(instance.reservationId, r -> new ArrayList<>()).add(instance);
            }
        }
        StringBuilder xml = new StringBuilder("<reservationSet>");
        reservations.forEach((id, members) -> xml.append("<item>").append(reservation(id, members)).append("</item>"));
        return xml.append("</reservationSet>").toString();
    }

    /** Every filter must match; within one filter, any of its values. */
    private boolean matchesFilters(Instance instance, Map<String, String> params) throws Ec2Error {
        for (int i = 1; params.containsKey("Filter." + i + ".Name"); i++) {
            String name = params.get("Filter." + i + ".Name");
            String actual;
            if (name.equals("key-name")) {
                actual = instance.keyName;
            } else if (name.equals("instance-id")) {
                actual = instance.id;
            } else if (name.startsWith("tag:")) {
                actual = instance.tags.get(name.substring(4));
            } else {
                throw new Ec2Error("InvalidParameterValue", "The filter '" + name + "' is invalid");
            }
            if (!indexed(params, "Filter." + i + ".Value.").contains(actual)) {
                return false;
            }
        }
        return true;
    }

    private String describeInstanceStatus(Map<String, String> params) {
        List<String> ids = indexed(params, "InstanceId.");
        boolean all = "true".equals(params.get("IncludeAllInstances"));
        StringBuilder xml = new StringBuilder("<instanceStatusSet>");
        for (Instance instance : instances.values()) {
            boolean running = instance.stateCode == 16;
            if ((ids.isEmpty() || ids.contains(instance.id)) && (running || all)) {
                // Checks show ok as soon as an instance exists, whereas EC2 reports initializing
                // for a while after launch.
                String check = running ? "ok" : "not-applicable";
                xml.append("<item><instanceId>").append(instance.id).append("</instanceId>")
                        .append("<availabilityZone>eu-west-1a</availabilityZone>")
                        .append(state("instanceState", instance.stateCode, instance.stateName))
                        .append("<systemStatus><status>").append(check).append("</status></systemStatus>")
                        .append("<instanceStatus><status>").append(check).append("</status></instanceStatus>")
                        .append("</item>");
            }
        }
        return xml.append("</instanceStatusSet>").toString();
    }

    private String describeSecurityGroups(Map<String, String> params) throws Ec2Error {
        StringBuilder xml = new StringBuilder("<securityGroupInfo>");
        for (String name : indexed(params, "GroupName.")) {
            if (!groups.containsKey(name)) {
                throw new Ec2Error("InvalidGroup.NotFound", "The security group '" + name + "' does not exist");
            }
            xml.append("<item><groupId>").append(groups.get(name)).append("</groupId><groupName>")
                    .append(escape(name)).append("</groupName><groupDescription>").append(escape(name))
                    .append("</groupDescription></item>");
        }
        return xml.append("</securityGroupInfo>").toString();
    }

    private String terminateInstances(Map<String, String> params) throws Ec2Error {
        StringBuilder xml = new StringBuilder("<instancesSet>");
        for (Instance instance : find(indexed(params, "InstanceId."))) {
            xml.append("<item><instanceId>").append(instance.id).append("</instanceId>")
                    .append(state("previousState", instance.stateCode, instance.stateName));
            // The state jumps straight to terminated (48), whereas EC2 first reports shutting-down
            // (32).
            instance.stateCode = 48;
            instance.stateName = "terminated";
            xml.append(state("currentState", instance.stateCode, instance.stateName)).append("</item>");
        }
        return xml.append("</instancesSet>").toString();
    }

    private List<Instance> find(List<String> ids) throws Ec2Error {
        List<Instance> found = new ArrayList<>();
        for (String id : ids) {
            if (!instances.containsKey(id)) {
                throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
            }
            found.add(instances.get(id));
        }
        return found;
    }

    private String reservation(String reservationId, List<Instance> members) {
        StringBuilder xml = new StringBuilder("<reservationId>").append(reservationId)
                .append("</reservationId><ownerId>000000000000</ownerId><groupSet/><instancesSet>");
        for (Instance instance : members) {
            String privateDns = "ip-" + instance.privateIp.replace('.', '-') + ".eu-west-1.compute.internal";
            String publicDns = "ec2-" + instance.publicIp.replace('.', '-') + ".eu-west-1.compute.amazonaws.com";
            xml.append("<item><instanceId>").append(instance.id).append("</instanceId>")
                    .append("<imageId>").append(escape(instance.imageId)).append("</imageId>")
                    .append(state("instanceState", instance.stateCode, instance.stateName))
                    .append("<privateDnsName>").append(privateDns).append("</privateDnsName>")
                    .append("<dnsName>").append(publicDns).append("</dnsName>")
                    .append("<keyName>").append(escape(instance.keyName)).append("</keyName>")
                    .append("<instanceType>").append(escape(instance.type)).append("</instanceType>")
                    .append("<privateIpAddress>").append(instance.privateIp).append("</privateIpAddress>")
                    .append("<ipAddress>").append(instance.publicIp).append("</ipAddress>")
                    .append("<groupSet>");
            for (String groupId : instance.groupIds) {
                String groupName = groups.entrySet().stream().filter(g -> g.getValue().equals(groupId))
                        .map(Map.Entry::getKey).findFirst().orElse("");
                xml.append("<item><groupId>").append(escape(groupId)).append("</groupId><groupName>")
                        .append(escape(groupName)).append("</groupName></item>");
            }
            xml.append("</groupSet><tagSet>");
            instance.tags.forEach((key, value) -> xml.append("<item><key>").append(escape(key))
                    .append("</key><value>").append(escape(value)).append("</value></item>"));
            xml.append("</tagSet></item>");
        }
        return xml.append("</instancesSet>").toString();
    }

    private static String state(String element, int code, String name) {
        return "<" + element + "><code>" + code + "</code><name>" + name + "</name></" + element + ">";
    }

    /** The values of PREFIX1, PREFIX2, ... in order, as the Query API numbers list members. */
    private static List<String> indexed(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(prefix + i); i++) {
            values.add(params.get(prefix + i));
        }
        return values;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
