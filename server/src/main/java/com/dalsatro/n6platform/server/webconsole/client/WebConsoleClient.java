/*
 * Declares the client side of a web console connection: its address, a channel with an id,
 * subscription and invoke requests returned as builders to configure and execute, token exchange,
 * property access, resource download and delete. Two members are deprecated for removal, each next
 * to an overload without the extra id argument.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public interface WebConsoleClient {
    String getUrl();

    String getHost();

    int getPort();

    /**
     * Deprecated for removal; the overload below takes only the host.
     */
    @Deprecated(since = "6.5.1", forRemoval = true)
    void createChannel(String host, String channelId);

    void createChannel(String host);

    boolean isChannelCreated();

    String getChannelId();

    SubscribeRequest subscribe(String command);

    SubscribeRequest subscribeToContentLog(String contentId, int lines);

    SubscribeRequest subscribeToStatistics(String topic, String category, Date startTime, Date endTime);

    InvokeRequest invoke(String invoke);

    String exchangeStsForToken(String stsToken);

    String getProperty(String name);

    /**
     * Deprecated for removal; the overload below drops the scope id.
     */
    @Deprecated(since = "6.5.1", forRemoval = true)
    String setProperty(String name, String value, String scope, String scopeId);

    String setProperty(String name, String value, String scope);

    void delete();

    InputStream getResource(String path, Map<String, String> parameters);
}
