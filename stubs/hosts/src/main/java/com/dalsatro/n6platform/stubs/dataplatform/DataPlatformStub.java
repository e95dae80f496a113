package com.dalsatro.n6platform.stubs.dataplatform;

import com.dalsatro.n6platform.stubs.dataplatform.DataStore.Change;
import com.dalsatro.n6platform.stubs.dataplatform.DataStore.Ent;
import com.dalsatro.n6platform.stubs.dataplatform.DataStore.Ns;
import com.dalsatro.n6platform.stubs.dataplatform.DataStore.Version;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static com.dalsatro.n6platform.stubs.dataplatform.DataStore.JSON;

/**
 * STAND-IN for the data platform's REST API (publish and retrieval), which this machine cannot
 * reach. It is not the real platform: plain com.sun.net.httpserver + Jackson on 127.0.0.1, all
 * state in memory ({@link DataStore}). It serves the calls restclient makes: api keys and
 * logout, publish (multipart, chunked, gzip), batch runs and their events, the deletes, purge, bulk
 * updates, dictionaries, latest / timeseries / filter reads, stream, cdc and x6 resolve. Errors
 * answer with {"requestId","errorCode","errorMessage"}. Attachment uploads are not served.
 *
 * <p>Start: {@code java ... DataPlatformStub <port> [--user NAME=PASSWORD ...] [dictionary.json ...]};
 * both the publish URL and the api URL of a client are {@code http://127.0.0.1:<port>}.
 */
public final class DataPlatformStub {

    private static final long KEY_LIFETIME = TimeUnit.MINUTES.toMillis(15);
    private static final Set<String> PROCESSABLE = Set.of("UPDATE", "INSERT", "DELETE_BY_KEY", "RETENTION_DELETE");

    private record Key(String user, long expires) {}

    private record Text(String body, String contentType) {}

    private final HttpServer server;
    private final DataStore store = new DataStore();
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Deque<StubError> failures = new ArrayDeque<>();
    private int logins;

