/*
 * Plain data holder with a Lombok builder, accessors and equality, carrying name, environment,
 * application, port, protocol, region and attributes.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceApplication {
    private String serviceName;
    private String environment;
    private String application;
    private Integer port;
    private ServiceProtocol serviceProtocol;
    private String region;
    private Map<String,String> attributes;
}
