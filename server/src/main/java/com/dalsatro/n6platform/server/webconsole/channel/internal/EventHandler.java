package com.dalsatro.n6platform.server.webconsole.channel.internal;

/**
 * Handles the offer of an incoming event and returns the state of the handler.
 */
public interface EventHandler {
    void offer(Event event);

    /**
     * Subscription contexts report this as their own shutdown state.
     */
    boolean isShutdown();
}
