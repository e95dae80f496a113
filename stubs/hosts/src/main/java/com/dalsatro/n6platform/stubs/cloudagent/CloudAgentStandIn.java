/*
 * handle records every non-GET request as an event and computes the answer inside
 * synchronized(this), so the stores, commands, senders, deployments, events and requested counts,
 * held in plain lists and maps, are read or changed by one pool thread at a time. answer tries the
 * fixed method-and-path routes first, then the generic store for the path, then container logs and
 * the CloudConsole deployment paths. A null answer becomes a 404, and any exception becomes a 400
 * carrying its text.
 */
package com.dalsatro.n6platform.stubs.cloudagent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * STAND-IN: a plain replacement for the cloud agent, the per-host daemon that the cloud module
 * talks to (service registry, container and node inventory, command bus). It is not the agent: it
 * commands no machine and runs no container. It keeps in memory what is posted to it and answers
 * the GETs from what it holds, on 127.0.0.1 only. Commands posted to /commands are handed to
 * GET /commands by key and time (one posted without "created" gets its arrival time, and a
 * one-minute life without "ttlMs"); a command addressed to the origin of a command already handed
 * out is a reply and goes to that origin only (GET /commands?target=origin). It registers itself
 * as the "CloudConsole" service and serves that API's number-of-machines and number-of-tasks.
 * Start: {@code java -cp <stub-hosts jar + jackson> com.dalsatro.n6platform.stubs.cloudagent.CloudAgentStandIn <port>}.
 */
public final class CloudAgentStandIn {

    /** Keeps command times (seconds.nanos) exact. */
    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    private static final String HOST = "127.0.0.1";

    /** A posted list kept by the values of keyFields: a post replaces the held items with its keys. */
    private record Store(String formField, List<String> keyFields, List<JsonNode> items) {
        Store(String formField, String... keyFields) {
            this(formField, List.of(keyFields), new ArrayList<>());
        }

        String keyOf(JsonNode item) {
            return String.join("|", keyFields.stream().map(f -> item.path(f).asText()).toList());
        }

        void post(JsonNode posted) {
            List<JsonNode> list = new ArrayList<>();
            (posted.isArray() ? posted : JSON.createArrayNode().add(posted)).forEach(list::add);
            Set<String> keys = new HashSet<>(list.stream().map(this::keyOf).toList());
            items.removeIf(i -> keys.contains(keyOf(i)));
            items.addAll(list);
        }
    }

    private final HttpServer server;
    private final String nodeId;
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private final List<ObjectNode> commands = new ArrayList<>();
    private final Set<String> senders = new HashSet<>();
    private final List<JsonNode> deployments = new ArrayList<>();
    private final List<ObjectNode> events = new ArrayList<>();
    private final Map<String, Integer> requested = new HashMap<>();

