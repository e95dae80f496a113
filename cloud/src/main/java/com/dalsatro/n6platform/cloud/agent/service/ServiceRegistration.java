/*
 * Interface exposing a registered Service and a call that unregisters its usage.
 */
package com.dalsatro.n6platform.cloud.agent.service;

public interface ServiceRegistration {

    Service getService();
    void unregisterUsage();

}
