/*
 * Contract for a typed sink that records content items, optionally with an error and level, and
 * reports whether it persists anything.
 */
package com.dalsatro.n6platform.server.core.content.log;

public interface ContentLog<T> {
    boolean log(T content);
    boolean log(T content, Throwable throwable, LogLevel logLevel);
    void flush();
    boolean isActive();
    String getPath();
    void setRetention(long aging);
}
