/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package com.dalsatro.n6platform.restclient;

public interface RetryableRequest {
}
