/*
 * Wraps a ClosedByInterruptException raised by an interrupted content log write. The superclass
 * gets an InterruptedException whose message is the cause's stack trace. The original exception
 * stays reachable through getUnderlyingException, and raiseIncident returns false.
 */
package com.dalsatro.n6platform.server.core.content.log;

import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.exceptions.BaseN6Exception;

import java.nio.channels.ClosedByInterruptException;

public class ContentLogWriteInterruptedException extends BaseN6Exception {
    private final ClosedByInterruptException underlyingException;

    public ContentLogWriteInterruptedException(String incidentClass, ClosedByInterruptException cause) {
        super(incidentClass, new InterruptedException(ContentUtils.getStackTraceString(cause)));
        underlyingException = cause;
    }

    public ClosedByInterruptException getUnderlyingException() {
        return underlyingException;
    }

    @Override
    public boolean raiseIncident() {
        return false;
    }
}
