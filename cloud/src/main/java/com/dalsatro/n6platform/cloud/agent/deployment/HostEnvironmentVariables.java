/*
 * Lombok data holder pairing one host with the environment variable names and values for it.
 */
package com.dalsatro.n6platform.cloud.agent.deployment;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HostEnvironmentVariables {
    
    private String host;
    private Map<String, String> nameToValue;
}
