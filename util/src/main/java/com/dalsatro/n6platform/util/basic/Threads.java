/*
 * Helpers for checking and reacting to the current thread's interrupt flag. notInterrupted only
 * reads the flag, checkInterrupted clears it and throws, and doWhileNotInterrupted repeats a
 * computation while a predicate holds.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.function.Predicate;

public class Threads {

    public static boolean notInterrupted() {
        return !Thread.currentThread().isInterrupted();
    }

    public static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag, so the status is carried only by the thrown
        // exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    public static <T> void doWhileNotInterrupted(Predicate<T> p, Computable<T> runnable) {
        T compute;
        // The computation always runs at least once; the loop stops when the predicate rejects the
        // result or the thread is interrupted.
        do {
            compute = runnable.compute();
        } while (p.test(compute) && notInterrupted());
    }

}
