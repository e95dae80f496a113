/*
 * Lets a type be serialized as a JSON object, built from the map it returns.
 */
package com.dalsatro.n6platform.util.json;

import java.util.Map;

public interface JsonMapConvertible {

    Map<String, Object> jsonObjectAsMap();

    default String toJson() {
        return JSON.serializeObject(this);
    }
}
