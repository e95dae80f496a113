package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.util.List;

public interface ContentChannel {
    List<Event> subscribe(ContentChannelSubscription contentChannelSubscription);

    void refresh(String subscriptionId);

    void unsubscribe(String subscriptionId);

    /**
     * Waits up to the given duration and returns at most the configured number of events.
     */
    List<Event> poll(DurationConfig wait, IntegerConfig maxEventsInPollInRequest) throws InterruptedException;

    void delete();

    /**
     * Returns the time of last call using this channel, or zero if not called at all.
     */
    long getTimeOfLastCall();

    void offer(Event event);
}
