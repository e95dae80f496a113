/*
 * Severity levels a caller can attach to a content log entry.
 */
package com.dalsatro.n6platform.server.core.content.log;

public enum LogLevel {
    DEBUG, ERROR, INFO, TRACE, WARN
}
