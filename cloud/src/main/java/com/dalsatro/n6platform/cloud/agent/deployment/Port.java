/*
 * Lombok data holder for a port entry: source and target ports kept as strings, a service name
 * with its protocol, an IP and free-form string attributes.
 */
package com.dalsatro.n6platform.cloud.agent.deployment;

import com.dalsatro.n6platform.cloud.agent.service.ServiceProtocol;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Port {
    private String fromPort;
    private String toPort;
    private String service;
    private ServiceProtocol serviceProtocol;
    private String ip;
    private Map<String, String> attributes;
}
