package com.dalsatro.n6platform.util.retry;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * RetryConfig.
 */
public final class RetryConfig {

    /**
     * Read only when exponentialDelay is set. The fixed-delay path leaves it at 0.
     */
    private int minDelay;
    /**
     * Also holds the fixed delay. It must end up > 0 or RetryImpl rejects the config.
     */
    private int maxDelay = 0;

    /**
     * -1 means no limit. 0 means the first retriable outcome already exceeds the limit, so only
     * one attempt runs.
     */
    private int maxRetries;
    private boolean equalJitter;
    private boolean fullJitter;
    private boolean exponentialDelay;
    private boolean ignoreErrorOnRetriesExhaust;

    private Predicate<Exception> retryOnExceptionPredicate;
    private Consumer<Exception> retryOnExceptionPreAction;
    private Predicate retryOnResultPredicate;
    private Consumer retryOnResultPreAction;
    private boolean returnCauseOnException;

    /**
     * Instances come only from the static factories, which always set the delay and the retry
     * count.
     */
    private RetryConfig() {
    }

    /**
     * Return new retry policy instance with reasonable defaults.
     *
     * @return retry policy instance
     */
    public static RetryConfig defaults() {
        return ofFixedDelay(1000, 3);
    }

    /**
     * Create retry policy with fixed delay
     *
     * @param delay      delay to wait between attempts
     * @param maxRetries max retry attempts
     * @return new instance
     */
    public static RetryConfig ofFixedDelay(int delay, int maxRetries) {
        return new RetryConfig().fixedDelay(delay, maxRetries);
    }

    /**
     * Create retry policy with exponential delay
     *
     * @param minDelay   min delay to wait between attempts
     * @param maxDelay   max delay to wait between attempts
     * @param maxRetries max retry attempts
     * @return new instance
     */
    public static RetryConfig ofExponentialBackOff(int minDelay, int maxDelay, int maxRetries) {
        return new RetryConfig().exponentialBackOff(minDelay, maxDelay, maxRetries);
    }

