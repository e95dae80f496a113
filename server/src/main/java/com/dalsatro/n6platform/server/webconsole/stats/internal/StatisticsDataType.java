package com.dalsatro.n6platform.server.webconsole.stats.internal;

/**
 * Manages a single statistics data type
 *
 * @param <T>
 */
public interface StatisticsDataType<T> {
    T fromString(String data);
    String toStringValue(T data);
    T getStartValue();
    T summarize(T a, T b);
    /**
     * Only called for delta columns, giving a minus the previous value b.
     */
    T subtract(T a, T b);
    boolean isEmpty(T data);
}
