/*
 * Guice singleton that registers itself with the ContentRegistry once its fields are set, then
 * supplies StartupContent snapshots. Each nextSnapshot call builds a new StartupContent from the
 * injected collaborators and the cloud-config base URL as read at that moment. Because the URL
 * setting is read per snapshot rather than in the constructor, a later change to it shows in the
 * next snapshot.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;

@Singleton
public class StartupContentGenerator implements SnapshotContentGenerator<StartupContent, String>
{
    private final LifeCycleManagerImpl lifeCycleManager;
    private final ServerInfoProvider serverInfoProvider;
    /**
     * Kept as the config object, not its string, so that each snapshot reads the current value.
     */
    private final StringConfig cloudConfigBaseUrl;
    private final ServerConfiguration serverConfiguration;
    private final ResourceProvider resourceProvider;

    @Inject
    public StartupContentGenerator(LifeCycleManager lifeCycleManager, ContentRegistry contentRegistry,
                                   ServerConfiguration serverConfiguration, ResourceProvider resourceProvider,
                                   ServerInfoProvider serverInfoProvider,
                                   @ModuleProperty("Server.webconsole.cloudConfigBaseUrl") StringConfig cloudConfigBaseUrl)
    {
        this.serverConfiguration = serverConfiguration;
        this.resourceProvider = resourceProvider;
        // The bound LifeCycleManager must be a LifeCycleManagerImpl, because StartupContent takes
        // that type; any other binding fails here with a ClassCastException.
        this.lifeCycleManager = (LifeCycleManagerImpl) lifeCycleManager;
        this.serverInfoProvider = serverInfoProvider;
        this.cloudConfigBaseUrl = cloudConfigBaseUrl;
        // Registration comes after every field is assigned, so the registry receives a fully built
        // generator.
        contentRegistry.register(this);
    }

    @Override
    public Class<StartupContent> getContentClass()
    {
        return StartupContent.class;
    }

    @Override
    public Collection<StartupContent> nextSnapshot()
    {
        // Exactly one record per call, matching singleResult on StartupContent; the returned set
        // is immutable.
        return Collections.singleton(createDeploymentContent());
    }

    private StartupContent createDeploymentContent()
    {
    	return new StartupContent(lifeCycleManager, serverConfiguration, resourceProvider, serverInfoProvider, this.cloudConfigBaseUrl.get());
    }
}
