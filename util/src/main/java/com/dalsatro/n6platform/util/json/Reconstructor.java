package com.dalsatro.n6platform.util.json;

import java.util.Map;

/**
 * Converts Map&lt;String, Object&gt; to a specific type T
 *
 * @param <T>
 */
public interface Reconstructor<T> {

    /**
     * Constructs type T from jsonrepresentation
     *
     * @param jsonObject the json representation
     * @return instance of type T
     */
    T reconstruct(Map<String, Object> jsonObject);
}
