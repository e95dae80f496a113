/*
 * Top-level shape of an x6 response as read by X6ConsumerRequest: the domain objects under the
 * JSON property data, plus a server-reported timeToFirstWrite.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class X6Envelope {
    private final List<X6DomainObject> domainObjects;
    /**
     * Boxed, so it stays null when the JSON has no timeToFirstWrite.
     */
    private final Long timeToFirstWrite;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public X6Envelope(@JsonProperty("data") List<X6DomainObject> domainObjects, @JsonProperty("timeToFirstWrite")
            Long timeToFirstWrite) {

        this.domainObjects = domainObjects;
        this.timeToFirstWrite = timeToFirstWrite;
    }

    public List<X6DomainObject> getDomainObjects() {
        return domainObjects;
    }

    public Long getTimeToFirstWrite() {
        return timeToFirstWrite;
    }
}
