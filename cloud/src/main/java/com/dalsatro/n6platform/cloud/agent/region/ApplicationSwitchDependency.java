/*
 * Immutable Lombok value pairing a from and a to deployment within an environment;
 * @ConstructorProperties lets bean-aware deserializers map named properties onto the all-final
 * constructor.
 */
package com.dalsatro.n6platform.cloud.agent.region;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"fromDeployment", "toDeployment", "environment"})}))
public class ApplicationSwitchDependency {
    private final String fromDeployment;
    private final String toDeployment;
    private final String environment;
}
