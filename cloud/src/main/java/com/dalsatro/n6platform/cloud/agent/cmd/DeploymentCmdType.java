/*
 * Actions a DeploymentCmd can request: deploy, start, stop, restart, remove or inspect.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

public enum DeploymentCmdType implements CmdType {

    DEPLOY,

    START,

    STOP,

    RESTART,

    REMOVE,

    INSPECT
}
