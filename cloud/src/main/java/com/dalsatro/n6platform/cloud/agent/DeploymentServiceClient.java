package com.dalsatro.n6platform.cloud.agent;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMetaData;
import com.dalsatro.n6platform.cloud.agent.cmd.RegistryCredential;
import com.dalsatro.n6platform.cloud.agent.deployment.Deployment;

import java.util.List;
import java.util.Set;

/**
 * Guice uses DeploymentServiceClientImpl unless this interface is bound explicitly. Every
 * operation except sendCmdMessage takes a Deployment and a CmdMetaData. In the five-argument
 * deploy overloads, a literal null third argument matches both String and Set<String>, so it will
 * not compile without a cast.
 */
@ImplementedBy(DeploymentServiceClientImpl.class)
public interface DeploymentServiceClient {

    /**
     * Deploys with no host or container target. The overloads below narrow the target to a host, a
     * container, or both.
     */
    void deploy(Deployment deployment, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData);

    /**
     * Deploy specified deployment on specified host
     *
     * @param deployment   deployment to deploy
     * @param host         host to deploy on
     * @param registryCredentials registry credentials
     * @param cmdMetaData  command meta data
     */
    void deployByHost(Deployment deployment, String host, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData);

    /**
     * Deploy specified deployment on specified container
     *
     * @param deployment   deployment to deploy
     * @param containerId  container to deploy on
     * @param registryCredentials registry credentials
     * @param cmdMetaData  command meta data
     */
    void deployContainer(Deployment deployment, String containerId, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData);

    /**
     * Deploy specified deployment on specified host and container
     *
     * @param deployment   deployment to deploy
     * @param host         host to deploy on
     * @param containerId  containerId to deploy on
     * @param registryCredentials registry credentials
     * @param cmdMetaData  command meta data
     */
    void deploy(Deployment deployment, String host ,String containerId, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData);

    /**
     * Deploy specified deployment on specified host and set of containers
     *
     * @param deployment   deployment to deploy
     * @param host         host to deploy on
     * @param containerIds containerIds to deploy on
     * @param registryCredentials registry credentials
     * @param cmdMetaData  command meta data
     */
    void deploy(Deployment deployment, String host, Set<String> containerIds, List<RegistryCredential> registryCredentials, CmdMetaData cmdMetaData);

    /**
     * Starts the deployment with no container target. startContainer narrows this to one
     * container.
     */
    void start(Deployment deployment, CmdMetaData cmdMetaData);

    /**
     * Start specified deployment on specified container
     *
     * @param deployment   deployment to start
     * @param containerId containerId to start
     * @param cmdMetaData  command meta data
     */
    void startContainer(Deployment deployment, String containerId, CmdMetaData cmdMetaData);

    /**
     * Stops the deployment with no container target. stopContainer narrows this to one container.
     */
    void stop(Deployment deployment, CmdMetaData cmdMetaData);

    /**
     * Stop specified deployment on specified container
     *
     * @param deployment   deployment to stop
     * @param containerId  containerId  to stop
     * @param cmdMetaData  command meta data
     */
    void stopContainer(Deployment deployment, String containerId, CmdMetaData cmdMetaData);

    /**
     * Restart specified deployment
     *
     * @param deployment  deployment to restart
     * @param cmdMetaData command meta data
     */
    void restart(Deployment deployment, CmdMetaData cmdMetaData);

    /**
     * Restart specified deployment on specified container
     *
     * @param deployment   deployment to restart
     * @param containerId  containerId  to restart
     * @param cmdMetaData  command meta data
     */
    void restartContainer(Deployment deployment, String containerId, CmdMetaData cmdMetaData);

    /**
     * Restart specified deployment on the container determined by IP address and port
     *
     * @param deployment    deployment to restart
     * @param ip            container IP 
     * @param containerPort container port
     * @param cmdMetaData   command meta data
     */
    void restartContainerByIpAddress(Deployment deployment, String ip, String containerPort, CmdMetaData cmdMetaData);

    /**
     * Remove specified deployment
     *
     * @param deployment  deployment to remove
     * @param cmdMetaData command meta data
     */
    void remove(Deployment deployment, CmdMetaData cmdMetaData);

    /**
     * Remove specified deployment on specified container
     *
     * @param deployment   deployment to remove
     * @param containerId  containerId  to remove
     * @param cmdMetaData  command meta data
     */
    void removeContainer(Deployment deployment, String containerId, CmdMetaData cmdMetaData);

    /**
     * Takes a ready-built CmdMessage instead of a Deployment and CmdMetaData.
     */
    void sendCmdMessage(CmdMessage cmdMessage);

    /**
     * Acts on a single container of the deployment, identified by containerId.
     */
    void inspectContainer(Deployment deployment, String containerId, CmdMetaData cmdMetaData);
}
