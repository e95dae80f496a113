/*
 * Adds each offered event to a list supplied by the caller and reports shutdown from a shared
 * flag. ChannelManagerImpl.subscribe uses it to collect events for a subscription that has no
 * channel.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArrayBasedEventHandler implements EventHandler {
    private final List<Event> results;
    private final AtomicBoolean shutDown;

    public ArrayBasedEventHandler(final List<Event> results, final AtomicBoolean shutDown) {
        this.results = results;
        this.shutDown = shutDown;
    }

    @Override
    public void offer(final Event event) {
        results.add(event);
    }

    @Override
    public boolean isShutdown() {
        return shutDown.get();
    }
}
