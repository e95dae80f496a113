/*
 * Defines APPLICATION and NOOP as command types usable wherever a CmdType is expected.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

public enum ApplicationCmdType implements CmdType {

    APPLICATION,
    NOOP
}
