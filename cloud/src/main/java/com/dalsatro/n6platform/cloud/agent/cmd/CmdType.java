/*
 * Marker interface with no methods, implemented by the command-type enums returned from
 * Cmd.getCmdType.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

public interface CmdType {
}
