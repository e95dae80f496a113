/*
 * Runs a computation under a RetryConfig and repeats it while the result or the thrown exception
 * matches the configured predicate. executeComputable loops, and after each attempt calls retry().
 * retry() enforces the retry cap, waits the delay from waitTime and runs the pre-action. Hitting
 * the cap throws MaxRetriesExceedException from inside retry(), and the loop catches it. Depending
 * on config, the loop then returns null, rethrows the exception or throws its cause. Runnables
 * take the same path as a computable returning null.
 */
package com.dalsatro.n6platform.util.retry;

import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Threads;
import com.dalsatro.n6platform.util.basic.Waiter;
import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetryImpl implements Retry {

    private final Logger log;

    private final String id;
    private final RetryConfig retryConfig;

    // only used for delay jitter, no cryptographically strong random needed here
    private final Random random = new Random();

    RetryImpl(String id, RetryConfig retryConfig) {
        this.id = id;
        // The logger is named after the class that constructed this instance, found from the stack
        // at construction time.
        this.log = LoggerFactory.getLogger(callerClassName());
        // Invalid delay settings fail here, at construction, rather than at the first retry.
        this.retryConfig = validatePolicy(retryConfig);
    }

    @Override
    public void executeRunnable(CheckedRunnable runnable) {
        executeComputable(() -> {
            runnable.run();
            return null;
        });
    }

    @Override
    public <T> T executeComputable(CheckedComputable<T> computable) {
        // Counts the retry about to be made, starting at 1. With maxRetries 3 the computable runs
        // at most 4 times, and the fourth failure makes retry(4) throw.
        int retryCnt = 1;
        do {
            try {
                T r = computable.compute();
                // A null result predicate means results are never retried, so the first
                // non-throwing result is returned.
                final boolean retry = retry(retryCnt, r, retryConfig.getRetryOnResultPredicate(), retryConfig.getRetryOnResultPreAction(), "Condition not meet");
                if (!retry) {
                    return r;
                }
                retryCnt++;
            }
            catch (MaxRetriesExceedException e) {
                if (retryConfig.isIgnoreErrorOnRetriesExhaust()) {
                    return null;
                }
                throwException(e);

            }
            catch (Exception t) {
                Exception lastError = t;//ex from supplier
                try {
                    // An exception is retried only if exceptionPredicate accepts it. Otherwise the
                    // original exception, not a wrapper, goes to Guards.sneakyThrow.
                    final boolean retry = retry(retryCnt, lastError, exceptionPredicate(), retryConfig.getRetryOnExceptionPreAction(), ExceptionUtils.getMessage(t));
                    if (retry) {
                        retryCnt++;
                    }
                    else {
                        return Guards.sneakyThrow(lastError);
                    }
                }
                catch (MaxRetriesExceedException e) {
                    if (retryConfig.isIgnoreErrorOnRetriesExhaust()) {
                        return null;
                    }
                    throwException(e);
                }
            }

            // Reached only after a retry was decided. An interrupted thread ends the loop and the
            // method returns null.
            if (Threads.notInterrupted()) {
                continue;
            }
            break;
        } while (true);
        return null;
    }

    private void throwException(MaxRetriesExceedException e) {
        // With returnCauseOnException the wrapped exception's cause is thrown instead of the
        // wrapper.
        if (retryConfig.isReturnCauseOnException()) {
            Guards.sneakyThrow(e.getCause());
        }
        else {
            throw e;
        }
    }

    private Predicate<Exception> exceptionPredicate() {
        final Predicate<Exception> exceptionRetryCondition = retryConfig.getRetryOnExceptionPredicate();
        // Without a configured predicate no exception is retried. Exceptions involving
        // interruption are never retried, so an interrupt stops the retrying.
        return exceptionRetryCondition == null ? p -> false :
                exceptionRetryCondition.and(t -> !ExceptionUtils.hasInterruptedException(t));
    }

    private <T> boolean retry(int retryCnt, T result, Predicate<T> retryCondition, Consumer<T> retryPreAction, String reason) {
        boolean retry = retryCondition != null && retryCondition.test(result);

        if (retry) {
            int maxRetries = retryConfig.getMaxRetries();

            // -1 means unlimited, as used by Retry.untilDone.
            if (maxRetries != -1 && retryCnt > maxRetries) {
                log.warn("Retry context: {}, state: 'Failed', reason: Exceed max retries {}",
                        id, maxRetries);
                if (result instanceof Exception) {
                    throw new MaxRetriesExceedException("Exceed max retries " + maxRetries, (Exception) result);
                }
                else {
                    throw new MaxRetriesExceedException("Exceed max retries " + maxRetries + " and " + reason, result);
                }
            }
            // Passing retryCnt - 1 makes the first retry use exponent 0. Example with min 1000 and
            // max 30000, no jitter: 1000, 2000, 4000, 8000, 16000, then 30000 from then on.
            final int waitTime = waitTime(retryCnt - 1);

            log.info("Retry context: {}, count: {}, after: {} ms, reason: {}", id, retryCnt, waitTime, reason);


            if (waitTime > 0) {
                Waiter.parkThread(waitTime);
            }

            // Runs after the wait, just before the next attempt, and receives the failing
            // exception or result.
            if (retryPreAction != null) {
                retryPreAction.accept(result);
            }
            return true;
        }
        return false;
    }

    private static RetryConfig validatePolicy(RetryConfig retryConfig) {
        Assert.notNull(retryConfig, "retryPolicy must not be null");
        Assert.state(retryConfig.getMaxDelay() > 0, "maxDelay must be positive number");
        Assert.state(retryConfig.getMinDelay() <= retryConfig.getMaxDelay(), "minDelay must be less than maxDelay");
        return retryConfig;
    }

    // ensures do not shift more than 32 bits, most unlikely you would need more retries than 30 even for very low maxDelays
    int waitTime(int retryCnt) {
        if (retryConfig.isExponentialDelay()) {
            // Capping the shift at 30 keeps (1L << n) * minDelay inside a long. The min with
            // maxDelay keeps it inside an int.
            retryCnt = Math.min(retryCnt, 30);
            int waitTime = (int) Math.min((1L << retryCnt) * retryConfig.getMinDelay(), retryConfig.getMaxDelay());
            // Jitter never drops the delay below minDelay.
            return Math.max(retryConfig.getMinDelay(), getDelay(waitTime));
        }
        // Fixed-delay configs store their delay in maxDelay.
        return getDelay(retryConfig.getMaxDelay());
    }


    private int getDelay(int delay) {
        if (retryConfig.isUseEqualJitter()) {
            // Equal jitter keeps half the delay and randomizes the rest: delay 1000 gives 500 to
            // 1000 inclusive. Full jitter gives 0 up to but excluding delay.
            int half = delay / 2;
            return half + random.nextInt(half + 1);
        }
        else if (retryConfig.isUseFullJitter()) {
            return delay > 0 ? random.nextInt(delay) : 0;
        }
        else {
            return delay;
        }

    }

    // expensive operation: walks the stack trace to find the first class outside the retry classes
    private static String callerClassName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        // start from 1 to skip current method from stack trace
        for (int i = 1; i < stElements.length; i++) {
            StackTraceElement ste = stElements[i];

            // indexOf != 0 means the name does not start with that prefix. RetryImpl starts with
            // Retry's full name, so it is skipped as well.
            if (ste.getClassName().indexOf(Retry.class.getName()) != 0 &&
                    ste.getClassName().indexOf(RetryConfig.class.getName()) != 0 &&
                    ste.getClassName().indexOf(Thread.class.getName()) != 0) {
                return ste.getClassName();
            }
        }
        // fall back
        return Retry.class.getName();
    }

}
