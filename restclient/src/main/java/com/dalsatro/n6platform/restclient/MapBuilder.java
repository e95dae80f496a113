package com.dalsatro.n6platform.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map in insertion order. Null values are kept.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> MapBuilder<K, V> builder() {
        return new MapBuilder<>();
    }

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> build() {
        return map;
    }
}
