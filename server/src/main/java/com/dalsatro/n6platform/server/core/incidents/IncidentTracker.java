/*
 * Contract for recording incidents, keeping a registry of functional areas by name, and letting
 * callers check for or wait on an incident class. The track overloads differ only in how many
 * optional arguments they take: a cause, and a flag for raising the incident. Each returns the
 * recorded instance.
 */
package com.dalsatro.n6platform.server.core.incidents;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

/**
 * Guice uses IncidentTrackerImpl as the default binding when no explicit binding is configured for
 * this interface.
 */
@ImplementedBy(IncidentTrackerImpl.class)
public interface IncidentTracker {

    // -----------------------------------------------------------------------------------------------------------------
    IncidentInstance track(Class<?> reporter, String incidentClass, StructuredInfo details, FunctionalArea functionalArea);
    IncidentInstance track(Class<?> reporter, String incidentClass, StructuredInfo details, FunctionalArea functionalArea, Throwable throwable);
    /**
     * The raiseIncident flag lets a caller record an instance without marking it as raised.
     */
    IncidentInstance track(Class<?> reporter, String incidentClass, StructuredInfo details, FunctionalArea functionalArea, Throwable throwable, boolean raiseIncident);

    // -----------------------------------------------------------------------------------------------------------------
    void registerFunctionalArea(FunctionalArea functionalArea);

    FunctionalArea getFunctionalArea(String functionalAreaName);

    // -----------------------------------------------------------------------------------------------------------------
    boolean incidentOccurred(String incidentClass);

    /**
     * Declared to throw InterruptedException, so implementations may block until a matching
     * incident arrives.
     */
    IncidentInstance awaitIncident(String incidentClass) throws InterruptedException;

    // -----------------------------------------------------------------------------------------------------------------
    @Deprecated(since = "3.0", forRemoval = true)
    boolean incidentOccurred(String incidentClass, FunctionalArea functionalArea);
    /**
     * These variants also filter by functional area and are marked for removal.
     */
    @Deprecated(since = "3.0", forRemoval = true)
    IncidentInstance awaitIncident(String incidentClass, FunctionalArea functionalArea) throws InterruptedException;
}
