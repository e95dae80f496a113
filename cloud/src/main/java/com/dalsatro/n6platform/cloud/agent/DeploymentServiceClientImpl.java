/*
 * Sends deployment and container commands to a cloud agent over HTTP. Each public method wraps a
 * command in a CmdMessage and passes it to doDeploymentRestCall. The command is a DeploymentCmd
 * (or, for IP-based restart, a ContainerCmd) carrying a command type, an optional container set,
 * optional registry credentials and an optional target host. doDeploymentRestCall serializes the
 * message to JSON and POSTs it as a form parameter to the agent's deployments endpoint. The agent
 * URL and the mapper are fixed at construction and shared by every call.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.client.CloudAgentHttpRequestExecutor;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMetaData;
import com.dalsatro.n6platform.cloud.agent.cmd.ContainerCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.ContainerCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.DeploymentCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.DeploymentCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.RegistryCredential;
import com.dalsatro.n6platform.cloud.agent.deployment.Deployment;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Singleton
@Slf4j
public class DeploymentServiceClientImpl implements DeploymentServiceClient {

    /**
     * Form parameter name under which the JSON-serialized CmdMessage is posted.
     */
    private static final String PARAM_DEPLOY_CMD = "deploymentCommand";
    /**
     * Extra form parameter sent only by deployByHost, next to the target already set inside the
     * message.
     */
    private static final String ARG_DEPLOY_HOST = "host";

    /**
     * Agent base URL as a string; each POST appends "/deployments/" to it.
     */
    private final String cloudAgentHttpUrl;
    private final CloudAgentHttpRequestExecutor cloudAgentHttpRequestExecutor;
    /**
     * Created once by the factory and reused for every command serialization.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public DeploymentServiceClientImpl(
            CloudAgentAddressProvider cloudAgentAddressProvider,
            CloudAgentHttpRequestExecutor cloudAgentHttpRequestExecutor,
            ObjectMapperFactory objectMapperFactory) {
        // The provider is asked only here, so the client keeps posting to whatever URL it returned
        // at injection time.
        this.cloudAgentHttpUrl = cloudAgentAddressProvider.getCloudAgentUrl().toString();
        this.cloudAgentHttpRequestExecutor = cloudAgentHttpRequestExecutor;
        this.objectMapper = objectMapperFactory.create();
    }

    @Override
    public void deploy(Deployment deployment, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData) {
        // Use case to deploy all containers in a deployment without a target host
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, cmdMetaData)
                        .registryCredentials(registryCredentials).build()).build(),
                null
        );
    }

    /**
     * The host is sent twice, as the message target and as a form parameter; host "node-1" yields
     * params {deploymentCommand: <json>, host: "node-1"}.
     */
    @Override
    public void deployByHost(Deployment deployment, String host, List<RegistryCredential> registryCredentials,
            CmdMetaData cmdMetaData) {
        // Use case to deploy all containers in a deployment to a specific runtime host
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, cmdMetaData)
                        .registryCredentials(registryCredentials).build()).target(host).build(),
                Collections.singletonMap(ARG_DEPLOY_HOST, host)
        );
    }

    /**
     * No target is set, and the container name goes through getContainersFor, so a null or empty
     * name yields an empty container set instead of a set holding an empty name.
     */
    @Override
    public void deployContainer(Deployment deployment, String containerName, List<RegistryCredential> registryCredentials,
            CmdMetaData cmdMetaData) {
        // Use case to deploy a single container in a deployment
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, cmdMetaData)
                        .containers(getContainersFor(containerName)).registryCredentials(registryCredentials).build()).build(),
                null
        );
    }

    /**
     * Same message as deployContainer plus a target; unlike deployByHost, no "host" form parameter
     * is added, so the host travels only inside the message.
     */
    @Override
    public void deploy(Deployment deployment, String host, String containerName, List<RegistryCredential> registryCredentials,
            CmdMetaData cmdMetaData) {
        // Use case to deploy a container in a deployment on a specific runtime host
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, cmdMetaData)
                        .containers(getContainersFor(containerName)).registryCredentials(registryCredentials).build()).target(host).build(),
                null
        );
    }

    /**
     * The given names are passed as they are, without the empty-name filtering that
     * getContainersFor applies to single names.
     */
    @Override
    public void deploy(Deployment deployment, String host, Set<String> containerNames, List<RegistryCredential> registryCredentials,
            CmdMetaData cmdMetaData) {
        // Use case to deploy a set of containers from a deployment on a specific runtime host
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, cmdMetaData)
                        .containers(containerNames).registryCredentials(registryCredentials).build()).target(host).build(),
                null
        );
    }

    /**
     * No container set and no registry credentials are added, so the command names only the
     * deployment and the START type.
     */
    @Override
    public void start(Deployment deployment, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.START, cmdMetaData).build()).build(),
                null
        );
    }

    @Override
    public void startContainer(Deployment deployment, String containerName, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.START, cmdMetaData)
                        .containers(getContainersFor(containerName)).build()).build(),
                null
        );
    }

    @Override
    public void stop(Deployment deployment, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.STOP, cmdMetaData).build()).build(),
                null
        );
    }

    @Override
    public void stopContainer(Deployment deployment, String containerName, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.STOP, cmdMetaData)
                        .containers(getContainersFor(containerName)).build()).build(),
                null
        );
    }

    @Override
    public void restart(Deployment deployment, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.RESTART, cmdMetaData).build()).build(),
                null
        );
    }

    @Override
    public void restartContainer(Deployment deployment, String containerName, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.RESTART, cmdMetaData)
                        .containers(getContainersFor(containerName)).build()).build(),
                null
        );
    }

    /**
     * Builds a ContainerCmd instead of a DeploymentCmd. The container is addressed by name,
     * deployment id, IP address and the group taken from cmdMetaData, so cmdMetaData must not be
     * null here.
     */
    @Override
    public void restartContainerByIpAddress(Deployment deployment, String containerName, String ipAddress, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage
                        .withCmd(new ContainerCmd(containerName, deployment.getDeploymentId(), cmdMetaData.getGroup(), ipAddress,
                                ContainerCmdType.RESTART_CONTAINER)).build(),
                null
        );
    }

    @Override
    public void remove(Deployment deployment, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.REMOVE, cmdMetaData).build()).build(),
                null
        );
    }

    @Override
    public void removeContainer(Deployment deployment, String containerName, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.REMOVE, cmdMetaData)
                        .containers(getContainersFor(containerName)).build()).build(),
                null
        );
    }

    /**
     * Posts a message built by the caller as it is, with no extra form parameters.
     */
    @Override
    public void sendCmdMessage(CmdMessage cmdMessage) {
        doDeploymentRestCall(cmdMessage, null);
    }

    /**
     * INSPECT for one container; an empty or null name gives an empty container set, as in the
     * other single-container methods.
     */
    @Override
    public void inspectContainer(Deployment deployment, String containerName, CmdMetaData cmdMetaData) {
        doDeploymentRestCall(
                CmdMessage.withCmd(DeploymentCmd.withDeployment(deployment, DeploymentCmdType.INSPECT, cmdMetaData).containers(
                        getContainersFor(containerName)).build()).build(),
                null
        );
    }

    /**
     * Every public method ends here. arguments is null for all callers except deployByHost.
     */
    private void doDeploymentRestCall(CmdMessage cmdMessage, Map<String, String> arguments) {
        final Map<String, String> params = new HashMap<>();

        // Serialization happens before anything is sent. A JsonProcessingException is rethrown
        // unchecked, so a message that cannot be serialized is never posted.
        try {
            params.put(PARAM_DEPLOY_CMD, this.objectMapper.writeValueAsString(cmdMessage));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // putAll runs after the command is stored, so an argument keyed "deploymentCommand" would
        // replace the serialized message.
        if (arguments != null) {
            params.putAll(arguments);
        }

        cloudAgentHttpRequestExecutor.executeHttpPostRequest(this.cloudAgentHttpUrl + "/deployments/", params);
    }

    /**
     * StringUtils.isEmpty is true for both null and "", so "" gives {} and "web" gives {"web"}.
     * Set.of returns an immutable set.
     */
    private Set<String> getContainersFor(String containerName) {
        return StringUtils.isEmpty(containerName) ? Collections.emptySet() : Set.of(containerName);
    }
}
