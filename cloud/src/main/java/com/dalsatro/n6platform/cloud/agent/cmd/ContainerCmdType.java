/*
 * Single-value CmdType enum that supplies the action of a ContainerCmd.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

public enum ContainerCmdType implements CmdType {

    RESTART_CONTAINER

}
