package com.dalsatro.n6platform.cloud.agent.service;

/**
 * List supported protocols for accessing services
 */
public enum ServiceProtocol {
    /**
     * Service.toUrl needs a case for each constant; otherwise it throws
     * UnsupportedOperationException.
     */
    HTTP,
    HTTPS,
    TCP,
    UDP
}
