package com.dalsatro.n6platform.util.retry;

import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

/**
 * Retrier.
 *
 * @deprecated Use Retry instead.
 */
@Deprecated(since = "3.11", forRemoval = true)
public final class Retrier {

    /**
     * Holds static factories only.
     */
    private Retrier() {
    }

    /**
     * Create executor with retry policy
     *
     * @param retryPolicy retry policy
     * @return Executor instance
     */
    public static Exec withPolicy(RetryPolicy retryPolicy) {
        // Exec keeps the policy itself and reads retryConfig() on every call, so later changes to
        // the policy affect executors that already exist.
        return new Exec(retryPolicy);
    }

    /**
     * Create executor with retry policy
     *
     * @param retryPolicy retry policy
     * @return Executor instance
     * @deprecated Use the name <i>withPolicy</i> instead.
     */
    @Deprecated(forRemoval = true, since = "3.4")
    public static Exec policy(RetryPolicy retryPolicy) {
        return new Exec(retryPolicy);
    }

    /**
     * Executor.
     *
     * <p> The task is evaluated(executed) until:
     *
     * <ul>
     * <li> Success result
     * <li> Exception not accepted by the retry condition (see {@link RetryPolicy#withRetryCondition(java.util.function.Predicate)})
     * <li> Exceeded number of retry attempts (see {@link RetryPolicy#withFixedDelay(int, int)})
     * <li> Thread is interrupted
     * </ul>
     *
     * <p> Until one of these happens the task is executed repeatedly.
     */
    public static class Exec {
        private final RetryPolicy retryPolicy;

        Exec(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        /**
         * Executes runnable.
         *
         * @param name     name of operation
         * @param runnable runnable
         */
        public void exec(String name, CheckedRunnable runnable) {
            // Delegates to execR. Both names share the same behaviour.
            execR(name, runnable);
        }


        /**
         * Executes callable.
         *
         * @param name     name of operation
         * @param callable callable
         * @param <T>      result type of the callable
         * @return the computed result or throws exception
         */
        public <T> T exec(String name, CheckedComputable<T> callable) {
            return execC(name, callable);
        }

        /**
         * Executes runnable.
         *
         * @param name     name of operation
         * @param runnable runnable
         */
        public void execR(String name, CheckedRunnable runnable) {
            // A new Retry is built for each call, so the attempt counter starts at 1 for every
            // execution and no state carries over between calls.
            Retry.of(name, retryPolicy.retryConfig()).executeRunnable(runnable);
        }

        /**
         * Executes callable.
         *
         * @param name     name of operation
         * @param callable callable
         * @param <T>      result type of the callable
         * @return the computed result or throws exception
         */
        public <T> T execC(String name, CheckedComputable<T> callable) {
            // Exceptions that are not retried come out unwrapped, including checked ones.
            return Retry.of(name, retryPolicy.retryConfig()).executeComputable(callable);
        }
    }

}
