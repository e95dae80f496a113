package com.dalsatro.n6platform.server.core.content.stats;

/**
 * A timestamped row of values, as returned by statistics retrievers.
 */
public interface DataPoint {
    long getTime();
    Object[] getData();
}
