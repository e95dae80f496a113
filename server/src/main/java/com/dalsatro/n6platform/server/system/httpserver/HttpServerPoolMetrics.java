/*
 * Immutable snapshot of an HTTP server's pool: the active count, the current pool size and the
 * maximum pool size. All three are fixed at construction and only read afterwards.
 */
package com.dalsatro.n6platform.server.system.httpserver;

public class HttpServerPoolMetrics {
    private final int activeCount;
    private final int poolSize;
    private final int maximumPoolSize;

    public HttpServerPoolMetrics(int activeCount, int poolSize, int maximumPoolSize) {
        this.activeCount = activeCount;
        this.poolSize  = poolSize;
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }
}
