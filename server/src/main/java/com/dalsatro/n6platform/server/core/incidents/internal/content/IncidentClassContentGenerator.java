/*
 * Supplies the incidents table by wrapping each incident class the tracker holds, both as full
 * snapshots and as single rows fetched by id. It registers itself with the content registry in its
 * constructor, so it serves content as soon as the injector creates the singleton.
 */
package com.dalsatro.n6platform.server.core.incidents.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Singleton
public class IncidentClassContentGenerator implements SnapshotContentGenerator<IncidentClassContent, Long>, ContentForIdProvider<IncidentClassContent, Long> {
    private final IncidentTrackerImpl incidentTracker;

    @Inject
    public IncidentClassContentGenerator(IncidentTracker incidentTracker, ContentRegistry contentRegistry) {
        // The injected tracker must be an IncidentTrackerImpl, or construction fails here with a
        // ClassCastException.
        this.incidentTracker = (IncidentTrackerImpl)incidentTracker;
        contentRegistry.register(this);
    }

    @Override
    public Class<IncidentClassContent> getContentClass() {
        return IncidentClassContent.class;
    }

    @Override
    public Collection<IncidentClassContent> nextSnapshot() {
        List<IncidentClassContent> result = new ArrayList<>();
        // Wrappers are rebuilt for every snapshot, so each one captures the classes' current first
        // and last instances.
        for (IncidentClass incidentClass : incidentTracker.getIncidentClasses()) {
            result.add(new IncidentClassContent(incidentClass));
        }
        return result;
    }

    @Override
    public IncidentClassContent contentForId(Long incidentClassId) {
        IncidentClass incidentClassById = incidentTracker.getIncidentClassById(incidentClassId);
        // An unknown id gives null rather than an empty wrapper.
        return incidentClassById == null ? null : new IncidentClassContent(incidentClassById);
    }
}
