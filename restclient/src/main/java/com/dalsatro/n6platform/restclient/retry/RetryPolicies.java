/*
 * Static factories for RetryPolicy instances, each pairing a retry condition with a backoff
 * strategy. The fixed-delay and exponential factories differ only in backoff. Both use
 * retryCondition with empty lists, so no additional status codes or exception types are passed.
 * That condition caps the number of retries and otherwise looks for a matching HTTP status or
 * exception.
 */
package com.dalsatro.n6platform.restclient.retry;

import com.dalsatro.n6platform.restclient.retry.backoffstrategy.ExponentialBackoffStrategy;
import com.dalsatro.n6platform.restclient.retry.backoffstrategy.FixedIntervalBackoff;
import com.dalsatro.n6platform.restclient.retry.condition.AndRetryCondition;
import com.dalsatro.n6platform.restclient.retry.condition.MaxNumberOfRetriesCondition;
import com.dalsatro.n6platform.restclient.retry.condition.OrRetryCondition;
import com.dalsatro.n6platform.restclient.retry.condition.RetryOnExceptionCondition;
import com.dalsatro.n6platform.restclient.retry.condition.RetryOnHttpStatusCondition;

import java.util.Collections;
import java.util.List;

public final class RetryPolicies {
    private RetryPolicies() {
    }

    /**
     * A single shared instance whose condition never retries and whose backoff returns zero, so
     * every caller of noRetryPolicy gets the same object.
     */
    private static final RetryPolicy NO_RETRY = new RetryPolicy(RetryPolicy.RetryCondition.NO_RETRY_COND, RetryPolicy.BackoffStrategy.NO_DELAY);

    /**
     * Provide no retry policy.
     *
     * @return No retry
     */
    public static RetryPolicy noRetryPolicy() {
        return NO_RETRY;
    }

    /**
     * Provide default retry policy. Default policy : max retries 1 with a fixed 10 seconds delay.
     *
     * @return default policy
     */
    public static RetryPolicy defaultPolicy() {
        // One retry, after a fixed delay of 10000 ms.
        return RetryPolicies.retryGivenTimesWithFixedDelayBackoff(1, 10000);
    }

    /**
     * Create retry policy.
     *
     * @param maxRetries    : Maximum number of retries
     * @param retryInterval : Retry interval in Milis
     * @return : RetryPolicy
     */
    public static RetryPolicy retryGivenTimesWithFixedDelayBackoff(final int maxRetries, final int retryInterval) {
        final RetryPolicy.BackoffStrategy fixedDelayBackoffStrategy = new FixedIntervalBackoff(retryInterval);
        return new RetryPolicy(retryCondition(maxRetries, Collections.emptyList(), Collections.emptyList()), fixedDelayBackoffStrategy);

    }

    /**
     * baseSleepTimeMs and maxSleepMs are passed to ExponentialBackoffStrategy; the retry condition
     * is built the same way as in the fixed-delay variant.
     */
    public static RetryPolicy retryGivenTimesWithExponentionalBackoff(final int maxRetries, final int baseSleepTimeMs, final int maxSleepMs) {
        final RetryPolicy.BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy(baseSleepTimeMs, maxSleepMs);
        return new RetryPolicy(retryCondition(maxRetries, Collections.emptyList(), Collections.emptyList()), backoffStrategy);
    }

    public static RetryPolicy.RetryCondition retryCondition(final int maxRetries,
                                                            final List<Integer> additionalErrorCodes,
                                                            final List<Class<? extends Throwable>> additionalRetryOnExceptions) {

        // A retry happens only while MaxNumberOfRetriesCondition allows it and at least one of the
        // status or exception conditions also accepts the failure.
        return AndRetryCondition.on(
                new MaxNumberOfRetriesCondition(maxRetries),

                OrRetryCondition.on(
                        new RetryOnHttpStatusCondition(additionalErrorCodes),
                        new RetryOnExceptionCondition(additionalRetryOnExceptions)));
    }}
