/*
 * Operations of the web console's channel registry: create a channel from one of three kinds of
 * credential; subscribe, refresh, unsubscribe, poll and delete by channel id; and broadcast an
 * event to every channel. Guice binds it to ChannelManagerImpl by default.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;

import java.util.List;

@ImplementedBy(ChannelManagerImpl.class)
public interface ChannelManager {
    Channel createChannel(String remoteHost, String username, String password);

    Channel createChannel(String remoteHost, String accessToken);

    Channel createChannelWithAuthorizationCode(String remoteHost, String authCode, String redirectUri);

    void addListener(ChannelListener listener);

    List<Event> subscribe(String channelId, ContentChannelSubscription contentChannelSubscription);

    /**
     * Takes no channel id. In ChannelManagerImpl the subscription is served once and its collected
     * events are returned directly.
     */
    List<Event> subscribe(ContentChannelSubscription contentChannelSubscription);

    void refresh(String channelId, String subscriptionId);

    void unsubscribe(String channelId, String subscriptionId);

    List<Event> poll(String channelId, DurationConfig wait) throws InterruptedException;

    void delete(String channelId) throws InterruptedException;

    void broadcastEvent(Event event);
}
