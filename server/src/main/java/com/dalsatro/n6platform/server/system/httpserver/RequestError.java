/*
 * Anything that can report an error code as a string.
 */
package com.dalsatro.n6platform.server.system.httpserver;

public interface RequestError {
    String getCode();
}
