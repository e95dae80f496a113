/*
 * Command for a whole deployment: it carries the Deployment, its id, a DeploymentCmdType, and an
 * optional group, registry credentials and container names. Lombok's private all-args constructor
 * backs both the builder and Jackson's constructor binding. getKey returns the deployment id, so
 * all commands for one deployment share a key.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dalsatro.n6platform.cloud.agent.deployment.Deployment;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE,
                        onConstructor = @__(@ConstructorProperties({"deployment", "deploymentId", "cmdType", "group", "registryCredentials", "containers"})))
public class DeploymentCmd implements Cmd {

    // With Lombok's @NonNull, building with a null deployment, deploymentId or cmdType throws
    // NullPointerException.
    @NonNull
    private final Deployment deployment;

    @NonNull
    private final String deploymentId;

    @NonNull
    private final DeploymentCmdType cmdType;

    private String group;

    private List<RegistryCredential> registryCredentials;

    private Set<String> containers;

    @Override
    @JsonIgnore
    public String getKey() {
        return deploymentId;
    }

    public static DeploymentCmdBuilder withDeployment(Deployment deployment, DeploymentCmdType deploymentCmdType, CmdMetaData cmdMetaData) {
        // Copies the id from the deployment and the group from the metadata, and leaves
        // registryCredentials and containers for the caller to set. A null deployment or metadata
        // throws here.
        return builder().deployment(deployment)
                .deploymentId(deployment.getDeploymentId())
                .group(cmdMetaData.getGroup())
                .cmdType(deploymentCmdType);
    }
}