    public CloudAgentStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        nodeId = "standin-" + server.getAddress().getPort();
        stores.put("/checkStatuses", new Store("checkStatuses", "containerId"));
        stores.put("/container-meta-data", new Store("containerMetaData", "containerId"));
        stores.put("/serviceUsages", new Store("serviceUsages", "containerId"));
        stores.put("/regions", new Store("regions", "name", "environment"));
        stores.put("/primaryApplications", new Store("primaryApplications", "application", "environment"));
        stores.put("/services", new Store(null, "serviceName", "hostname", "port"));
        stores.get("/services").post(service("CloudConsole", null, getPort(), "HTTP", null, null, null));
    }

    public static void main(String[] args) throws IOException {
        CloudAgentStandIn standIn = new CloudAgentStandIn(Integer.parseInt(args[0]));
        standIn.start();
        System.out.println("Cloud agent stand-in listening on http://" + HOST + ":" + standIn.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Object answer;
            synchronized (this) {
                if (!method.equals("GET")) {
                    event(method + " " + path, body.isEmpty() ? String.valueOf(query) : URLDecoder.decode(body, StandardCharsets.UTF_8));
                }
                answer = answer(method, path, query, body);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "No such resource: " + method + " " + path);
            } else if (answer instanceof JsonNode json) {
                send(ex, 200, "application/json", JSON.writeValueAsString(json));
            } else {
                send(ex, 200, "text/plain", answer.toString());
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** The answer to one request: JSON, text, "" for a post, or null for an unknown resource. */
    private Object answer(String method, String path, Map<String, String> query, String body) throws IOException {
        String[] parts = path.split("/");
        Store store = stores.get(path);
        Map<String, String> form = form(body);
        switch (method + " " + path) {
            case "GET /nodes":
                return JSON.createArrayNode().addAll(nodes().stream()
                        .filter(n -> query.entrySet().stream().allMatch(q -> q.getValue().equals(n.path(q.getKey()).asText())))
                        .toList());
            case "GET /containers":
                return JSON.createArrayNode().addAll(containers().values().stream()
                        .filter(c -> !query.containsKey("containerId") || query.get("containerId").equals(c.path("containerId").asText()))
                        .toList());
            case "GET /events":
                return JSON.createArrayNode().addAll(events);
            case "DELETE /events":
                events.clear();
                return "";
            case "GET /downloads/cloudagent-installer.sh":
                return "#!/bin/sh\n# Cloud agent stand-in " + nodeId + ": nothing to install, the stand-in is started by hand.\n"
                        + "echo 'cloud agent at http://" + HOST + ":" + getPort() + "'\n";
            case "POST /ping/hint":
                return "";
            case "POST /commands":
                commands.add(command(JSON.readTree(form.get("command"))));
                return "";
            case "GET /commands":
                return commandsFor(query);
            case "POST /deployments":
                ObjectNode deployment = (ObjectNode) JSON.readTree(form.get("deploymentCommand"));
                deployments.add(form.containsKey("host") ? deployment.put("host", form.get("host")) : deployment);
                return "";
            case "GET /deployments":
                return JSON.createArrayNode().addAll(deployments);
            case "POST /services/registrations":
                for (JsonNode app : JSON.readTree(body)) {
                    stores.get("/services").post(service(app.path("serviceName").asText(), app.path("application").textValue(),
                            app.path("port").asInt(), app.path("serviceProtocol").textValue(), app.path("environment").textValue(),
                            app.path("region").textValue(), app.get("attributes")));
                }
                return "";
            case "POST /services":
                store.post(JSON.readTree(body));
                return "";
            case "GET /services":
                String request = query.containsKey("request") ? query.get("request") : query.get("requestQuery");
                return request == null ? JSON.createArrayNode().addAll(store.items())
                        : JSON.createArrayNode().addAll(store.items().stream().filter(matches(JSON.readTree(request))).toList());
            default:
        }
        if (store != null && method.equals("GET")) {
            return JSON.createArrayNode().addAll(store.items());
        }
        if (store != null && method.equals("POST")) {
            store.post(JSON.readTree(form.get(store.formField())));
            return "";
        }
        if (parts.length == 4 && parts[1].equals("containers") && parts[3].equals("log") && method.equals("GET")) {
            return String.join("\n", events.stream().filter(e -> e.path("message").asText().contains(parts[2]))
                    .map(e -> e.path("created").asText() + " " + e.path("type").asText() + " " + e.path("message").asText()).toList()) + "\n";
        }
        if (parts.length == 5 && path.startsWith("/api/deployment/")) {
            return cloudConsole(method, parts[3], parts[4], query, body);
        }
        return null;
    }

    /** The CloudConsole API: requested numbers per deployment, else what this host holds. */
    private Object cloudConsole(String method, String deploymentId, String what, Map<String, String> query, String body) throws IOException {
        if (what.equals("number-of-machines")) {
            if (method.equals("PATCH")) {
                requested.put(deploymentId, JSON.readTree(body).path("numberOfMachines").asInt());
                return "";
            }
            boolean here = containers().values().stream().anyMatch(c -> deploymentId.equals(c.path("deploymentId").asText()));
            return requested.getOrDefault(deploymentId, here ? 1 : 0);
        }
        if (what.equals("number-of-tasks")) {
            if (method.equals("PATCH")) {
                JsonNode patch = JSON.readTree(body);
                requested.put(deploymentId + "/" + patch.path("serviceName").asText(), patch.path("numberOfTasks").asInt());
                return "";
            }
            String service = query.getOrDefault("service", "");
            long running = stores.get("/services").items().stream().filter(s -> service.equals(s.path("serviceName").asText())).count();
            return requested.getOrDefault(deploymentId + "/" + service, (int) running);
        }
        return null;
    }

    /** Stamps a command posted by hand with the time it arrived and the usual one-minute life. */
    private static ObjectNode command(JsonNode posted) {
        ObjectNode command = (ObjectNode) posted;
        if (!command.path("created").isNumber() && !command.path("created").isTextual()) {
            command.put("created", seconds(Instant.now()));
        }
        if (command.path("ttlMs").asLong() <= 0) {
            command.put("ttlMs", 60000L);
        }
        return command;
    }

    /** Live commands after the given time with one of the given keys, for the given target or else for this host. */
    private ArrayNode commandsFor(Map<String, String> query) {
        BigDecimal now = seconds(Instant.now());
        commands.removeIf(c -> created(c).add(BigDecimal.valueOf(c.path("ttlMs").asLong(), 3)).compareTo(now) < 0);
        BigDecimal after = query.containsKey("after") ? new BigDecimal(query.get("after")) : null;
        Set<String> keys = query.containsKey("keys") ? Set.of(query.get("keys").split(",")) : null;
        String target = query.get("target");
        ArrayNode found = JSON.createArrayNode();
        for (ObjectNode c : commands) {
            String to = c.path("target").textValue();
            boolean reply = to != null && senders.contains(to);
            if ((after == null || created(c).compareTo(after) > 0) && (keys == null || keys.contains(keyOf(c.path("cmd"))))
                    && (target == null ? !reply : target.equals(to))) {
                found.add(c);
            }
        }
        if (target == null) {
            found.forEach(c -> {
                if (c.hasNonNull("origin")) {
                    senders.add(c.get("origin").asText());
                }
            });
        }
        return found;
    }

    /** A command's key: its own, a deployment's id, or a container's name and node as ContainerCmd builds it. */
    private static String keyOf(JsonNode cmd) {
        if (cmd.hasNonNull("key")) {
            return cmd.get("key").asText();
        }
        if (cmd.hasNonNull("deploymentId") && !cmd.has("containerName")) {
            return cmd.get("deploymentId").asText();
        }
        String node = cmd.path("ipAddress").textValue() + ":-1";
        return cmd.path("containerName").textValue()
                + Base64.getEncoder().withoutPadding().encodeToString(node.getBytes(StandardCharsets.UTF_8));
    }

    private static BigDecimal created(JsonNode command) {
        JsonNode created = command.path("created");
        return created.isNumber() ? created.decimalValue() : seconds(Instant.parse(created.asText()));
    }

    /** Whether a service answers a ServiceRequest or ServiceQuery: same name, environment and attributes where given. */
    private static Predicate<JsonNode> matches(JsonNode request) {
        return s -> request.path("serviceName").asText().equals(s.path("serviceName").asText())
                && (!request.hasNonNull("environment") || request.get("environment").asText().equals(s.path("environment").asText()))
                && (!request.hasNonNull("attributes") || request.get("attributes").properties().stream()
                        .allMatch(a -> a.getValue().asText().equals(s.path("attributes").path(a.getKey()).asText(null))));
    }

    private ObjectNode service(String name, String application, int port, String protocol, String environment,
                               String dataCenter, JsonNode attributes) {
        ObjectNode service = JSON.createObjectNode().put("application", application).put("serviceName", name)
                .put("external", false).put("hostname", HOST).put("ip", HOST).put("port", port)
                .put("serviceProtocol", protocol).put("environment", environment).put("machineId", nodeId)
                .put("dataCenter", dataCenter);
        service.set("attributes", attributes == null ? JSON.createObjectNode() : attributes);
        return service;
    }

    /** The containers that reported to this host, with what each reported. */
    private Map<String, ObjectNode> containers() {
        Map<String, ObjectNode> containers = new LinkedHashMap<>();
        Function<JsonNode, ObjectNode> of = item -> containers.computeIfAbsent(item.path("containerId").asText(), id -> {
            ObjectNode c = JSON.createObjectNode().put("containerId", id).put("host", HOST).put("machineId", nodeId)
                    .put("nodeName", nodeId).put("state", "running").put("status", "Up");
            c.putArray("checkStatuses");
            c.putArray("serviceUsages");
            return c;
        });
        for (JsonNode meta : stores.get("/container-meta-data").items()) {
            of.apply(meta).put("deploymentId", meta.path("deploymentId").textValue())
                    .put("application", meta.path("deploymentName").textValue())
                    .put("environment", meta.path("environment").textValue()).set("containerMetaData", meta);
        }
        for (JsonNode status : stores.get("/checkStatuses").items()) {
            ObjectNode c = of.apply(status);
            for (String f : new String[]{"deploymentId", "environment", "dataCenter"}) {
                if (!c.hasNonNull(f)) {
                    c.put(f, status.path(f).textValue());
                }
            }
            if (!c.hasNonNull("application")) {
                c.put("application", status.path("deploymentName").textValue());
            }
            ((ArrayNode) c.get("checkStatuses")).add(status);
        }
        for (JsonNode usage : stores.get("/serviceUsages").items()) {
            ((ArrayNode) of.apply(usage).get("serviceUsages")).add(usage);
        }
        return containers;
    }

    private List<ObjectNode> nodes() {
        ObjectNode node = JSON.createObjectNode().put("id", nodeId).put("host", HOST).put("port", getPort())
                .put("machineId", nodeId).put("hasAgent", true).put("inSync", seconds(Instant.now()));
        node.putObject("containerIdToState").setAll(containers());
        return List.of(node);
    }

    private void event(String type, String message) {
        events.add(JSON.createObjectNode().put("type", type).put("message", message).put("created", seconds(Instant.now())));
        System.out.println(Instant.now() + " " + type + " " + message);
    }

    private static BigDecimal seconds(Instant instant) {
        return BigDecimal.valueOf(instant.getEpochSecond()).add(BigDecimal.valueOf(instant.getNano(), 9));
    }

    /** Decodes a URL-encoded form or query; the config-service stand-in uses it too. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            Arrays.stream(encoded.split("&")).map(p -> p.split("=", 2)).forEach(p -> values.put(
                    URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : ""));
        }
        return values;
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
