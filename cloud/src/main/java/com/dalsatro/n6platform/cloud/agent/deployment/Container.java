/*
 * A mutable container entry of a deployment; no-arguments constructor and Lombok setters let JSON
 * readers fill it.
 */
package com.dalsatro.n6platform.cloud.agent.deployment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Container {
    private String name;
    private String image;
    private List<Port> ports;
    private NetworkMode networkMode;
}
