/*
 * Unchecked wrapper for the last failure Retryer gives up on.
 */
package com.dalsatro.n6platform.cloud.util;

public class RetryException extends RuntimeException {

    public RetryException(final Exception e) {
        super(e);
    }
}
