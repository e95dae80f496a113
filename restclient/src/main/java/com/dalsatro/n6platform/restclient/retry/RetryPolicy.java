package com.dalsatro.n6platform.restclient.retry;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

/**
 * Combines a condition deciding whether to retry with a strategy deciding how long to wait first.
 * Both are required.
 */
public class RetryPolicy {

    private final RetryCondition retryCondition;
    private final BackoffStrategy backoffStrategy;

    public RetryPolicy(RetryCondition retryCondition, BackoffStrategy backoffStrategy) {
        // Nulls are rejected here, so shouldRetry and delayBeforeNextRetry never delegate to a
        // null.
        this.retryCondition = AssertionUtils.notNull(retryCondition, "retryCondition");
        this.backoffStrategy = AssertionUtils.notNull(backoffStrategy, "backoffStrategy");
    }

    public BackoffStrategy getBackoffStrategy() {
        return backoffStrategy;
    }

    public RetryCondition getRetryCondition() {
        return retryCondition;
    }

    /**
     * The decision rests entirely on the condition. The backoff strategy plays no part in it.
     */
    public <REQUEST extends RetryableRequest> boolean shouldRetry(final REQUEST request, final Throwable t, final int retriesAttempted) {
        return retryCondition.shouldRetry(request, t, retriesAttempted);
    }

    /**
     * Callers should consult this only after shouldRetry returned true. The value is in
     * milliseconds.
     */
    public <REQUEST extends RetryableRequest> long delayBeforeNextRetry(final REQUEST request, final Throwable t, final int retriesAttempted) {
        return backoffStrategy.delayBeforeNextRetry(request, t, retriesAttempted);
    }

    /**
     * Policy to determine if request should be retried based on exception/status code.
     * Caller can chain conditions with AndRetryCondition and OrRetryCondition.
     */
    public interface RetryCondition {

        /**
         * Condition that never retries.
         */
        RetryCondition NO_RETRY_COND = new RetryCondition() {
            @Override
            public <REQUEST extends RetryableRequest> boolean shouldRetry(final REQUEST request,
                                                                         final Throwable t,
                                                                         final int retriesAttempted) {
                // Always false, whatever the request, error or attempt count.
                return false;
            }
        };

        /**
         * Returns whether a request should be retried according to this policy.
         *
         * @param request          The request being executed.
         * @param t                The error.
         * @param retriesAttempted The number of times the current request has been attempted.
         * @return Whether the request should be retried.
         */
        <REQUEST extends RetryableRequest> boolean shouldRetry(final REQUEST request,
                                                               final Throwable t,
                                                               final int retriesAttempted);

    }

    /**
     * Decides how long to wait, in milliseconds, before the next attempt of a request the
     * RetryCondition allowed.
     */
    public interface BackoffStrategy {

        /**
         * No delay backoff strategy
         */
        BackoffStrategy NO_DELAY = new BackoffStrategy() {
            @Override
            public <REQUEST extends RetryableRequest> long delayBeforeNextRetry(final REQUEST request,
                                                                                final Throwable t,
                                                                                final int retriesAttempted) {
                // Zero delay means the retry follows immediately.
                return 0L;
            }
        };

        /**
         * Returns the delay in milliseconds before the next retry.
         *
         * @param originalRequest  The request being executed.
         * @param t                The error.
         * @param retriesAttempted The number of times the current request has been attempted.
         * @return The delay in milliseconds before the next retry.
         */
        <REQUEST extends RetryableRequest> long delayBeforeNextRetry(final REQUEST originalRequest,
                                                                     final Throwable t,
                                                                     final int retriesAttempted);

    }
}
