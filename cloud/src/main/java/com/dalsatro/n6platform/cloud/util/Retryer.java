/*
 * Calls a supplier repeatedly until it returns, notifying an optional RetryerAction of each
 * failure and sleeping between attempts. The sleep interval is multiplied after every sleep. When
 * attempts run out or the thread is interrupted, the last exception is thrown as a RetryException.
 */
package com.dalsatro.n6platform.cloud.util;

import java.util.function.Supplier;

public final class Retryer {

    private static final int DEFAULT_MAX_RETRY = 5;
    private static final int DEFAULT_RETRY_INTERVAL_SEC = 10;
    private static final int DEFAULT_RETRY_INTERVAL_MULTIPLIER = 1;

    private Retryer() {
    }

    public static <T> T doWithRetry(final Supplier<T> supplier, final RetryerAction retryerAction, final int maxRetry,
                                    final int retryIntervalSec, final int retryIntervalMultiplier) {
        Exception lastException = null;
        int attempt = 1;
        int secondsToSleep = retryIntervalSec;
        // After each failure the loop sleeps before checking the count, including after the final
        // attempt. With the defaults (5 attempts, 10 s, multiplier 1) that means five calls and 50
        // s of sleep, and a multiplier of 2 gives 10, 20, 40 s. A maxRetry of 1 or less allows a
        // single call.
        while (true) {
            try {
                return supplier.get();
            } catch (Exception e) {
                lastException = e;
                if (retryerAction != null) {
                    retryerAction.onException(e);
                }
            }
            try {
                Thread.sleep(secondsToSleep * 1000L);
                secondsToSleep = secondsToSleep * retryIntervalMultiplier;
            } catch (InterruptedException e1) {
                // Restores the interrupt flag and stops retrying at once, throwing the failure
                // just caught.
                Thread.currentThread().interrupt();
                break;
            }
            if (++attempt > maxRetry) {
                break;
            }
        }
        // A RetryException thrown by the supplier is rethrown as is instead of being wrapped a
        // second time.
        throw lastException instanceof RetryException ? (RetryException) lastException : new RetryException(lastException);
    }

    public static <T> T doWithRetry(final Supplier<T> supplier) {
        return doWithRetry(supplier, null, DEFAULT_MAX_RETRY, DEFAULT_RETRY_INTERVAL_SEC, DEFAULT_RETRY_INTERVAL_MULTIPLIER);
    }

    public static <T> T doWithRetry(final Supplier<T> supplier, final RetryerAction retryerAction) {
        return doWithRetry(supplier, retryerAction, DEFAULT_MAX_RETRY, DEFAULT_RETRY_INTERVAL_SEC, DEFAULT_RETRY_INTERVAL_MULTIPLIER);
    }

}
