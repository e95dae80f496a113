/*
 * PATCH body pairing a service name with its task count; Lombok generates accessors and a named
 * constructor.
 */
package com.dalsatro.n6platform.cloud.cloudconsole;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "serviceName", "numberOfTasks" })))
public class DeploymentNumberOfTasks {
    private String serviceName;
    private Integer numberOfTasks;
}
