package com.dalsatro.n6platform.server.system.threads.internal.thread;

import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class N6ThreadFactory implements ThreadFactory {

    /**
     * Map used to generate numbers for pool threads.
     */
    private static final Map<String, AtomicInteger> poolNumberMap = new ConcurrentHashMap<>();

    protected final String name;

    private final boolean numberInName;

    private final IncidentTracker incidentTracker;

    /**
     * Class that created this ThreadFactory to give a 'location' to the thread that created it without having to obtain
     * the entire stack trace.
     */
    protected final Class<?> codeReference;

    private final boolean daemon;

    /**
     * Handler that gets called when a thread spawned out of here gets an uncaught exception.
     */
    protected final UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread t, final Throwable e) {

            // Uncaught exceptions due to Interruption is standard usage
            if (!ExceptionUtils.containsException(e, InterruptedException.class)) {

                // Message reads "Uncaught <root cause> in <class>", dropping the " in" part when
                // codeReference is null.
                incidentTracker.track(N6ThreadFactory.class, "Uncaught " + IncidentUtil.getRootCauseName(e)
                                + ((codeReference == null) ? "" : " in " + IncidentUtil.getSimpleNameWithOuterClass(codeReference)),
                        new DetailsString(name, "pool"), null, e, true
                );
            }
        }
    };


    /**
     * @param codeReference Class that uses this, typically from whoever controlled the creation of the threadpool for example.
     * @param name          All thread names will begin with this.
     * @param numberInName  True if the factory should number the name of the threads for an easy way of identification should
     *                      the need arise.
     */
    public N6ThreadFactory(Class<?> codeReference,
                           String name, IncidentTracker incidentTracker, boolean daemon, boolean numberInName) {
        this.incidentTracker = incidentTracker;
        this.daemon = daemon;
        this.codeReference = codeReference;
        this.name = name;
        this.numberInName = numberInName;
    }

    public Class<?> getCodeReference() {
        return codeReference;
    }

    @Override
    public Thread newThread(Runnable r) {
        final AtomicInteger threadCount = poolNumberMap.computeIfAbsent(name, n -> new AtomicInteger(0));

        // The counter advances for every thread even when numbering is off; only the name differs.
        final int number = threadCount.getAndIncrement();

        final String fullName = getThreadName(number);

        final N6Thread thread = createThread(r, fullName);

        // Daemon status is always set from the configuration rather than inherited from the
        // thread calling newThread.
        thread.setDaemon(daemon);

        return thread;
    }

    protected String getThreadName(int number) {
        // With numbering off, every thread from this factory gets the same plain name.
        return numberInName ? name + "-" + number : name;
    }

    /**
     * Subclasses override this to return their own thread type; newThread still applies naming and
     * daemon status.
     */
    protected N6Thread createThread(Runnable r, String fullName) {
        return new N6Thread(r, fullName, codeReference, uncaughtExceptionHandler);
    }

    public String getName() {
        return name;
    }

}
