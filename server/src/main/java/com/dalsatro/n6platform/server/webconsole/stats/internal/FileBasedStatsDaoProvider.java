/*
 * Guice singleton that builds a FileBasedStatsDao for each StatisticsProvider it is given. The
 * resource provider and incident tracker are injected, and the functional area is taken once from
 * the web console provider at construction, so every DAO it creates reports incidents under that
 * same area. Each call to createStatsDao constructs a new DAO, which reads and rewrites the column
 * id file in that provider's storage directory.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatsDao;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoProvider;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;

@Singleton
@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public class FileBasedStatsDaoProvider implements StatsDaoProvider {

    private final ResourceProvider resourceProvider;
    private final IncidentTracker incidentTracker;
    private final FunctionalArea functionalArea;

    @Inject
    public FileBasedStatsDaoProvider(ResourceProvider resourceProvider, IncidentTracker incidentTracker,
            WebConsoleProvider webConsoleProvider) {
        this.resourceProvider = resourceProvider;
        this.incidentTracker = incidentTracker;
        this.functionalArea = webConsoleProvider.getWebconsole();
    }

    @Override
    public StatsDao createStatsDao(StatisticsProvider statisticsProvider) {
        return new FileBasedStatsDao(resourceProvider, statisticsProvider, incidentTracker, functionalArea);
    }
}
