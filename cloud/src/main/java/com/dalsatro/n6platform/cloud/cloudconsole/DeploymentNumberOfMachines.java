/*
 * PATCH body carrying a machine count; Lombok generates accessors, equals and a named constructor.
 */
package com.dalsatro.n6platform.cloud.cloudconsole;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "numberOfMachines" })))
public class DeploymentNumberOfMachines {
    private Integer numberOfMachines;
}
