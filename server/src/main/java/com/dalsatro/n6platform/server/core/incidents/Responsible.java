package com.dalsatro.n6platform.server.core.incidents;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Per-thread stack of responsible classes; handOver pushes and takeBack pops the same end.
 */
public final class Responsible {

    private Responsible() {
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static final Map<Thread, Deque<Class<?>>> responsibleStack = new ConcurrentHashMap<>();

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Sets {@code clazz} as thread's responsible
     *
     * @param clazz class to be registered
     *
     */
    public static void handOver(Class<?> clazz) {
        // The deque is created on first use per thread, so handOver never fails for a new thread.
        responsibleStack.computeIfAbsent(Thread.currentThread(), t -> new ConcurrentLinkedDeque<>()).add(clazz);

    }

    /**
     * Releases responsible for the current thread
     */
    public static void takeBack() {
        // Without a handOver on this same thread there is no deque, and nothing is taken back.
        Deque<Class<?>> classes = responsibleStack.get(Thread.currentThread());
        if (classes == null) {
            return;
        }
        classes.pollLast();
        if (classes.isEmpty()) {
            responsibleStack.remove(Thread.currentThread(), classes);
        }
    }

    /**
     * Returns a class last set as responsible for the current thread
     *
     * @return last set class
     */
    public static Class<?> peekLast() {
        return peekLast(Thread.currentThread());
    }

    /**
     * Returns a class last set as responsible for the {@code thread}
     */
    public static Class<?> peekLast(Thread thread) {
        Deque<Class<?>> classes = responsibleStack.get(thread);
        // Null both for a thread never handed over and for one whose stack is empty.
        return classes == null ? null : classes.peekLast();
    }
}
