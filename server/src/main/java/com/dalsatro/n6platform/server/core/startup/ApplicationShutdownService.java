package com.dalsatro.n6platform.server.core.startup;

/**
 * Lets a service stop itself and supply a JVM shutdown hook for cleanup.
 */
public interface ApplicationShutdownService {
    /**
     * Call to shutdown the current service and all underlying services
     */
    void shutdown();

    /**
     * JVM Hook to catch different shutdown scenarios and cleanup
     * resources managed by this service or its managed resources
     *
     * @return JVM hook
     */
    Thread getShutdownHook();
}
