package com.dalsatro.n6platform.stubs.dataplatform;

import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * STAND-IN: the in-memory state of the data platform stand-in ({@link DataPlatformStub}), not the
 * real platform. Per namespace: the registered dictionary, every published version of every
 * instance (latest = the last version of an id), batch runs, and a change log with one cursor per
 * change that the stream and cdc reads page through. Callers hold the stub's lock.
 */
final class DataStore {

    /** Decimals stay as published: BigDecimal with their trailing zeros, written plainly. */
    static final ObjectMapper JSON = JsonMapper.builder().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES).enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN).build();

    /** Change types that carry instances or ids; one with nothing in it is not logged. */
    private static final Set<String> DATA_CHANGES = Set.of("UPDATE", "INSERT", "DELETE", "DELETE_BY_KEY",
            "RETENTION_DELETE", "PURGE", "CLEAR_DATA", "BULK_UPDATE");

    record Version(String id, ObjectNode data, long at, String batchRunId) {}

    record Change(long cursor, long at, String entity, String type, String requestId, List<ObjectNode> data) {}

    static final class Ent {
        final String name;
        final Set<String> fields;
        final String tsField;
        final List<Version> history = new ArrayList<>();

        Ent(String name, Set<String> fields, String tsField) {
            this.name = name;
            this.fields = fields;
            this.tsField = tsField;
        }
    }

    static final class Ns {
        final String name;
        final String dictionary;
        final ObjectNode dictionaryNode;
        final Map<String, Ent> entities = new LinkedHashMap<>();
        final List<Change> changes = new ArrayList<>();
        final Map<String, ObjectNode> batchRuns = new LinkedHashMap<>();

        Ns(String name, String dictionary, ObjectNode dictionaryNode) {
            this.name = name;
            this.dictionary = dictionary;
            this.dictionaryNode = dictionaryNode;
        }
    }

    private final Map<String, Ns> namespaces = new LinkedHashMap<>();
    private long cursor;

    /** Registers a dictionary in 003's JSON format; its entities are the types that carry an id. */
    String register(String dictionaryJson) throws Exception {
        ObjectNode dict = (ObjectNode) JSON.readTree(dictionaryJson);
        String namespace = dict.path("namespace").asText();
        Map<String, JsonNode> types = new HashMap<>();
        dict.path("types").forEach(t -> types.put(t.path("name").asText(), t));
        Ns ns = new Ns(namespace, dictionaryJson, dict);
        for (JsonNode type : dict.path("types")) {
            Set<String> fields = new LinkedHashSet<>();
            String tsField = null;
            for (JsonNode t = type; t != null; t = types.get(t.path("extends").asText(null))) {
                for (JsonNode field : t.path("fields")) {
                    fields.add(field.path("name").asText());
                    for (JsonNode tag : field.path("tags")) {
                        if (tag.asText().startsWith("timeSeries") && !tag.asText().startsWith("timeSeriesKey")) {
                            tsField = field.path("name").asText();
                        }
                    }
                }
            }
            if ("Entity".equals(type.path("type").asText()) || type.has("extends") || fields.contains("id")) {
                String name = type.path("name").asText();
                ns.entities.put(name, new Ent(name, fields, tsField));
            }
        }
        namespaces.put(namespace, ns);
        return namespace;
    }

    Collection<String> namespaces() {
        return namespaces.keySet();
    }

    Ns ns(String name) {
        Ns ns = namespaces.get(name);
        if (ns == null) {
            throw new StubError(404, "NAMESPACE_NOT_FOUND", "Namespace '" + name + "' is not registered");
        }
        return ns;
    }

    /** Batch is built in: createBatch publishes it whatever the dictionary holds. */
    Ent entity(String namespace, String entity) {
        Ns ns = ns(namespace);
        Ent ent = ns.entities.get(entity);
        if (ent == null && "Batch".equals(entity)) {
            ent = new Ent("Batch", Set.of(), null);
            ns.entities.put("Batch", ent);
        }
        if (ent == null) {
            throw new StubError(404, "ENTITY_NOT_FOUND", "Entity '" + entity + "' is not in namespace '" + namespace + "'");
        }
        return ent;
    }

    // ---- writes

    int publish(String namespace, String entity, String messageType, String batchRunId, String requestId,
                List<ObjectNode> instances) {
        Ent ent = entity(namespace, entity);
        if (batchRunId != null) {
            runningBatch(namespace, batchRunId);
        }
        for (ObjectNode instance : instances) {
            if (!instance.path("id").isTextual() || instance.path("id").asText().isBlank()) {
                throw new StubError(400, "INVALID_DATA", "Every instance needs a string id: " + instance);
            }
        }
        if ("DELETE".equals(messageType)) {
            Set<String> ids = new HashSet<>();
            instances.forEach(i -> ids.add(i.path("id").asText()));
            return removeVersions(namespace, ent, v -> ids.contains(v.id()), "DELETE", requestId).size();
        }
        long at = System.currentTimeMillis();
        Map<String, Version> latest = latest(ent);
        List<ObjectNode> stored = new ArrayList<>();
        for (ObjectNode instance : instances) {
            String id = instance.path("id").asText();
            ObjectNode data = shape(ent, instance);
            if ("PARTIAL_UPDATE".equals(messageType) && latest.containsKey(id)) {
                data = latest.get(id).data().deepCopy().setAll(data);
            }
            Version version = new Version(id, data, at, batchRunId);
            add(ent, version);
            latest.put(id, version);
            stored.add(data);
        }
        change(namespace, entity, "INSERT".equals(messageType) ? "INSERT" : "UPDATE", requestId, stored);
        return stored.size();
    }

    /** A time-series entity keeps one version per id and time-series value: a new one replaces it. */
    private static void add(Ent ent, Version version) {
        if (ent.tsField != null) {
            String ts = version.data().path(ent.tsField).asText();
            ent.history.removeIf(v -> v.id().equals(version.id()) && v.data().path(ent.tsField).asText().equals(ts));
        }
        ent.history.add(version);
    }

    /** Drops the versions matching the test; an id left with no version is gone from latest. */
    Set<String> removeVersions(String namespace, Ent ent, Predicate<Version> test, String changeType, String requestId) {
        Set<String> removed = new LinkedHashSet<>();
        for (Iterator<Version> it = ent.history.iterator(); it.hasNext(); ) {
            Version version = it.next();
            if (test.test(version)) {
                removed.add(version.id());
                it.remove();
            }
        }
        List<ObjectNode> data = new ArrayList<>();
        removed.forEach(id -> data.add(JSON.createObjectNode().put("id", id)));
        change(namespace, ent.name, changeType, requestId, data);
        return removed;
    }

    /** Delete by ids and/or a date range on dateTimeField (default: the entity's time-series field). */
    int delete(String namespace, String entity, Set<String> ids, Long from, Long to, String dateTimeField,
               String changeType, String requestId) {
        Ent ent = entity(namespace, entity);
        if (ids == null && from == null && to == null) {
            throw new StubError(400, "INVALID_REQUEST", "Delete needs ids or a date range");
        }
        String field = dateTimeField != null ? dateTimeField : ent.tsField;
        return removeVersions(namespace, ent, v -> (ids == null || ids.contains(v.id()))
                && inRange(time(v, field), from, to), changeType, requestId).size();
    }

    /** Each key: an id, plus optional field values that a version must match to be dropped. */
    int deleteByKey(String namespace, String entity, List<ObjectNode> keys, String changeType, String requestId) {
        Ent ent = entity(namespace, entity);
        int removed = 0;
        for (ObjectNode key : keys) {
            String id = key.path("id").asText(null);
            removed += removeVersions(namespace, ent, v -> v.id().equals(id) && matches(v.data(), key), changeType,
                    requestId).size();
        }
        return removed;
    }

    int purge(String namespace, String entity, Map<String, Set<String>> filters, Long from, Long to, String requestId) {
        Ent ent = entity(namespace, entity);
        return removeVersions(namespace, ent, v -> matchesFilters(v.data(), filters)
                && inRange(time(v, ent.tsField), from, to), "PURGE", requestId).size();
    }

    int bulkUpdate(String namespace, String entity, ArrayNode updates, String requestId) {
        Ent ent = entity(namespace, entity);
        Map<String, Version> latest = latest(ent);
        for (JsonNode update : updates) {
            if (!latest.containsKey(update.path("id").asText())) {
                throw new StubError(404, "INSTANCE_NOT_FOUND", "No instance with id '" + update.path("id").asText() + "'");
            }
        }
        long at = System.currentTimeMillis();
        List<ObjectNode> stored = new ArrayList<>();
        for (JsonNode update : updates) {
            Version current = latest.get(update.path("id").asText());
            ObjectNode data = current.data().deepCopy().setAll(shape(ent, (ObjectNode) update.path("fields")));
            add(ent, new Version(current.id(), data, at, current.batchRunId()));
            stored.add(data);
        }
        change(namespace, entity, "BULK_UPDATE", requestId, stored);
        return stored.size();
    }

    /** CLEAR_DATA drops the data of the entity (or of every entity); every event is logged. */
    int event(String namespace, String entity, String event, String requestId) {
        Ns ns = ns(namespace);
        List<Ent> ents = entity == null ? new ArrayList<>(ns.entities.values()) : List.of(entity(namespace, entity));
        int removed = 0;
        for (Ent ent : ents) {
            removed += "CLEAR_DATA".equals(event) ? removeVersions(namespace, ent, v -> true, event, requestId).size() : 0;
        }
        if (!"CLEAR_DATA".equals(event)) {
            change(namespace, entity, event, requestId, List.of());
        }
        return removed;
    }

    ObjectNode batchEvent(String namespace, String batchRunId, String eventType, String batchId, String asOf,
                          String runDate, String recordCount, String requestId) {
        Ns ns = ns(namespace);
        ObjectNode run = ns.batchRuns.get(batchRunId);
        boolean running = run != null && "RUNNING".equals(run.path("status").asText());
        long now = System.currentTimeMillis();
        switch (String.valueOf(eventType)) {
            case "Start" -> {
                if (!latest(entity(namespace, "Batch")).containsKey(batchId)) {
                    throw new StubError(404, "BATCH_NOT_FOUND", "Batch '" + batchId + "' was not created");
                }
                if (running) {
                    throw new StubError(400, "BATCH_ALREADY_RUNNING", "Batch run '" + batchRunId + "' is running");
                }
                run = JSON.createObjectNode().put("id", batchRunId).put("batchId", batchId).put("asOf", asOf)
                        .put("runDate", runDate).put("status", "RUNNING").put("startedAt", Instant.ofEpochMilli(now).toString());
                ns.batchRuns.put(batchRunId, run);
                change(namespace, "BatchRun", "BATCH_START", requestId, List.of(run.deepCopy()));
            }
            case "End", "Cancel" -> {
                runningBatch(namespace, batchRunId);
                run.put("status", "End".equals(eventType) ? "COMPLETED" : "CANCELLED")
                        .put("endedAt", Instant.ofEpochMilli(now).toString());
                if (recordCount != null) {
                    run.put("recordCount", Long.parseLong(recordCount));
                }
                change(namespace, "BatchRun", "End".equals(eventType) ? "BATCH_END" : "BATCH_CANCEL", requestId,
                        List.of(run.deepCopy()));
            }
            default -> throw new StubError(400, "INVALID_REQUEST", "Unknown EventType '" + eventType + "'");
        }
        return run;
    }

    private ObjectNode runningBatch(String namespace, String batchRunId) {
        ObjectNode run = ns(namespace).batchRuns.get(batchRunId);
        if (run == null || !"RUNNING".equals(run.path("status").asText())) {
            throw new StubError(400, "BATCH_RUN_NOT_RUNNING", "Batch run '" + batchRunId + "' is not running");
        }
        return run;
    }

    private void change(String namespace, String entity, String type, String requestId, List<ObjectNode> data) {
        if (!data.isEmpty() || !DATA_CHANGES.contains(type)) {
            ns(namespace).changes.add(new Change(++cursor, System.currentTimeMillis(), entity, type, requestId, data));
        }
    }

    // ---- reads

    /** Per id the version with the latest time-series value (else the last one), ids in first-seen order. */
    static Map<String, Version> latest(Ent ent) {
        Map<String, Version> latest = new LinkedHashMap<>();
        ent.history.forEach(v -> latest.merge(v.id(), v,
                (old, now) -> time(now, ent.tsField) >= time(old, ent.tsField) ? now : old));
        return latest;
    }

    String batchIdOf(String namespace, String batchRunId) {
        ObjectNode run = batchRunId == null ? null : ns(namespace).batchRuns.get(batchRunId);
        return run == null ? null : run.path("batchId").asText(null);
    }

    /** Keeps the fields the dictionary declares and the special fields (leading underscore). */
    static ObjectNode shape(Ent ent, ObjectNode instance) {
        if (ent.fields.isEmpty()) {
            return instance.deepCopy();
        }
        ObjectNode shaped = JSON.createObjectNode();
        instance.fields().forEachRemaining(f -> {
            if (ent.fields.contains(f.getKey()) || f.getKey().startsWith("_")) {
                shaped.set(f.getKey(), f.getValue());
            }
        });
        return shaped;
    }

    static boolean matches(ObjectNode data, ObjectNode key) {
        for (Iterator<Map.Entry<String, JsonNode>> it = key.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals("id") && !e.getValue().asText().equals(data.path(e.getKey()).asText())) {
                return false;
            }
        }
        return true;
    }

    static boolean matchesFilters(ObjectNode data, Map<String, Set<String>> filters) {
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            JsonNode value = data.path(filter.getKey());
            boolean hit = false;
            for (JsonNode v : value.isArray() ? value : List.of(value)) {
                hit |= filter.getValue().contains(v.asText());
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    static long time(Version v, String field) {
        Long t = field == null ? null : millisOrNull(v.data().path(field));
        return t == null ? v.at() : t;
    }

    static boolean inRange(long t, Long from, Long to) {
        return (from == null || t >= from) && (to == null || t <= to);
    }

    private static Long millisOrNull(JsonNode node) {
        if (node.isNumber()) {
            return node.asLong();
        }
        try {
            return node.isTextual() ? millis(node.asText()) : null;
        } catch (StubError e) {
            return null;
        }
    }

    /** Epoch milliseconds, or an ISO instant, offset date-time, local date-time or date (UTC); "null" is no bound. */
    static Long millis(String text) {
        if (text == null || text.isBlank() || text.equals("null")) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        for (java.util.function.Function<String, Instant> parser : List.<java.util.function.Function<String, Instant>>of(
                Instant::parse, s -> OffsetDateTime.parse(s).toInstant(), s -> LocalDateTime.parse(s).toInstant(ZoneOffset.UTC),
                s -> LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant())) {
            try {
                return parser.apply(text).toEpochMilli();
            } catch (RuntimeException ignored) {
                // next form
            }
        }
        throw new StubError(400, "INVALID_REQUEST", "Not a date: '" + text + "'");
    }
}
