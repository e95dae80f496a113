/*
 * Value type for one deployed container: its ids, deployment name, environment and a free-form
 * string map.
 */
package com.dalsatro.n6platform.cloud.agent.container;

import java.util.Map;

import lombok.Data;

@Data
public class ContainerMetaData {
    private final String deploymentId;
    private final String containerId;
    private final String deploymentName;
    private final String environment;
    private final Map<String, String> metaData;
}
