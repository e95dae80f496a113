package com.dalsatro.n6platform.cloud.meta;

/**
 * Each constant name is also the environment variable name that MetaDataProviderImpl reads, so
 * renaming a constant changes which variable is looked up. Values are plain strings; any count or
 * flag must be parsed by the caller.
 */
public enum MetaData {
    /**
     * This is a static id associated with the name of the deployment, it is configured during deployment.
     */
    DEPLOYMENT_ID,

    /**
     * This is generated unique id associated with running software application image (docker container).
     */
    DEPLOYMENT_NAME,

    /**
     * Hosting ip address of the deployment
     */
    DEPLOYMENT_IP,

    /**
     * Deployment environment variable, which is provided/overwritten by dev ops.
     */
    DEPLOYMENT_ENV,

    /**
     * Datacenter where this node is located
     */
    DEPLOYMENT_DATACENTER,

    /**
     * Zone available within datacenter where application is deployed
     */
    DEPLOYMENT_ZONE,

    /**
     * Deployment domain
     */
    DEPLOYMENT_DOMAIN,
    /**
     * Read, like every other constant, from the environment variable with exactly this name.
     */
    DEPLOYMENT_HOSTNAME,

    /**
     * Service property indicates if this node is running local cloud agent or not, it is required
     * to disable cloud agent for specific tests which are using container environment, like docker machine.
     */
    DEPLOYMENT_NOLOCALAGENT,

    /**
     * Comma separated list of regional seednodes
     */
    DEPLOYMENT_SEEDLIST,

    /**
     * Indicates if given node is a status node
     */
    CLOUD_STATUS_NODE,

    /**
     * Number of status nodes available for given deployment
     */
    CLOUD_STATUS_NODE_COUNT,

    /**
     * The name of the deployment where status node is located
     */
    CLOUD_STATUS_DEPLOYMENT,

    /**
     * The name of the environment where status node is located.
     */
    CLOUD_STATUS_ENV,


    /**
     *  Container group property, used to group containers in cloud console and consolidate same type of containers
     *  including different versions of the same containers.
     */
    COMPONENT_GROUP,

    /**
     * Application id.
     */
    APP_ID,

    /**
     * Application cloud agent URL.
     */
    CLOUD_AGENT_URL
}
