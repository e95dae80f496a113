package com.dalsatro.n6platform.cloud.agent.region;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data center of an environment, and whether it is the environment's primary one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Region {
    private String name;
    private String environment;
    private boolean primary;
}
