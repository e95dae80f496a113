/*
 * Holds one bulk update entry: a target id and the fields to set on it, kept in the order they
 * were added. It is built only through BulkUpdateBuilder, which collects the field values and then
 * copies them into the new instance.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Sets the given field values on the stored instance with the given id. Serialized as
 * {"id":..,"fields":{..}}.
 */
public class BulkUpdate {

    private final String id;

    /**
     * A LinkedHashMap keeps the order in which fields were added when the map is iterated or
     * serialized.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    private BulkUpdate(final BulkUpdateBuilder builder) {
        this.id = builder.id;
        // Copies the builder's entries into this object's own map, so fields added to the builder
        // after build do not change this instance.
        this.fields.putAll(builder.fields);
    }

    public static BulkUpdateBuilder builder(final String id) {
        return new BulkUpdateBuilder(id);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BulkUpdate that = (BulkUpdate) o;
        // Map equality ignores entry order, so two updates with the same fields added in different
        // orders are equal.
        return Objects.equals(id, that.id) && Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, fields);
    }

    @Override
    public String toString() {
        return "BulkUpdate{id='" + id + "', fields=" + fields + '}';
    }

    public static class BulkUpdateBuilder {
        private final String id;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        public BulkUpdateBuilder(final String id) {
            this.id = id;
        }

        public BulkUpdateBuilder withField(final String field, final Object value) {
            // Adding the same field again replaces its value but keeps its first position.
            this.fields.put(field, value);
            return this;
        }

        public BulkUpdate build() {
            return new BulkUpdate(this);
        }
    }
}
