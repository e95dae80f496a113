/*
 * Builds a HashMap that silently drops any entry whose key or value is null. Entries are added
 * through add, either by the caller or by of, which reads alternating key and value arguments;
 * map() returns the backing map itself.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.HashMap;
import java.util.Map;

public class ValSafeMap<K, V> {

    private final Map<K, V> map = new HashMap<>();

    private ValSafeMap() {
        super();
    }

    @SafeVarargs
    public static <T> Map<T, T> of(T... keyValues) {
        final int size = keyValues.length;
        // Arguments must come in key and value pairs, so an odd count such as 3 is rejected.
        if (size % 2 != 0) {
            throw new IllegalArgumentException("Invalid number of arguments : " + size);
        }

        final ValSafeMap<T, T> map = new ValSafeMap<>();

        for (int i = 0; i < size; ) {
            // Both index increments happen in one call, reading a key and then its value, e.g.
            // of("a","1","b",null) gives {a=1}; a repeated key keeps its later value.
            map.add(keyValues[i++], keyValues[i++]);
        }

        return map.map();
    }

    public ValSafeMap<K, V> add(K key, V value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<K, V> map() {
        return this.map;
    }

    public static ValSafeMap<String, Object> mutable() {
        return new ValSafeMap<>();
    }

}
