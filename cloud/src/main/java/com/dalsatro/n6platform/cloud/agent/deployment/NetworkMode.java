package com.dalsatro.n6platform.cloud.agent.deployment;

/**
 * Docker network mode
 * <ul>
 * <li>USER_DEFINED - specifies that the container should join a docker network</li>
 * <li>HOST - connect container directly to the host network</li>
 * <li>NONE - don't connect the container to any network</li>
 * </ul>
 */
public enum NetworkMode {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() values.
     */
    BRIDGE, HOST, NONE, USER_DEFINED;

}
