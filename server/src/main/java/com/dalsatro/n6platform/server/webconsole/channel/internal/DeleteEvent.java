/*
 * Tells the client that one content item of a subscription is gone.
 * ContentChannelSubscriptionContext.raiseDelete creates it after dropping the field snapshot for
 * that id. Its map names the event after this class.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event notifying that a content item has been deleted.
 */
public class DeleteEvent extends Event {
    private final Object contentId;
    private final String subscriptionId;

    public DeleteEvent(Object contentId, String subscriptionId) {
        this.contentId = contentId;
        this.subscriptionId = subscriptionId;
    }

    public Object getContentId() {
        return contentId;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // ConcurrentHashMap rejects null values, so contentId and subscriptionId must both be
        // non-null here or put throws NullPointerException.
        Map<String, Object> map = new ConcurrentHashMap<>();
        map.put("eventType", DeleteEvent.class.getSimpleName());
        map.put("contentId", contentId);
        map.put("subscriptionId", subscriptionId);
        return map;
    }
}
