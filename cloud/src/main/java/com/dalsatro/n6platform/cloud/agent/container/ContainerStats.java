/*
 * Mutable CPU and memory figures for a container, with Lombok-generated accessors, equality and
 * toString; nulls mean unset.
 */
package com.dalsatro.n6platform.cloud.agent.container;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class ContainerStats {

  private Double cpuUsage;

  private Long memoryUsage;

  private Long memoryLimit;

}
