/*
 * Timestamped text entry whose toString puts the time, as an ISO-8601 UTC instant, before the
 * text.
 */
package com.dalsatro.n6platform.util.tracer;

import java.time.Instant;

public class Message {
    private final long timeMillis;
    private final String text;

    public Message(long timeMillis, String text) {
        this.timeMillis = timeMillis;
        this.text = text;
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(timeMillis) + " " + text;
    }
}
