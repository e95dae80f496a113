/*
 * Callback that Retryer invokes with each exception a failed attempt throws, before it sleeps.
 */
package com.dalsatro.n6platform.cloud.util;

public interface RetryerAction {

    void onException(Exception exception);
}
