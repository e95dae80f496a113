package com.dalsatro.n6platform.util.retry;

import com.dalsatro.n6platform.util.basic.Callers;
import com.dalsatro.n6platform.util.basic.Predicates;
import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.function.Consumer;

/**
 * Retry
 *
 * <p>
 * <b>examples:</b>
 *
 * <pre>
 * 1. Retry forever until success:
 *    Retry.untilDone(name).executeRunnable(runnable)
 *
 * 2. Get latest value from computable
 *    Retry.of(name, RetryConfig.ofFixedDelay(100, 5).returnCauseOnException(true)).executeComputable(computable)
 *
 * 3. Retry once with the caller's class name as id
 *    Retry.once(computable)
 *
 * 4. Retry once with named logger
 *    Retry.once(name).executeComputable(computable)
 *
 * 5. Retry calling user service with fixed waiting time  between calls.
 *    Retry.ofDefaults(name).executeRunnable(runnable)
 *
 * 6. Retry with an exponential delay and full jitter
 *    Retry.of(name, RetryConfig.ofExponentialBackOff(1200, 2000, 8).useFullJitter()).executeRunnable(runnable)
 *
 * 7. Retry with an exponential delay and full jitter,  retry on IOException and return cause
 *    Retry.of(name, RetryConfig.ofExponentialBackOff(1200, 2000, 8)
 *              .useFullJitter()
 *              .retryOnException(ex -> ex instanceof IOException)
 *              .returnCauseOnException(true)).executeRunnable(runnable)
 * </pre>
 */
public interface Retry {
    /**
     * Manages and  executes {@link CheckedRunnable}.
     *
     * @param runnable runnable
     */
    void executeRunnable(CheckedRunnable runnable);

    /**
     * Manages {@link CheckedComputable} and executes it.
     *
     * @param computable computable
     * @param <T>        computable result type
     * @return result or throws an exception
     */
    <T> T executeComputable(CheckedComputable<T> computable);


    /**
     * Creates Retry with default params, retries's start after one second one and more retries up to three times.
     *
     * @param id retry id
     * @return Retry
     */
    static Retry ofDefaults(String id) {
        // A fixed 1000 ms delay with at most 3 retries, so at most 4 attempts. No retry condition
        // is set here.
        return new RetryImpl(id, RetryConfig.defaults());
    }

    /**
     * Retries only once after 100 ms.
     *
     * @param id retry id
     * @return Retry
     */
    static Retry once(String id) {
        // A fixed 100 ms delay with one retry, so at most two attempts.
        return new RetryImpl(id, RetryConfig.ofFixedDelay(100, 1));
    }

    /**
     * Retries only once after 100 ms.
     *
     * @param id            retry id
     * @param retryCallback retry callback
     * @return Retry
     */
    static Retry once(String id, Consumer<Exception> retryCallback) {
        return new RetryImpl(id, RetryConfig.ofFixedDelay(100, 1).retryOnException(Predicates.alwaysTrue()).retryOnExceptionPreAction(retryCallback));
    }

    /**
     * Retries only once, the retry id is the caller.
     *
     * @return Retry
     */
    static Retry once() {
        // The id comes from Callers.caller() instead of a name given by the caller.
        return new RetryImpl(Callers.caller(), retryOnceConfig());
    }

    /**
     * Retries once.
     *
     * @param runnable runnable
     */
    static void once(CheckedRunnable runnable) {
        new RetryImpl(Callers.caller(), retryOnceConfig()).executeRunnable(runnable);
    }

    /**
     * Retries once.
     *
     * @param computable computable
     * @param <T>        computable result type
     */
    static <T> T once(CheckedComputable<T> computable) {
        return new RetryImpl(Callers.caller(), retryOnceConfig()).executeComputable(computable);
    }

    /**
     * Retries once.
     *
     * @param id          id retry id
     * @param runnable    runnable
     * @param retryAction retry callback
     */
    static void once(String id, CheckedRunnable runnable, Consumer<Exception> retryAction) {
        new RetryImpl(id, retryOnceConfig().retryOnExceptionPreAction(retryAction)).executeRunnable(runnable);
    }

    /**
     * Retries once.
     *
     * @param id          id retry id
     * @param computable  computable
     * @param retryAction retry callback
     * @param <T>         computable result type
     */
    static <T> T once(String id, CheckedComputable<T> computable, Consumer<Exception> retryAction) {
        return new RetryImpl(id, retryOnceConfig().retryOnExceptionPreAction(retryAction)).executeComputable(computable);
    }

    /**
     * Any exception is retried once after 10 ms, unless its chain holds an InterruptedException.
     * returnCauseOnException makes a second failure rethrow the original exception instead of
     * MaxRetriesExceedException.
     */
    private static RetryConfig retryOnceConfig() {
        return RetryConfig.ofFixedDelay(10, 1)
                .returnCauseOnException(true)
                .retryOnException(Predicates.alwaysTrue());
    }


    static Retry once(String id, int waitTime) {
        return new RetryImpl(id, RetryConfig.ofFixedDelay(waitTime, 1)
                .returnCauseOnException(true)
                .retryOnException(Predicates.alwaysTrue()));
    }

    /**
     * Retries once, the retry id is the caller.
     *
     * @return Retry
     */
    static Retry once(int waitTime) {
        return new RetryImpl(Callers.caller(), RetryConfig.ofFixedDelay(waitTime, 1)
                .returnCauseOnException(true)
                .retryOnException(Predicates.alwaysTrue()));
    }

    /**
     * Creates Retry with exponential back off interval
     *
     * @param id retry id
     * @return Retry instance
     */
    static Retry untilDone(String id) {
        // maxRetries -1 removes the limit. Delays go 1000, 2000, 4000, 8000, 16000 ms, then stay
        // at 30000 ms. It ends on success, on an exception caused by an interrupt, or when the
        // thread is interrupted between attempts, in which case it returns null.
        return new RetryImpl(id, RetryConfig.ofExponentialBackOff(1000, 30_000, -1).retryOnException(Predicates.alwaysTrue()));
    }

    /**
     * Creates Retry with exponential back off interval
     *
     * @param id       retry id
     * @param minDelay min delay
     * @param maxDelay max delay(in milliseconds)
     * @return Retry instance
     */
    static Retry untilDone(String id, int minDelay, int maxDelay) {
        // Validation requires maxDelay > 0 and minDelay <= maxDelay. With minDelay 0 every
        // computed delay is 0, so there is no wait between attempts.
        return new RetryImpl(id, RetryConfig.ofExponentialBackOff(minDelay, maxDelay, -1).retryOnException(Predicates.alwaysTrue()));
    }

    /**
     * Creates Retry with custom policy.
     *
     * @param id          retry id
     * @param retryConfig retry policy instance
     * @return Retry instance
     */
    static Retry of(String id, RetryConfig retryConfig) {
        // RetryImpl checks the config in its constructor, so a bad config is caught here, before
        // any attempt runs.
        return new RetryImpl(id, retryConfig);
    }


}
