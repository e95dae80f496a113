/*
 * A ServerApiException for the content API whose raiseIncident returns false; the one-argument
 * constructor passes null for both the details key and details.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;

public class ContentApiException extends ServerApiException {

    public ContentApiException(String incidentClass) {
        this(incidentClass, null, null);
    }

    public ContentApiException(String incidentClass, String detailsKey, String details) {
        super(incidentClass, detailsKey, details);
    }

    @Override
    public boolean raiseIncident() {
        return false;
    }
}
