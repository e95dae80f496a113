/*
 * Looks up the content of type T for an id of type U.
 */
package com.dalsatro.n6platform.server.core.content;

public interface ContentForIdProvider<T,U> {
    T contentForId(U newUpdateId);
}
