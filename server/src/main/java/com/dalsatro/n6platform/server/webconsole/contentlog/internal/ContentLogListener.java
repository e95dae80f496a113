/*
 * Callback through which ContentLogImpl passes each accepted value and its timestamp.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

public interface ContentLogListener <T> {
    void onLogEvent(T t, long timeStamp);
}
