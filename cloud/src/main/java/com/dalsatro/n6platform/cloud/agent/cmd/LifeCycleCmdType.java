/*
 * Deprecated CmdType enum of six lifecycle values, from START through LOG.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

@Deprecated
public enum LifeCycleCmdType implements CmdType {
    START, STOP, STARTED, STOPPED, FAILED, LOG
}
