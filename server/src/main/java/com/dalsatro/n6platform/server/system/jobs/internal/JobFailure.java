/*
 * JobResult for a failed run: getSuccess is always false, and getInfo exposes the held throwable's
 * message under the key EXCEPTION.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.system.jobs.JobResult;

import java.util.Collections;

/**
 * JobResult implementation used to show that job failed.
 */
public class JobFailure implements JobResult {
    public static final String EXCEPTION = "Exception";
    private final Throwable throwable;

    public JobFailure(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public boolean getSuccess() {
        return false;
    }

    @Override
    public StructuredInfo getInfo() {
        // The message is read when the returned info is queried and may be null for a throwable
        // without one; singletonMap accepts that null.
        return () -> Collections.singletonMap(EXCEPTION, throwable.getMessage());
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
