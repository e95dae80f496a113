/*
 * An immutable result of a connection check: whether the publish URL answered, and a message
 * describing the outcome.
 */
package com.dalsatro.n6platform.restclient.publish.request;

/**
 * Outcome of a connection check against the publish URL.
 */
public class CheckResult {

    private final boolean connected;
    private final String message;

    public CheckResult(boolean connected, String message) {
        this.connected = connected;
        this.message = message;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CheckResult{connected=" + connected + ", message='" + message + "'}";
    }
}
