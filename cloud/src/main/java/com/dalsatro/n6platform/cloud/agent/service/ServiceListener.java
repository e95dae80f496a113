package com.dalsatro.n6platform.cloud.agent.service;

/**
 * Listener for service uptime.
 */
public interface ServiceListener {

    /**
     * Called when a service registration is to be replaced.
     * @param registration The new registration.
     */
    void onReplace(ServiceRegistration registration);
}
