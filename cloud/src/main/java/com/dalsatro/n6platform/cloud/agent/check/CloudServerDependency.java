/*
 * Represents the cloud as a server dependency with its own error log, and registers itself with
 * the dependency registry on construction. It reads the same three Cloud.check properties as
 * CloudCheck. The HTTP request executor updates its state after each request, calling raiseOkay on
 * success or one of the failure methods chosen by exception type.
 */
package com.dalsatro.n6platform.cloud.agent.check;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyRegistry;

/**
 * Defines the cloud server dependency for this server.
 */
@Singleton
public class CloudServerDependency extends BaseServerDependency {
    private final ContentLog<CloudErrorEvent> cloudErrorLog;

    @Inject
    CloudServerDependency(ServerDependencyRegistry serverDependencyRegistry,
                          ContentLogFactory contentLogFactory,
                          @ModuleProperty("Cloud.check.enabled") BooleanConfig enabled,
                          @ModuleProperty("Cloud.check.trackPeriod") DurationConfig trackPeriod,
                          @ModuleProperty("Cloud.check.alertThreshold") IntegerConfig errorThreshold) {
        super("Cloud","/cloud/images/cloud.png", trackPeriod, enabled, errorThreshold);
        this.cloudErrorLog = contentLogFactory.create(CloudErrorEvent.class, true);
        // Runs last, after cloudErrorLog is set, so any call to getErrorLog made during
        // registration already sees the log.
        serverDependencyRegistry.register(this);
    }

    /**
     * This dependency has no connect string, message count, error check name or account name, so
     * these overrides return null or zero.
     */
    @Override
    public String getConnectString() {
        return null;
    }

    @Override
    public long getMessageCount() {
        return 0L;
    }

    @Override
    public String getErrorCheckName() {
        return null;
    }

    @Override
    public ContentLog<CloudErrorEvent> getErrorLog() {
        return cloudErrorLog;
    }

    @Override
    public String getAccountName() {
        return null;
    }
}
