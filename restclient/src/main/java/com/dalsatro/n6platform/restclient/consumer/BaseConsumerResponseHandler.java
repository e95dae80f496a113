/*
 * Callback interface for named string and long values; both callbacks default to doing nothing.
 */
package com.dalsatro.n6platform.restclient.consumer;

public interface BaseConsumerResponseHandler {

    default void onStringValue(String field, String value) {
    }

    default void onLongValue(String field, long value) {
    }
}
