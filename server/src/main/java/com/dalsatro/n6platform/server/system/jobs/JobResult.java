package com.dalsatro.n6platform.server.system.jobs;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

/**
 * Interface that represents result of the Job run.
 */
public interface JobResult {

    /**
     * A false result is counted as an error and written to the job log.
     */
    boolean getSuccess();

    /**
     * May return null, as OkResult does.
     */
    StructuredInfo getInfo();
}
