/*
 * Exposes the incident tracker's map of incident classes to the web console as an operation that
 * needs no password. The constructor registers the instance as an operation container under the
 * name `webConsole`.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;

import java.util.Map;

@Singleton
public class IncidentSummaryProvider {

    private final IncidentTracker incidentTracker;

    @Inject
    public IncidentSummaryProvider(IncidentTracker incidentTracker, ContentRegistry contentRegistry) {
        this.incidentTracker = incidentTracker;
        contentRegistry.registerOperationContainer(this, "webConsole");
    }

    @Operation(requiresPassword = false) public Map<String, IncidentClass> getIncidentClassMap() {
        // The cast requires the injected `IncidentTracker` to be an `IncidentTrackerImpl`; any
        // other implementation would make this call throw a `ClassCastException`.
        return ((IncidentTrackerImpl) incidentTracker).getIncidentClassMap();
    }

}
