/*
 * Static helpers that serialize a StructuredInfo to JSON, wrap a plain map as one, and merge two
 * of them; merge reads each input through jsonObjectAsMap and wraps the combined map through
 * fromMap.
 */
package com.dalsatro.n6platform.server.core.types;

import com.dalsatro.n6platform.util.json.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Some logic around the StructuredInfo interface.
 *
 */
public final class StructuredInfoUtils {

    private StructuredInfoUtils() {
    }

    public static String toJson(StructuredInfo info) {
        // A null info gives null rather than a JSON text.
        return info == null ? null : JSON.serializeObject(info);
    }

    public static StructuredInfo fromMap(Map<String, Object> map) {
        return new StructuredInfoFromMap(map);
    }

    /**
     * The second argument is copied last, so its keys win on conflict; a null argument or a null
     * map is skipped, so merging two nulls gives an empty map.
     */
    public static StructuredInfo merge(StructuredInfo structuredInfo1, StructuredInfo structuredInfo2) {
        Map<String, Object> map = new HashMap<>();
        addStructInfo(structuredInfo1, map);
        addStructInfo(structuredInfo2, map);

        return fromMap(map);
    }

    private static void addStructInfo(StructuredInfo structuredInfo, Map<String, Object> map) {
        if (structuredInfo != null) {
            Map<String, Object> addMap = structuredInfo.jsonObjectAsMap();
            if (addMap != null) {
                map.putAll(addMap);
            }
        }
    }


    /**
     * Keeps the map reference it is given, so later changes to that map show through
     * jsonObjectAsMap.
     */
    private static class StructuredInfoFromMap implements StructuredInfo {
        private final Map<String, Object> map;

        public StructuredInfoFromMap(Map<String, Object> map) {
            this.map = map;
        }

        @Override
        public Map<String, Object> jsonObjectAsMap() {
            return map;
        }
    }


}