    private DataPlatformStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DataPlatformStub <port> [--user NAME=PASSWORD ...] [dictionary.json ...]");
            System.exit(2);
        }
        List<String> dictionaries = new ArrayList<>();
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length) {
                String user = args[++i];
                users.put(user.substring(0, user.indexOf('=')), user.substring(user.indexOf('=') + 1));
            } else {
                dictionaries.add(Files.readString(Path.of(args[i])));
            }
        }
        DataPlatformStub stub = start(Integer.parseInt(args[0]), dictionaries);
        users.forEach(stub::addUser);
        System.out.println("Data platform stand-in on http://127.0.0.1:" + stub.port() + " namespaces "
                + stub.store.namespaces());
    }

    /** Starts on the loopback port (0: a free one) with the given dictionaries registered. */
    public static DataPlatformStub start(int port, List<String> dictionaryJsons) throws Exception {
        DataPlatformStub stub = new DataPlatformStub(port);
        for (String dictionary : dictionaryJsons) {
            stub.store.register(dictionary);
        }
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** From the first user on, only the users added get a key; with none, any non-blank pair does. */
    public synchronized void addUser(String name, String password) {
        users.put(name, password);
    }

    /** How many api keys were handed out. */
    public synchronized int logins() {
        return logins;
    }

    /** Forgets every key, as the platform does when keys expire: the next use gets INVALID_API_KEY. */
    public synchronized void expireKeys() {
        keys.clear();
    }

    /** The next request past the login answers with this error (a platform fault, for retries). */
    public synchronized void failNext(int status, String errorCode) {
        failures.add(new StubError(status, errorCode, "Injected failure"));
    }

    // ---- HTTP

    private final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final long start = System.currentTimeMillis();
        Map<String, byte[]> parts;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            for (String segment : ex.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            this.body = ex.getRequestBody().readAllBytes();
        }

        String q(String name) {
            return query.get(name);
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(query.get(name));
        }

        String part(String name) {
            byte[] bytes = parts().get(name);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        Map<String, byte[]> parts() {
            if (parts == null) {
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (!boundary.find()) {
                    throw new StubError(400, "INVALID_REQUEST", "Expected multipart/form-data, got " + type);
                }
                parts = multipart(body, boundary.group(1));
            }
            return parts;
        }

        String requestId() {
            String id = q("requestId") != null ? q("requestId") : q("RequestId");
            id = id != null ? id : ex.getRequestHeaders().getFirst("X-IHSMarkit-RequestId");
            if (id == null && parts != null) {
                id = part("requestId") != null ? part("requestId") : part("RequestId");
            }
            return id != null ? id : UUID.randomUUID().toString();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String contentType = "application/json";
        byte[] out;
        Req req = null;
        try {
            req = new Req(ex);
            Object result;
            synchronized (this) {
                result = route(req);
            }
            if (result instanceof Text text) {
                out = text.body().getBytes(StandardCharsets.UTF_8);
                contentType = text.contentType();
            } else {
                out = JSON.writeValueAsBytes(result);
            }
        } catch (Exception e) {
            StubError error = e instanceof StubError se ? se : new StubError(500, "INTERNAL_ERROR", String.valueOf(e));
            status = error.status;
            out = JSON.writeValueAsBytes(JSON.createObjectNode()
                    .put("requestId", req == null ? UUID.randomUUID().toString() : req.requestId())
                    .put("errorCode", error.errorCode).put("errorMessage", error.getMessage()));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "ApiKey realm=\"data platform\"");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Req r) throws Exception {
        List<String> p = r.path;
        String m = r.method;
        if (p.isEmpty() && m.equals("GET")) {
            return JSON.createObjectNode().put("status", "UP");
        }
        if (p.size() == 1 && p.get(0).equals("apikey") && m.equals("POST")) {
            return login(r);
        }
        String key = r.ex.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isBlank()) {
            throw new StubError(401, "UNAUTHORIZED", "No api key in the Authorization header");
        }
        Key known = keys.get(key);
        if (known == null || known.expires() < System.currentTimeMillis()) {
            throw new StubError(400, "INVALID_API_KEY", "The api key is not valid");
        }
        if (p.size() == 2 && p.get(0).equals("apikey") && p.get(1).equals("logout") && m.equals("POST")) {
            keys.remove(key);
            return JSON.createObjectNode().put("status", "LOGGED_OUT");
        }
        if (!failures.isEmpty()) {
            throw failures.poll();
        }
        String last = p.get(p.size() - 1);
        if (p.size() == 1) {
            switch (p.get(0)) {
                case "dictionaries": return JSON.valueToTree(store.namespaces());
                case "version": return new Text("DataPlatformStub/1.0", "text/plain");
                case "meta": return new Text(JSON.writeValueAsString(JSON.createObjectNode()
                        .set("namespaces", JSON.valueToTree(store.namespaces()))), "application/json");
                default: break;
            }
        }
        if (p.size() == 3 && p.get(0).equals("x6") && last.equals("resolve")) {
            return x6(r, p.get(1));
        }
        String ns = p.get(0);
        if (p.size() == 2) {
            switch (last) {
                case "dictionary": return new Text(store.ns(ns).dictionary, "application/json");
                case "meta": return new Text(JSON.writeValueAsString(JSON.createObjectNode().put("namespace", ns)
                        .set("entities", JSON.valueToTree(store.ns(ns).entities.keySet()))), "application/json");
                case "stream": return stream(r, ns, null);
                case "cdc": return cdc(r, ns);
                default: return entity(r, ns, last);
            }
        }
        if (p.size() == 3 && p.get(1).equals("Event") && m.equals("POST")) {
            return result(r, store.event(ns, null, last, r.requestId()));
        }
        if (p.size() == 3) {
            return entityPath(r, ns, p.get(1), last);
        }
        if (p.size() == 4 && p.get(1).equals("BatchRun") && last.equals("Events") && m.equals("POST")) {
            return store.batchEvent(ns, p.get(2), r.q("EventType"), r.q("BatchId"), r.q("AsOf"), r.q("RunDate"),
                    r.q("RecordCount"), r.requestId());
        }
        if (p.size() == 4 && p.get(2).equals("Event") && m.equals("POST")) {
            return result(r, store.event(ns, p.get(1), last, r.requestId()));
        }
        if (p.size() == 4 && last.equals("batchrun") && m.equals("GET")) {
            return read(r, ns, p.get(1), "batchrun", p.get(2));
        }
        throw new StubError(404, "NOT_FOUND", "No resource " + m + " " + r.ex.getRequestURI().getPath());
    }

    private Object login(Req r) {
        String user = r.q("username");
        if (user == null || user.isBlank() || r.q("password") == null || r.q("password").isBlank()) {
            throw new StubError(401, "INVALID_CREDENTIALS", "Username and password are required");
        }
        if (!users.isEmpty() && !r.q("password").equals(users.get(user))) {
            throw new StubError(401, "INVALID_CREDENTIALS", "Wrong username or password");
        }
        String key = UUID.randomUUID().toString();
        String as = r.q("loginas");
        keys.put(key, new Key(as == null || as.isBlank() ? user : as, System.currentTimeMillis() + KEY_LIFETIME));
        logins++;
        return new Text(key, "text/plain");
    }

    /** {ns}/{entity}: POST publishes, GET reads, DELETE deletes by ids and/or range. */
    private Object entity(Req r, String ns, String entity) throws IOException {
        switch (r.method) {
            case "POST" -> {
                byte[] data = r.parts().get("Data");
                if (data == null) {
                    throw new StubError(400, "INVALID_REQUEST", "The Data part is missing");
                }
                String runId = r.part("BatchRunId");
                String type = r.part("MessageType") == null ? "MERGE" : r.part("MessageType");
                return result(r, store.publish(ns, entity, type, runId, r.requestId(), instances(data)));
            }
            case "GET" -> {
                return read(r, ns, entity, "latest", null);
            }
            case "DELETE" -> {
                return result(r, store.delete(ns, entity, ids(r.q("id")), DataStore.millis(r.q("from")),
                        DataStore.millis(r.q("to")), r.q("dateTimeField"),
                        r.q("eventType") == null ? "DELETE" : r.q("eventType"), r.requestId()));
            }
            default -> throw new StubError(405, "METHOD_NOT_ALLOWED", r.method + " is not served");
        }
    }

    /** {ns}/{entity}/{op}. */
    private Object entityPath(Req r, String ns, String entity, String op) throws IOException {
        boolean post = r.method.equals("POST");
        if (post && op.equals("delete")) {
            Set<String> ids = new LinkedHashSet<>();
            instances(r.parts().get("data")).forEach(i -> ids.add(i.path("id").asText()));
            return result(r, store.delete(ns, entity, ids, DataStore.millis(r.part("from")),
                    DataStore.millis(r.part("to")), null, "DELETE", r.requestId()));
        }
        if (post && op.equals("delete-by-key")) {
            String type = r.q("eventType") == null ? "DELETE_BY_KEY" : "RETENTION_DELETE";
            return result(r, store.deleteByKey(ns, entity, instances(r.parts().get("data")), type, r.requestId()));
        }
        if (post && op.equals("purge")) {
            return result(r, store.purge(ns, entity, fieldFilters(r, store.entity(ns, entity)),
                    DataStore.millis(r.q("from")), DataStore.millis(r.q("to")), r.requestId()));
        }
        if (post && op.equals("bulk_updates")) {
            JsonNode updates = JSON.readTree(r.body);
            if (!updates.isArray()) {
                throw new StubError(400, "INVALID_REQUEST", "Expected a JSON array of bulk updates");
            }
            return result(r, store.bulkUpdate(ns, entity, (ArrayNode) updates, r.requestId()));
        }
        if (r.method.equals("GET")) {
            switch (op) {
                case "latest", "timeseries": return read(r, ns, entity, op, null);
                case "batchruns":
                    List<ObjectNode> runs = new ArrayList<>(store.ns(ns).batchRuns.values());
                    runs.removeIf(run -> r.q("batch") != null && !r.q("batch").equals(run.path("batchId").asText()));
                    return page(r, "batchruns", runs);
                case "stream": return stream(r, ns, entity);
                case "meta":
                    for (JsonNode type : store.ns(ns).dictionaryNode.path("types")) {
                        if (type.path("name").asText().equals(entity)) {
                            return new Text(JSON.writeValueAsString(type), "application/json");
                        }
                    }
                    throw new StubError(404, "TYPE_NOT_FOUND", "No type '" + entity + "' in '" + ns + "'");
                default: break;
            }
        }
        throw new StubError(404, "NOT_FOUND", "No resource " + r.method + " " + r.ex.getRequestURI().getPath());
    }

    private ObjectNode result(Req r, int count) {
        return JSON.createObjectNode().put("requestId", r.requestId()).put("status", "OK").put("recordCount", count);
    }

    // ---- reads

    private Object read(Req r, String ns, String entity, String service, String batchRunId) {
        Ent ent = store.entity(ns, entity);
        List<Version> rows = new ArrayList<>(service.equals("latest") ? DataStore.latest(ent).values() : ent.history);
        Set<String> ids = ids(r.q("id"));
        // rangeField=a,b&from=1000,null&to=null,2000: each field within the bounds at its position
        List<String> rangeFields = r.q("rangeField") != null ? split(r.q("rangeField")) : Collections.singletonList(ent.tsField);
        List<String> from = split(r.q("from"));
        List<String> to = split(r.q("to"));
        List<Predicate<Version>> ranges = new ArrayList<>();
        for (int i = 0; i < rangeFields.size(); i++) {
            String field = rangeFields.get(i);
            Long f = DataStore.millis(i < from.size() ? from.get(i) : null);
            Long t = DataStore.millis(i < to.size() ? to.get(i) : null);
            ranges.add(v -> DataStore.inRange(DataStore.time(v, field), f, t));
        }
        Map<String, Set<String>> filters = fieldFilters(r, ent);
        String batch = r.q("batch");
        rows.removeIf(v -> (batchRunId != null && !batchRunId.equals(v.batchRunId()))
                || (ids != null && !ids.contains(v.id()))
                || !ranges.stream().allMatch(range -> range.test(v))
                || !DataStore.matchesFilters(v.data(), filters)
                || (batch != null && !batch.equals(store.batchIdOf(ns, v.batchRunId()))));
        if (service.equals("timeseries")) {
            rows.sort(Comparator.comparingLong(v -> DataStore.time(v, ent.tsField)));
        }
        for (String field : split(r.q("sortBy"))) {
            rows.sort(Comparator.comparing(v -> v.data().path(field).asText()));
        }
        if (r.flag("descending")) {
            java.util.Collections.reverse(rows);
        }
        Set<String> fields = r.q("fields") == null ? null : new LinkedHashSet<>(split(r.q("fields")));
        List<JsonNode> out = new ArrayList<>();
        rows.forEach(v -> out.add(project(v.data(), fields)));
        return page(r, service, out);
    }

    /** Pages by offset (after), then wraps in an envelope when asked: {service:[..],after,requestId,..}. */
    private Object page(Req r, String service, List<? extends JsonNode> rows) {
        int offset = r.q("after") == null ? 0 : Integer.parseInt(r.q("after"));
        int limit = r.q("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("limit"));
        int end = (int) Math.min(rows.size(), (long) offset + limit);
        ArrayNode data = JSON.createArrayNode().addAll(rows.subList(Math.min(offset, end), end));
        if (!r.flag("envelope") && !r.flag("envelop")) {
            return data;
        }
        ObjectNode envelope = JSON.createObjectNode();
        envelope.set(service.equals("latest") || service.equals("timeseries") ? service : "data", data);
        if (end < rows.size()) {
            envelope.put("after", String.valueOf(end));
        }
        return envelope.put("requestId", r.requestId()).put("timeToFirstWrite", System.currentTimeMillis() - r.start);
    }

    private Object stream(Req r, String namespace, String entity) {
        Ns ns = store.ns(namespace);
        if (entity != null) {
            store.entity(namespace, entity);
        }
        Set<String> entities = entity != null ? Set.of(entity)
                : r.q("entity") == null ? null : new LinkedHashSet<>(split(r.q("entity")));
        Long from = DataStore.millis(r.q("from"));
        Long to = DataStore.millis(r.q("to"));
        List<Change> all = new ArrayList<>();
        for (Change c : ns.changes) {
            boolean batch = c.type().startsWith("BATCH_");
            if ((batch ? r.flag("includeInternalEvents") : entities == null || entities.contains(c.entity()))
                    && (r.flag("includeBulkUpdateEvents") || !c.type().equals("BULK_UPDATE"))
                    && (r.q("messageType") == null || r.q("messageType").equals(c.type()))
                    && DataStore.inRange(c.at(), from, to)) {
                all.add(c);
            }
        }
        List<Change> page = page(all, r.q("after"), r.q("cursor"), r.q("limit"));
        Set<String> fields = r.q("fields") == null ? null : new LinkedHashSet<>(split(r.q("fields")));
        ArrayNode messages = JSON.createArrayNode();
        for (Change c : page) {
            ObjectNode message = messages.addObject().put("cursor", c.cursor()).put("receivedSequence", c.cursor())
                    .put("at", Instant.ofEpochMilli(c.at()).toString()).put("messageType", c.type());
            if (c.entity() != null) {
                message.put("entityType", c.entity());
            }
            message.put("publishRequestId", c.requestId());
            ArrayNode data = message.putArray("data");
            for (ObjectNode instance : c.data()) {
                data.add(PROCESSABLE.contains(c.type()) ? project(instance, fields) : instance.path("id"));
            }
        }
        ObjectNode out = JSON.createObjectNode().put("aggregated", r.flag("aggregate"));
        out.set("messages", messages);
        return out.put("after", after(page, r.q("after"), ns)).put("timeToFirstWrite", System.currentTimeMillis() - r.start);
    }

    private Object cdc(Req r, String namespace) {
        Ns ns = store.ns(namespace);
        String cdcType = r.q("cdcType") == null ? "TIME_SERIES" : r.q("cdcType");
        List<String> wanted = split(r.q("entity"));
        String entity = wanted.isEmpty() ? null : wanted.get(0);
        for (int i = 0; entity == null && i < ns.changes.size(); i++) {
            entity = ns.changes.get(i).type().startsWith("BATCH_") ? null : ns.changes.get(i).entity();
        }
        ArrayNode changes = JSON.createArrayNode();
        String after;
        if (entity != null && cdcType.equals("SNAPSHOT") && "0".equals(r.q("after")) && r.q("cursor") == null) {
            for (Version v : DataStore.latest(store.entity(namespace, entity)).values()) {
                changes.addObject().put("eventType", "UPDATE").set("event", v.data());
            }
            after = after(List.of(), null, ns);
        } else {
            List<Change> all = new ArrayList<>();
            for (Change c : ns.changes) {
                if (c.type().equals("BATCH_START") || c.type().equals("BATCH_END")
                        || (c.entity() != null && c.entity().equals(entity))) {
                    all.add(c);
                }
            }
            List<Change> page = page(all, r.q("after"), r.q("cursor"), r.q("limit"));
            for (Change c : page) {
                for (ObjectNode instance : c.data()) {
                    boolean update = Set.of("UPDATE", "INSERT", "BULK_UPDATE").contains(c.type());
                    String eventType = c.type().startsWith("BATCH_") ? c.type() : update ? "UPDATE" : "DELETE";
                    changes.addObject().put("eventType", eventType).set("event",
                            update || c.type().startsWith("BATCH_") ? instance
                                    : JSON.createObjectNode().set("id", instance.path("id")));
                }
            }
            after = after(page, r.q("after"), ns);
        }
        ObjectNode out = JSON.createObjectNode().put("cursor", Long.parseLong(after));
        if (entity != null) {
            out.put("entity", entity);
        }
        out.put("mode", cdcType).put("eventId", UUID.randomUUID().toString())
                .put("timestamp", Instant.now().toString()).set("changes", changes);
        return out.put("after", after).put("timeToFirstWrite", System.currentTimeMillis() - r.start);
    }

    /** cursor: from that change on; after "0": from the first; no after (or "scan"): the last page. */
    private static List<Change> page(List<Change> all, String after, String cursor, String limitParam) {
        int limit = limitParam == null ? 100 : Integer.parseInt(limitParam);
        int start;
        if (cursor != null) {
            start = (int) all.stream().filter(c -> c.cursor() < Long.parseLong(cursor)).count();
        } else if (after == null || after.equals("scan")) {
            start = Math.max(0, all.size() - limit);
        } else if (after.matches("\\d+")) {
            start = (int) all.stream().filter(c -> c.cursor() <= Long.parseLong(after)).count();
        } else {
            throw new StubError(400, "INVALID_REQUEST", "Not a cursor token: '" + after + "'");
        }
        return all.subList(start, Math.min(all.size(), start + limit));
    }

    /** The token of the next page: the last cursor handed out, else the one given, else the head. */
    private static String after(List<Change> page, String after, Ns ns) {
        if (!page.isEmpty()) {
            return String.valueOf(page.get(page.size() - 1).cursor());
        }
        if (after != null && after.matches("\\d+")) {
            return after;
        }
        return String.valueOf(ns.changes.isEmpty() ? 0 : ns.changes.get(ns.changes.size() - 1).cursor());
    }

    /**
     * Resolves values against the match identifier fields of the latest instances of the entity, in
     * every namespace or in those the filters name (ns[.entity[.batch1;batch2]]).
     */
    private Object x6(Req r, String entity) {
        List<String[]> targets = new ArrayList<>();
        List<String> filters = split(r.q("filters"));
        if (filters.isEmpty()) {
            store.namespaces().forEach(ns -> targets.add(new String[]{ns, entity, null}));
        }
        for (String filter : filters) {
            String[] f = filter.split("\\.", 3);
            targets.add(new String[]{f[0], f.length > 1 ? f[1] : entity, f.length > 2 ? f[2] : null});
        }
        List<String> identifiers = split(r.q("matchIdentifiers"));
        ArrayNode data = JSON.createArrayNode();
        for (String value : split(r.q("values"))) {
            Map<String, Set<String>> keyValues = new LinkedHashMap<>();
            ArrayNode sources = JSON.createArrayNode();
            for (String[] target : targets) {
                Ent ent = store.ns(target[0]).entities.get(target[1]);
                for (Version v : ent == null ? List.<Version>of() : DataStore.latest(ent).values()) {
                    String batch = store.batchIdOf(target[0], v.batchRunId());
                    if ((target[2] != null && !split(target[2].replace(';', ',')).contains(batch))
                            || identifiers.stream().noneMatch(i -> DataStore.matchesFilters(v.data(), Map.of(i, Set.of(value))))) {
                        continue;
                    }
                    for (String identifier : identifiers) {
                        JsonNode id = v.data().path(identifier);
                        for (JsonNode item : id.isArray() ? id : List.of(id)) {
                            if (!item.isMissingNode() && !item.isNull()) {
                                keyValues.computeIfAbsent(identifier, k -> new LinkedHashSet<>()).add(item.asText());
                            }
                        }
                    }
                    JsonNode listing = v.data().path("primaryListingCode");
                    sources.addObject().put("namespace", target[0]).put("entity", target[1]).put("batch", batch)
                            .put("id", v.id()).put("primaryListingCode", listing.canConvertToLong() ? listing.asLong() : null);
                }
            }
            if (!sources.isEmpty()) {
                ObjectNode domainObject = data.addObject();
                domainObject.set("keyValues", JSON.valueToTree(keyValues));
                domainObject.set("sources", sources);
            }
        }
        ObjectNode out = JSON.createObjectNode();
        out.set("data", data);
        return out.put("timeToFirstWrite", System.currentTimeMillis() - r.start);
    }

    // ---- parsing helpers

    /** Query parameters named like a field of the entity (other than id): field=v1,v2. */
    private static Map<String, Set<String>> fieldFilters(Req r, Ent ent) {
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        r.query.forEach((name, value) -> {
            if (ent.fields.contains(name) && !name.equals("id")) {
                filters.put(name, new LinkedHashSet<>(split(value)));
            }
        });
        return filters;
    }

    private static JsonNode project(ObjectNode instance, Set<String> fields) {
        if (fields == null) {
            return instance;
        }
        ObjectNode projected = JSON.createObjectNode();
        instance.fields().forEachRemaining(f -> {
            if (f.getKey().equals("id") || fields.contains(f.getKey())) {
                projected.set(f.getKey(), f.getValue());
            }
        });
        return projected;
    }

    /** id=a,b,"c,d": a comma inside double quotes belongs to the id. An empty id= is no id filter. */
    private static Set<String> ids(String param) {
        if (param == null || param.isEmpty()) {
            return null;
        }
        Set<String> ids = new LinkedHashSet<>();
        StringBuilder id = new StringBuilder();
        boolean quoted = false;
        for (char c : (param + ",").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                ids.add(id.toString());
                id.setLength(0);
            } else {
                id.append(c);
            }
        }
        return ids;
    }

    private static List<String> split(String param) {
        return param == null || param.isEmpty() ? List.of() : Arrays.asList(param.split(","));
    }

    /** A JSON array of instances or one instance, as text or gzip. */
    private static List<ObjectNode> instances(byte[] data) throws IOException {
        if (data == null) {
            throw new StubError(400, "INVALID_REQUEST", "The data part is missing");
        }
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        }
        JsonNode node;
        try {
            node = JSON.readTree(data);
        } catch (IOException e) {
            throw new StubError(400, "INVALID_DATA", "Data is not JSON: " + e.getMessage());
        }
        List<ObjectNode> instances = new ArrayList<>();
        for (JsonNode instance : node.isArray() ? node : List.of(node)) {
            if (!instance.isObject()) {
                throw new StubError(400, "INVALID_DATA", "Expected instance objects");
            }
            instances.add((ObjectNode) instance);
        }
        return instances;
    }

    /** multipart/form-data by hand: part name -> content. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no line break before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        pos = pos < 0 ? -1 : pos + delimiter.length - 2;
        while (pos >= 0 && pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, blank, pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                throw new StubError(400, "INVALID_REQUEST", "Malformed multipart body");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
            }
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
