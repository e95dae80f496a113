/*
 * Holds one resolved domain object as Jackson builds it from the JSON, with its key values and the
 * sources it came from, fixed once built.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class X6DomainObject {
    /**
     * Each key maps to a list of values; stays null if keyValues is absent from the JSON.
     */
    private final Map<String, List<String>> keyValues;
    private final List<X6Source> sources;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public X6DomainObject(@JsonProperty("keyValues") Map<String, List<String>> keyValues, @JsonProperty("sources")
            List<X6Source> sources) {
        this.keyValues = keyValues;
        this.sources = sources;
    }

    public Map<String, List<String>> getKeyValues() {
        return keyValues;
    }

    public List<X6Source> getSources() {
        return sources;
    }
}
