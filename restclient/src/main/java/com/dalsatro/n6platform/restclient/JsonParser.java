/*
 * Static wrappers over the shared JSON utility: parse text into a map, read a key by casting its
 * value to String, and serialize objects.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.util.json.JSON;

import java.util.Map;

public final class JsonParser {

    private JsonParser() { }

    public static Map<String, Object> parse(String json) {
        return JSON.parseMap(json);
    }

    public static String asString(Map<String, Object> jsonNode, String key) {
        return (String) jsonNode.get(key);
    }

    public static String toJsonString(Object object) {
        return JSON.serializeObject(object);
    }
}
