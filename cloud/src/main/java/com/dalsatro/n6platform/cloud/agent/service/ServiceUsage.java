package com.dalsatro.n6platform.cloud.agent.service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One container's use of a service: the using container and application, and the service used.
 * The environment is the used service's environment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceUsage {
    private String containerId;
    private String application;
    private String environment;
    private Service service;

    public ServiceUsage(String containerId, String application, Service service) {
        this(containerId, application, service == null ? null : service.getEnvironment(), service);
    }
}
