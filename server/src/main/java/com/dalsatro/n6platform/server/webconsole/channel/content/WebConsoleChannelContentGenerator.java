/*
 * Builds one WebConsoleChannel for each entry currently in the channel manager's map each time a
 * snapshot is requested, so the web console can list open channels. The generator registers itself
 * with the content registry while it is being constructed, and because it is a Guice singleton
 * that registration happens once per injector.
 */
package com.dalsatro.n6platform.server.webconsole.channel.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ChannelManagerImpl;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannel;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannelImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Content generator for {@link WebConsoleChannel}.
 */
@Singleton
public class WebConsoleChannelContentGenerator implements SnapshotContentGenerator<WebConsoleChannel, String> {
    private final ChannelManagerImpl channelManager;

    @Inject
    public WebConsoleChannelContentGenerator(final ChannelManagerImpl channelManager, final ContentRegistry contentRegistry) {
        this.channelManager = channelManager;
        contentRegistry.register(this);
    }

    @Override
    public Class<WebConsoleChannel> getContentClass() {
        return WebConsoleChannel.class;
    }

    /**
     * Iterates the live concurrent map, so channels created or deleted during the loop may or may
     * not appear. The cast relies on the map holding ContentChannelImpl instances, which is what
     * ChannelManagerImpl.createChannel stores.
     */
    @Override
    public Collection<WebConsoleChannel> nextSnapshot() {
        final List<WebConsoleChannel> snapshot = new ArrayList<>();
        for (final Map.Entry<String, ContentChannel> entry : channelManager.getChannelMap().entrySet()) {
            snapshot.add(new WebConsoleChannel(entry.getKey(), (ContentChannelImpl) entry.getValue()));
        }
        return snapshot;
    }
}
