/*
 * Immutable Lombok value naming an application and its environment, with constructor property
 * names exposed for bean-based deserialization.
 */
package com.dalsatro.n6platform.cloud.agent.region;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"application", "environment"})}))
public class PrimaryApplication {
    private final String application;
    private final String environment;
}
