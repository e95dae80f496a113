/*
 * Server dependency entry for the Grafana connection, registered with the dependency registry on
 * construction. It reports the configured Grafana URL as its connect string and exposes a content
 * log of GrafanaLog entries for errors. It also counts successful annotations in a thread-safe
 * counter that GrafanaRestClient increments. The issue period, check flag and check threshold are
 * handed to the base class.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class GrafanaRestClientDependency extends BaseServerDependency {

    /**
     * AtomicLong keeps increments from concurrent callers from being lost.
     */
    private final AtomicLong messageCounter = new AtomicLong();

    private final StringConfig provideUrl;
    private final ContentLog<GrafanaLog> contentLog;

    @Inject
    public GrafanaRestClientDependency(
            ServerDependencyRegistry serverDependencyRegistry, ContentLogFactory contentLogFactory,
            @ModuleProperty("Server.prometheus.grafana.url") StringConfig provideUrl,
            @ModuleProperty("Server.prometheus.grafana.issuePeriod") DurationConfig issuePeriod,
            @ModuleProperty("Server.prometheus.grafana.checkEnabled") BooleanConfig checkEnabled,
            @ModuleProperty("Server.prometheus.grafana.checkThreshold") IntegerConfig checkThreshold
            ) {
        super("Grafana", "/server/images/grafana.png", issuePeriod, checkEnabled, checkThreshold);
        this.provideUrl = provideUrl;
        // The log uses the same content type string that GrafanaLog declares in its annotation.
        this.contentLog = contentLogFactory.create("server.GrafanaLog", GrafanaLog.class, true);
        serverDependencyRegistry.register(this);
    }

    @Override
    public String getConnectString() {
        return provideUrl.get();
    }

    @Override
    public long getMessageCount() {
        return messageCounter.get();
    }

    @Override
    public String getErrorCheckName() {
        return "check_server_grafana_client";
    }

    @Override
    public ContentLog<GrafanaLog> getErrorLog() {
        return contentLog;
    }

    @Override
    public String getAccountName() {
        return "main.org";
    }

    /**
     * Package-private, so only classes in this package, such as GrafanaRestClient, can raise the
     * count.
     */
    void incrementMessageCount() {
        messageCounter.incrementAndGet();
    }
}
