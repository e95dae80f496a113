/*
 * Callbacks that the channel manager fires after a channel is registered or deleted.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

public interface ChannelListener {
    void channelCreated(String channelId, ContentChannel contentChannel);
    void channelDelete(String channelId);
}
