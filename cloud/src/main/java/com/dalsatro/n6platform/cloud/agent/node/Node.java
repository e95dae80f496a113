/*
 * Holds what is known about one node: its address, metrics and stats, certificate details and a
 * map from container id to container state. Lombok generates accessors, equals, hashCode and
 * toString, and a no-argument constructor, so instances are filled through setters. The query
 * methods only read the container map, filtering container states by deployment id, run state,
 * name or data center. Most of them give an empty result or null when the map has not been set.
 */
package com.dalsatro.n6platform.cloud.agent.node;

import com.dalsatro.n6platform.cloud.agent.container.ContainerState;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Node {
    private String id;
    private String host;
    private int port;
    private Map<String, ContainerState> containerIdToState;
    private NodeMetrics nodeMetrics;
    private NodeStats nodeStats;
    private Instant lastSeen;
    private Instant inSync;
    private String machineId;
    private String location;
    private String dns;
    private boolean hasAgent;
    private Instant terminationTime;
    private String certificateId;
    private Instant certificateExpiryTime;
    private String deploymentId;

    /**
     * Matches deployment ids exactly; containers without one are skipped, and any run state is
     * accepted.
     */
    public Collection<String> findAllContainerIdsWith(String deploymentId){
        if (containerIdToState != null) {
            return containerIdToState.values().stream()
                    .filter(c -> c.getDeploymentId() != null && c.getDeploymentId().equals(deploymentId))
                    .map(ContainerState::getContainerId)
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Also requires the state "running" and a first name in containerNames once its leading
     * character is removed; for example, names ["/web"] match the set {"web"}, but only the first
     * name is checked.
     */
    public Collection<String> findAllContainerIdsForNames(String deploymentId, final Set<String> containerNames){
        if (containerIdToState != null) {
            return containerIdToState.values()
                    .stream()
                    .filter(c -> c.getDeploymentId() != null && c.getDeploymentId().equals(deploymentId))
                    .filter(c -> "running".equals(c.getState()))
                    // container names carry a leading '/'
                    .filter(c -> c.getNames() != null && containerNames.contains(c.getNames().get(0).substring(1)))
                    .map(ContainerState::getContainerId)
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * True when at least one container's data center equals region; region is called on, so it
     * must be non-null.
     */
    public boolean belongsToRegion(String region){
        if (containerIdToState != null) {
            return containerIdToState.values()
                    .stream()
                    .anyMatch(c -> region.equals(c.getDataCenter()));
        }
        return false;
    }

    /**
     * Applies the same deployment and "running" filters as findAllContainerIdsForNames but returns
     * full states and ignores names.
     */
    public List<ContainerState> findOnlineContainersFor(String deploymentId) {
        return containerIdToState.values().stream()
                .filter(c -> c.getDeploymentId() != null && c.getDeploymentId().equals(deploymentId))
                .filter(c -> "running".equals(c.getState()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first non-empty deployment id in the map's iteration order, or null when there
     * is none.
     */
    public String findDeploymentId() {
        if(containerIdToState != null) {
            return containerIdToState.values().stream()
                    .map(ContainerState::getDeploymentId)
                    .filter(deploymentId -> deploymentId != null && !deploymentId.isEmpty())
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }


}
