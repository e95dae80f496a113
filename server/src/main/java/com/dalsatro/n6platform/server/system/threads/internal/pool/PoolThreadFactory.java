package com.dalsatro.n6platform.server.system.threads.internal.pool;

import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6Thread;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6ThreadFactory;

/**
 * Every thread it makes is a PoolThread whose pool name is this factory's name.
 */
public class PoolThreadFactory extends N6ThreadFactory {

    /**
     * @param codeReference     Class that uses this, typically from whoever controlled the creation of the
     *                          threadpool for example.
     * @param name              All thread names will begin with this.
     * @param incidentTracker   used to track uncaught exceptions
     * @param numberThreadNames true if thread names should be numbered to differentiate them.
     */
    public PoolThreadFactory(final Class<?> codeReference, final String name, final IncidentTracker incidentTracker,
                             final boolean numberThreadNames) {
        // Threads default to non-daemon, so live pool threads keep the JVM running.
        this(codeReference, name, incidentTracker, false, numberThreadNames);
    }

    /**
     * @param codeReference     Class that uses this, typically from whoever controlled the creation of the
     *                          threadpool for example.
     * @param name              All thread names will begin with this.
     * @param incidentTracker   used to track uncaught exceptions
     * @param daemonThreads     true is threads should be 'daemon' threads, false otherwise
     * @param numberThreadNames true if thread names should be numbered to differentiate them.
     */
    public PoolThreadFactory(final Class<?> codeReference, final String name, final IncidentTracker incidentTracker,
                             final boolean daemonThreads, final boolean numberThreadNames) {
        super(codeReference, name, incidentTracker, daemonThreads, numberThreadNames);
    }

    /**
     * @return {@link PoolThread} Threads created.
     */
    @Override
    protected N6Thread createThread(final Runnable r, final String fullName) {
        // The pool name is the factory name, not the numbered thread name, so all threads from one
        // factory report the same pool: threads "io-0" and "io-1" both report pool "io".
        return new PoolThread(r, fullName, super.codeReference, super.uncaughtExceptionHandler, super.name);
    }
}
