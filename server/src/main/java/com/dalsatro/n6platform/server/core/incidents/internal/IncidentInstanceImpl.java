/*
 * Immutable holder for one tracked incident. The constructor stores the values it is given, and
 * its only logic is stamping the time of creation.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Date;

public class IncidentInstanceImpl implements IncidentInstance {

    private final String incidentClass;
    private final Class<?> reporter;
    private final Class<?> responsible;
    private final FunctionalArea functionalArea;
    private final Throwable throwable;
    private final StructuredInfo details;
    private final Date time;

    /**
     * The parameter order differs from the field order: responsible comes after details, and
     * throwable comes last. Positional callers must follow this order.
     */
    public IncidentInstanceImpl(
            String incidentClass
            , Class<?> reporter
            , FunctionalArea functionalArea
            , StructuredInfo details
            , Class<?> responsible
            , Throwable throwable) {
        this.incidentClass = incidentClass;
        this.reporter = reporter;
        this.responsible = responsible;
        this.functionalArea = functionalArea;
        this.throwable = throwable;
        this.details = details;
        // The time is taken when the instance is built, not supplied by the caller, so it reflects
        // construction time.
        this.time = new Date();
    }

    @Override
    public String getIncidentClass() {
        return incidentClass;
    }

    @Override
    public Class<?> getReporter() {
        return reporter;
    }

    @Override
    public Class<?> getResponsible() {
        return responsible;
    }

    @Override
    public FunctionalArea getFunctionalArea() {
        return functionalArea;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public StructuredInfo getDetails() {
        return details;
    }

    @Override
    public Date getTime() {
        // Returns the stored Date itself, so a caller holding it sees the same object.
        return time;
    }
}
