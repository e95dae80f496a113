/*
 * Pairs an entry id with an ordered map of key names to values. Instances are made through
 * DeleteKeyBuilder and compare by both id and keys, so two keys built the same way count as one in
 * a set.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Identifies an entry to delete by an id and its key values.
 *
 */
public class DeleteKey {

    private final String id;

    /**
     * LinkedHashMap keeps the order in which keys were added; that order decides the order of
     * fields in the serialized object.
     */
    private final Map<String,Object> keys=new LinkedHashMap<>();

    private DeleteKey(final DeleteKeyBuilder builder){
        this.id =builder.id;
        // Copies the builder's map, so later withKey calls on the same builder leave this instance
        // unchanged.
        this.keys.putAll(builder.keys);
    }

    public static DeleteKeyBuilder builder(final String id) {
        return new DeleteKeyBuilder(id);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeleteKey deleteKey = (DeleteKey) o;
        // Map equality ignores order, so keys a then b equal keys b then a when the values match.
        return Objects.equals(id, deleteKey.id) && Objects.equals(keys, deleteKey.keys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, keys);
    }

    @Override
    public String toString() {
        return "DeleteKey{" +
                "id='" + id + '\'' +
                ", keys=" + keys +
                '}';
    }

    public static class DeleteKeyBuilder {
        private final String id;
        private final Map<String,Object> keys=new LinkedHashMap<>();
        public DeleteKeyBuilder(final String id) {
            this.id=id;
        }

        /**
         * Using the same name again replaces the earlier value but keeps its first position in the
         * order.
         */
        public DeleteKeyBuilder withKey(final String k,final Object v){
            this.keys.put(k,v);
            return this;
        }

        public DeleteKey build() {
            return new DeleteKey(this);
        }
    }
}
