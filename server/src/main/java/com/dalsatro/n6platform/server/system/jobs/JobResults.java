/*
 * Static factories for JobResult: success() hands out the shared OkResult instance, while
 * failure() wraps each given throwable in a new JobFailure.
 */
package com.dalsatro.n6platform.server.system.jobs;

import com.dalsatro.n6platform.server.system.jobs.internal.JobFailure;

/**
 * Pool of common JobResult implementations
 */
public final class JobResults {

    private JobResults() {
    }

    public static JobResult success() {
        return OkResult.INSTANCE;
    }

    public static JobResult failure(Throwable t) {
        return new JobFailure(t);
    }
}
