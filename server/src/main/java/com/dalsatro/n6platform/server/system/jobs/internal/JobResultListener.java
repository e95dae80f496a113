/*
 * Callback receiving a finished ManagedJob together with the JobResult it produced.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.dalsatro.n6platform.server.system.jobs.JobResult;

public interface JobResultListener {

    void onJobComplete(ManagedJob job, JobResult result);

}
