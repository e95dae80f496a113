package com.dalsatro.n6platform.util.basic;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongPredicate;

public final class Waiter {

    /**
     * Periodically checks for a condition. The check will be done with the 'interval' period 
     * until the condition is satisfied or 'maxDuration' has elapsed.
     *
     * @deprecated use {@linkplain #waitTimeout(LongPredicate, Duration, Duration)}
     */
    @Deprecated
    public static void waitTill(LongPredicate booleanPredicate, Duration interval, Duration maxDuration) throws TimeoutException {
        waitTimeout(booleanPredicate, interval, maxDuration);
    }

    /**
     * Periodically checks for a condition. The check will be done with the 'interval' period
     * until the condition is satisfied or 'maxDuration' has elapsed.
     */
    public static void waitTimeout(LongPredicate booleanPredicate, Duration interval, Duration maxDuration) throws TimeoutException {
        // Elapsed time is counted from epoch seconds, so the predicate gets whole seconds,
        // starting at 0 on the first test.
        final long start = Instant.now().getEpochSecond();

        final Instant timeLimit = Instant.now().plus(maxDuration);

        long secondsWaited = 0;

        while (!booleanPredicate.test(secondsWaited)) {
            // The limit is checked only between polls, so the call can return up to one interval
            // after maxDuration.
            if (Instant.now().isAfter(timeLimit)) {
                throw new TimeoutException("Condition not satisfied within the " + maxDuration + " time.");
            }
            // parkNanos does not throw on interrupt; it just returns early and the loop polls
            // again.
            LockSupport.parkNanos(interval.toNanos());
            secondsWaited = Instant.now().getEpochSecond() - start;
        }
    }

    public static void sleep(Duration duration) {
        parkThread(duration);
    }

    /**
     * Same polling as waitTimeout, but it returns quietly on timeout instead of throwing.
     */
    public static void wait(LongPredicate booleanPredicate, Duration interval, Duration maxDuration) {
        final long start = Instant.now().getEpochSecond();

        final Instant timeLimit = Instant.now().plus(maxDuration);

        long secondsWaited = 0;

        // The caller has to test the predicate again to know whether the wait ended by success or
        // by timeout.
        while (!booleanPredicate.test(secondsWaited)) {
            if (Instant.now().isAfter(timeLimit)) {
                break;
            }
            parkThread(interval);
            secondsWaited = Instant.now().getEpochSecond() - start;
        }
    }

    /**
     * Sleeps for initial first, without testing the predicate.
     */
    public static void wait(LongPredicate booleanPredicate, Duration initial, Duration interval, Duration maxDuration) {
        parkThread(initial);
        wait(booleanPredicate, interval, maxDuration);
    }

    public static void parkThread(Duration duration) {
        parkThread(duration.toMillis());
    }

    public static void parkThread(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException i) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread interrupted", i);
        }
    }
}
