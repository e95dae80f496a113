package com.dalsatro.n6platform.server.system.jobs;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;

/**
 * Definition of Job that can be scheduled by common scheduler
 */
public interface Job {

    /**
     * The name is the registration key, so a second job with the same name is rejected while the
     * first is still registered.
     */
    String getName(); // name is required and used in error message printing

    /**
     * An interrupt here is counted as a timeout, not as an error.
     */
    JobResult run() throws InterruptedException; // thread may be interrupted to handle timeout

    FunctionalArea getFunctionalArea();
}
