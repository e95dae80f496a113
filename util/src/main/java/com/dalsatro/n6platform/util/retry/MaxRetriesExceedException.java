package com.dalsatro.n6platform.util.retry;

/**
 * Exception indicates retry limit exceed
 */
public class MaxRetriesExceedException extends RuntimeException {
    /**
     * Either the last retriable result, which can be null, or the last exception that was retried.
     */
    private final Object result;

    /**
     * Constructs a  {@code MaxRetriesExceedException} with the detail message and
     * the {@code result}.
     *
     * @param message the detail error message.
     * @param result  the last result that was still considered retriable.
     */
    public MaxRetriesExceedException(String message, Object result) {
        super(message);
        this.result = result;
    }

    /**
     * Constructs a  {@code MaxRetriesExceedException} with the detail message and
     * the {@code result}.
     *
     * @param message the detail error message.
     * @param result  the last caught exception, also used as the cause.
     */
    public MaxRetriesExceedException(String message, Exception result) {
        // The exception is also the cause, so getCause() returns the same object as getResult().
        super(message, result);
        this.result = result;
    }

    /**
     * Returns result parameter.
     *
     * @return result param.
     */
    public Object getResult() {
        return result;
    }
}
