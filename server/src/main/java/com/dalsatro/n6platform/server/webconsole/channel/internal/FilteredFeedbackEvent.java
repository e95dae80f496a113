package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * FilteredFeedbackEvent can be sent from a provider to let the server know that
 * some results have been filtered and this is the number
 */
public class FilteredFeedbackEvent  extends Event {

    private final String subscriptionId;
    private final String message;
    private final Integer filteredCount;

    public FilteredFeedbackEvent(String message, Integer filteredCount, String subscriptionId) {
        this.message = message;
        this.filteredCount = filteredCount;
        this.subscriptionId = subscriptionId;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // filteredCount is an Integer and may be null. HashMap keeps null values, so the key is
        // still present.
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("filteredCount", filteredCount);
        map.put("subscriptionId", subscriptionId);
        // Uses the runtime class, so a subclass reports its own name.
        map.put("eventType", this.getClass().getSimpleName());
        return map;
    }
}
