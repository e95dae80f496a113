package com.dalsatro.n6platform.cloud.agent.service;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query for all services matching a name, environment and attributes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceQuery {
    private String serviceName;
    private String environment;
    private Map<String, String> attributes;
}
