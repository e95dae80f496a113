package com.dalsatro.n6platform.util.retry;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * RetryPolicy.
 *
 * @deprecated This API has been deprecated and will be eventually forRemoved. Please use the {@link RetryConfig} replacement.
 */
@Deprecated(since = "3.11", forRemoval = true)
public class RetryPolicy {

    /**
     * Starts from the defaults: 1000 ms and 3 retries. Every with-method changes this same config
     * in place.
     */
    private RetryConfig retryConfig = RetryConfig.defaults();

    /**
     * The fixed {@code delay} between attempts
     *
     * @param delay      delay in millis after each retry
     * @param maxRetries max retry attempts
     * @return RetryPolicy
     */
    public RetryPolicy withFixedDelay(int delay, int maxRetries) {
        retryConfig.fixedDelay(delay, maxRetries);
        return this;
    }

    /**
     * The exponantial back off delay between attempts.
     *
     * @param minDelay   min delay in milliseconds
     * @param maxDelay   max delay in milliseconds
     * @param maxRetries max retry attempts
     * @return RetryPolicy
     */
    public RetryPolicy withExponentialDelay(int minDelay, int maxDelay, int maxRetries) {
        // The order of calls matters. A later withFixedDelay keeps the exponential flag and
        // minDelay set here.
        retryConfig.exponentialBackOff(minDelay, maxDelay, maxRetries);
        return this;
    }

    /**
     * Indicates if exception is considered as retriable
     *
     * @param retryCondition indicates is exception has to be a cause of retry
     * @return RetryPolicy
     */
    public RetryPolicy withRetryCondition(Predicate<Exception> retryCondition) {
        retryConfig.retryOnException(retryCondition);
        return this;
    }

    /**
     * Pre action on retry.
     *
     * @param retryPreAction error to be consumed on retry
     * @return RetryPolicy
     */
    public RetryPolicy retryPreAction(Consumer<Exception/*will be not null*/> retryPreAction) {
        retryConfig.retryOnExceptionPreAction(retryPreAction);
        return this;
    }


    /**
     * Returns the live config, so Exec picks up changes made after it was created.
     */
    RetryConfig retryConfig() {
        return retryConfig;
    }
}
