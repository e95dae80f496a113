package com.dalsatro.n6platform.server.system.threads.internal.thread;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class N6Thread extends Thread {

    /**
     * Class that created this thread to give a 'location' to the thread that created it without having to obtain the
     * entire stack trace.
     */
    private final Class<?> codeReference;

    private final AtomicReference<Thread> interrupter;

    /**
     * Written once in start() by the starting thread and volatile so other threads read it; zero
     * until start() is called.
     */
    private volatile long parentId;

    private Map<String, Object> info;


    public N6Thread(Runnable r, String name, Class<?> codeReference,
                    UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(r, name);

        this.interrupter = new AtomicReference<>();
        this.codeReference = codeReference;

        this.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Records the id of the {@link Thread} that starts this thread as its parent id.
     */
    @Override
    public synchronized void start() {
        this.parentId = Thread.currentThread().getId();

        super.start();
    }

    public Class<?> getCodeReference() {
        return codeReference;
    }

    public long getParentId() {
        return parentId;
    }

    public Thread getInterrupter() {
        return interrupter.get();
    }

    @Override
    public void interrupt() {
        // Records the interrupting thread before delivering the interrupt, so the interrupted
        // thread can query getInterrupter.
        interrupter.set(Thread.currentThread());

        super.interrupt();
    }

    /**
     * The recorded interrupter stays until cleared here; a later interrupt overwrites it.
     */
    public void clearInterrupter() {
        interrupter.set(null);
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }
}