    /**
     * The fixed {@code delay} between attempts
     *
     * @param delay      delay in millis after each retry
     * @param maxRetries max retry attempts
     * @return RetryPolicy
     */
    RetryConfig fixedDelay(int delay, int maxRetries) {
        // The fixed delay is stored in maxDelay. This does not clear exponentialDelay or minDelay,
        // so calling it after exponentialBackOff on the same instance leaves the config
        // exponential.
        this.maxDelay = delay;
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * The exponential back off delay between attempts.
     *
     * @param minDelay   min delay in milliseconds after each retry
     * @param maxDelay   max delay in milliseconds after each retry
     * @param maxRetries max retry attempts
     * @return RetryPolicy
     */
    RetryConfig exponentialBackOff(int minDelay, int maxDelay, int maxRetries) {
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.maxRetries = maxRetries;
        this.exponentialDelay = true;
        return this;
    }

    /**
     * The random delay between attempts is taken from interval [0, delay).
     * Result random delay is calculated by exponential backoff.
     *
     * @param minDelay   min delay in milliseconds for retry
     * @param maxDelay   max delay in milliseconds for retry
     * @param maxRetries max retry attempts
     * @return RetryPolicy
     */
    public static RetryConfig ofRandomDelay(int minDelay, int maxDelay, int maxRetries) {
        // Each delay is random in [0, computed), but RetryImpl raises it to at least minDelay. For
        // example, min 100 and max 1000 give delays from 100 up to just under the cap.
        return new RetryConfig().exponentialBackOff(minDelay, maxDelay, maxRetries).useFullJitter();
    }

    /**
     * Use equal jitter for later delays
     *
     * @return RetryConfig
     */
    public RetryConfig useEqualJitter() {
        // Checked before full jitter, so it wins when both are set. A delay of 1000 becomes 500 to
        // 1000.
        this.equalJitter = true;
        return this;
    }

    /**
     * Use full jitter for later delays
     *
     * @return RetryConfig
     */
    public RetryConfig useFullJitter() {
        // With a fixed delay no minimum applies, so a delay of 0 is possible, and then there is no
        // wait.
        this.fullJitter = true;
        return this;
    }

    /**
     * Indicates if exception is considered as retriable
     *
     * @param retryCondition indicates is exception has to be a cause of retry
     * @return RetryPolicy
     */
    public RetryConfig retryOnException(Predicate<Exception> retryCondition) {
        // null means no exception is retried. Exceptions whose chain holds an InterruptedException
        // are never retried, whatever this returns.
        this.retryOnExceptionPredicate = retryCondition;
        return this;
    }

    /**
     * Indicates if computable result is considered as retriable
     *
     * @param resultRetryCondition indicates if result has to be a cause of retry
     * @return RetryPolicy
     */
    public <T> RetryConfig retryOnResult(Predicate<T> resultRetryCondition) {
        // Stored raw, so T is not checked. The predicate can receive null, for example from a
        // runnable.
        this.retryOnResultPredicate = resultRetryCondition;
        return this;
    }

    /**
     * Pre action on exception retry
     *
     * @param retryPreAction error to be consumed on exception retry
     * @return RetryPolicy
     */
    public RetryConfig retryOnExceptionPreAction(Consumer<Exception/*will be not null*/> retryPreAction) {
        // Runs after the wait, just before the next attempt, and never on the final failure.
        this.retryOnExceptionPreAction = retryPreAction;
        return this;
    }

    /**
     * The execution will not halt if retry attemps are exausted.
     *
     * @return RetryPolicy
     */
    public RetryConfig ignoreErrorOnRetriesExhaust() {
        // Exhausted retries then make execution return null instead of throwing.
        this.ignoreErrorOnRetriesExhaust = true;
        return this;
    }

    /**
     * Returns cause wrapper in {@link MaxRetriesExceedException} on not recoverable error.
     *
     * @param returnCause returns cause
     * @return RetryPolicy
     */
    public RetryConfig returnCauseOnException(boolean returnCause) {
        // Only the exhaustion error is affected. Exceptions that are not retried are always
        // rethrown as they are.
        this.returnCauseOnException = returnCause;
        return this;
    }

    /**
     * Whether the cause is thrown instead of {@link MaxRetriesExceedException}.
     *
     * @return returns cause
     */
    public boolean isReturnCauseOnException() {
        return returnCauseOnException;
    }

    /**
     * Pre action on result retry
     *
     * @param resultRetryPreAction consumer to be consumed on result retry
     * @return RetryPolicy
     */
    public <T> RetryConfig retryOnResultPreAction(Consumer<T> resultRetryPreAction) {
        this.retryOnResultPreAction = resultRetryPreAction;
        return this;
    }

    /**
     * @param <T> result
     * @return Result predicate
     */
    public <T> Predicate<T> getRetryOnResultPredicate() {
        return retryOnResultPredicate;
    }

    /**
     * @param <T> result.
     * @return pre action on result retry
     */
    public <T> Consumer<T> getRetryOnResultPreAction() {
        return retryOnResultPreAction;
    }

    /**
     * @return Get min delay
     */
    public int getMinDelay() {
        return minDelay;
    }

    /**
     * Get max delay
     *
     * @return max delay
     */
    public int getMaxDelay() {
        return maxDelay;
    }

    /**
     * Get max retries
     *
     * @return max retries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Exponential delay
     *
     * @return exponential delay
     */
    public boolean isExponentialDelay() {
        return exponentialDelay;
    }

    /**
     * Exception retry condition.
     *
     * @return exception retry condition
     */
    public Predicate<Exception> getRetryOnExceptionPredicate() {
        return retryOnExceptionPredicate;
    }

    /**
     * Pre action on exception retry.
     *
     * @return custom pre action on retry
     */
    public Consumer<Exception> getRetryOnExceptionPreAction() {
        return retryOnExceptionPreAction;
    }

    /**
     * Is enabled equal jitter
     *
     * @return retries will be delayed with equal jitter
     */
    public boolean isUseEqualJitter() {
        return equalJitter;
    }

    /**
     * Is enabled full jitter
     *
     * @return retries will be delayed with full jitter
     */
    public boolean isUseFullJitter() {
        return fullJitter;
    }

    /**
     * Ignore when retry exused and throw exception or not
     *
     * @return true to ignore retries exhaust exception and false otherwise
     */
    public boolean isIgnoreErrorOnRetriesExhaust() {
        return ignoreErrorOnRetriesExhaust;
    }
}
