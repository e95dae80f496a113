package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * StatusEvent can be sent from a provider to let the UI know the status of a subscription
 */
public class StatusEvent extends Event {

    private final String subscriptionId;
    private final String message;

    /**
     * Arguments are message first, then subscriptionId. raiseComplete passes "Complete" as the
     * message.
     */
    public StatusEvent(String message, String subscriptionId) {
        this.message = message;
        this.subscriptionId = subscriptionId;
    }

    public String getMessage() {
        return message;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        // Runtime class name, so a subclass reports its own type.
        map.put("eventType", this.getClass().getSimpleName());
        map.put("message", message);
        map.put("subscriptionId", subscriptionId);
        return map;
    }
}
