package com.dalsatro.n6platform.cloud.agent.cmd;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Login for an image registry, sent with a deployment command so the agent can pull its images.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegistryCredential {
    private String registry;
    private String username;
    private String password;
}
