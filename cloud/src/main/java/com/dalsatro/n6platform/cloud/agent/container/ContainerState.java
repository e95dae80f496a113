/*
 * Holds one container's identity, placement, image, lifecycle times, stats, checks and services,
 * with Lombok generating accessors, equals, hashCode and toString; health is derived on demand
 * from state and status.
 */
package com.dalsatro.n6platform.cloud.agent.container;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dalsatro.n6platform.cloud.agent.service.Service;
import com.dalsatro.n6platform.cloud.agent.service.ServiceUsage;
import com.dalsatro.n6platform.cloud.monitoring.CheckStatus;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContainerState {

  private String containerId;

  private String deploymentId;

  private String application;

  private String environment;

  private String nodeName;

  private List<String> names;

  private String host;

  private String machineId;

  private String dataCenter;

  private String dns;

  private String image;

  private String imageDigest;

  private String status;

  private String state;

  private Long statePid;

  private Instant created;

  private Instant startedAt;

  private Instant lastSeen;

  private ContainerMetaData containerMetaData;

  private ContainerStats containerStats;

  private Collection<CheckStatus> checkStatuses;

  private Collection<Service> services;

  private Collection<ServiceUsage> serviceUsages;

  /**
   * Ignored by JSON so the derived flag is never serialized; only a running state can pass, and a
   * blank status then counts as healthy.
   */
  @JsonIgnore
  public boolean isContainerHealthy() {
    if (!"running".equals(state)) {
      return false;
    }
    if (StringUtils.isBlank(status)) {
      return true;
    }
//    Docker statuses:
//    Up 2 hours (healthy)
//    Up 2 hours (unhealthy)
//    Up 3 hours
    if (status.contains("unhealthy")) {
      return false;
    }
    // A health check that is still starting does not yet count as healthy.
    if (status.contains("starting")) {
      return false;
    }
    // Must follow the unhealthy check, since "Up 2 hours (unhealthy)" also contains "healthy".
    if (status.contains("healthy")) {
      return true;
    }
    if (status.startsWith("Up")) {
      return true;
    }
    // A running status that matches none of these, not even the "Up" prefix, throws.
    throw new IllegalStateException("Unknown container status: " + status);
  }
}
