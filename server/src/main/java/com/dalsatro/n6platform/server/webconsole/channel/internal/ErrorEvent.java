package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the UI that something failed on the channel, e.g. a subscription error or a queue overflow.
 */
public class ErrorEvent extends Event {

    private final String message;

    public ErrorEvent(String message) {
        this.message = message;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventType", ErrorEvent.class.getSimpleName());
        map.put("message", message);
        return map;
    }
}
