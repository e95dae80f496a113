/*
 * Gives access to a content log by name, typed by the caller.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

public interface ContentLogProvider {

    <T> ContentLogImpl<T> getContentLog(String name);
}
