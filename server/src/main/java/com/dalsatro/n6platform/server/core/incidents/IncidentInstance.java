/*
 * Read-only view of one recorded incident, with its class name, reporting and responsible classes,
 * functional area, cause, details and time.
 */
package com.dalsatro.n6platform.server.core.incidents;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Date;

public interface IncidentInstance {
    String getIncidentClass();

    Class<?> getReporter();

    Class<?> getResponsible();

    FunctionalArea getFunctionalArea();

    Throwable getThrowable();

    StructuredInfo getDetails();

    Date getTime();
}
