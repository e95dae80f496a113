/*
 * Identifies one source a domain object was resolved from, built by Jackson from one entry of
 * sources; its values are fixed once built.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class X6Source {
    private final String namespace;
    private final String entity;
    private final String batch;
    private final String id;
    /**
     * Boxed Long, so an absent or null primaryListingCode stays null rather than becoming zero.
     */
    private final Long primaryListingCode;


    /**
     * Jackson matches each argument to the JSON property named in its annotation, and the mapper
     * in X6ConsumerRequest ignores any property not listed here.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public X6Source(@JsonProperty("namespace") String namespace, @JsonProperty("entity") String entity, @JsonProperty("batch")
            String batch, @JsonProperty("id") String id, @JsonProperty("primaryListingCode") Long primaryListingCode) {
        this.namespace = namespace;
        this.entity = entity;
        this.batch = batch;
        this.id = id;
        this.primaryListingCode = primaryListingCode;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntity() {
        return entity;
    }

    public String getBatch() {
        return batch;
    }

    public String getId() {
        return id;
    }

    public Long getPrimaryListingCode() {
        return primaryListingCode;
    }
}
