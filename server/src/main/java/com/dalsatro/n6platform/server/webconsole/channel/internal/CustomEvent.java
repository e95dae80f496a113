/*
 * An update event whose fields and eventType name come from the caller and whose content id is
 * always null, so its map reports the given type instead of a class name.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.Map;

/**
 * Custom event with user defined fields and event type
 */
public class CustomEvent extends UpdateEvent {

    private final String eventType;

    public CustomEvent(Map<String, Object> fieldValues, String subscriptionId, String eventType) {
        super(null, fieldValues, subscriptionId);
        this.eventType = eventType;
    }
    
    @Override
    protected String getEventType() {
        return eventType;
    }
    
}
