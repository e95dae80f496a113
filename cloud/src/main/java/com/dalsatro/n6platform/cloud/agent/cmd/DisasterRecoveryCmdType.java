/*
 * Deprecated CmdType enum that lists four disaster-recovery command values.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

@Deprecated
public enum DisasterRecoveryCmdType implements CmdType {
    DR_IN_PROGRESS, DR_ACK, DR_FINISHED, DR_EVENT;
}
