/*
 * Lombok data holder for CPU load and three boxed, nullable memory figures.
 */
package com.dalsatro.n6platform.cloud.agent.node;

import lombok.Data;

@Data
public class NodeStats {

    private Double cpuLoad;
    private Long totalMemory;
    private Long freeMemory;
    private Long availableMemory;

}
