/*
 * Carries changed field values for one content item of a subscription.
 * ContentChannelSubscriptionContext.raiseUpdate sends only fields that differ from the last ones
 * seen. When a subscription is replaced, ContentChannelImpl removes queued instances by matching
 * getSubscriptionId. jsonObjectAsMap takes its eventType from getEventType so that subclasses such
 * as CustomEvent can rename it.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Event containing an updated field or fields
 */
public class UpdateEvent extends Event {
    private final Object contentId;
    private final Map<String, Object> fieldValues;
    private final String subscriptionId;

    public UpdateEvent(Object contentId, Map<String, Object> fieldValues, String subscriptionId) {
        this.contentId = contentId;
        // The map is kept by reference without a copy. raiseUpdate passes either a fresh diff map
        // or the provider's asMap result.
        this.fieldValues = fieldValues;
        this.subscriptionId = subscriptionId;
    }

    public Map<String, Object> getFieldValues() {
        return fieldValues;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Object getContentId() {
        return contentId;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventType", getEventType());
        map.put("contentId", contentId);
        map.put("fieldValues", fieldValues);
        map.put("subscriptionId", subscriptionId);
        return map;
    }
    
    /**
     * Uses the runtime class, so a subclass that does not override this reports its own simple
     * name.
     */
    protected String getEventType() {
        return this.getClass().getSimpleName();
    }
}
