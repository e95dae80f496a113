/*
 * Presents one live content channel as a row of server.Channels content. Each getter reads the
 * wrapped ContentChannelImpl at the moment it is called, so the values are not fixed when the
 * object is built. The channel id serves as the row's content id.
 */
package com.dalsatro.n6platform.server.webconsole.channel.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannelImpl;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannelSubscriptionContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Content(
        contentType = "server.Channels",
        members = {"channelId", "remoteHost", "timeOfLastCall", "queueSize", "subscriptions"},
        category = "webconsole"
)
public class WebConsoleChannel {
    private final String channelId;
    private final ContentChannelImpl contentChannel;

    public WebConsoleChannel(final String channelId, final ContentChannelImpl contentChannel) {
        this.channelId = channelId;
        this.contentChannel = contentChannel;
    }

    @Field(contentId = true, width = 300)
    public String getChannelId() {
        return channelId;
    }

    public int getQueueSize() {
        return contentChannel.getQueueSize();
    }

    @Field(width = 200)
    public String getRemoteHost() {
        return contentChannel.getRemoteHost();
    }

    // Zero means the channel has never been called, so that case is shown as null rather than as a
    // date at the epoch.
    public Date getTimeOfLastCall() {
        final long timeOfLastCall = contentChannel.getTimeOfLastCall();

        return timeOfLastCall == 0 ? null : new Date(timeOfLastCall);
    }

    // Maps each key of the channel's subscription map to that subscription's content type and
    // drops the rest of each context before wrapping the result as structured info.
    @Field
    public StructuredInfo getSubscriptions() {
        final Map<String, ContentChannelSubscriptionContext> subscriptionMap = contentChannel.getSubscriptionMap();
        final Map<String, Object> info = new HashMap<>();
        for (final Map.Entry<String, ContentChannelSubscriptionContext> entry : subscriptionMap.entrySet()) {
            final ContentChannelSubscriptionContext context = entry.getValue();
            info.put(entry.getKey(), context.getContentType());
        }
        return StructuredInfoUtils.fromMap(info);
    }
}
