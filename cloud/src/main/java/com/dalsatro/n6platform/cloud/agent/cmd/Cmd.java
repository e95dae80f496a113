/*
 * Common contract for every command: each gives a key, a group and a CmdType, and Jackson picks
 * the concrete class when reading JSON.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * JSON carries a cmdObjectClass property whose value is one of the names listed below, which maps
 * back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "cmdObjectClass")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LifeCycleCmd.class, name = "LifeCycleCmd"),
        @JsonSubTypes.Type(value = ContainerCmd.class, name = "ContainerCmd"),
        @JsonSubTypes.Type(value = DeploymentCmd.class, name = "DeploymentCmd"),
        @JsonSubTypes.Type(value = ApplicationCmd.class, name = "ApplicationCmd"),
        @JsonSubTypes.Type(value = DisasterRecoveryCmd.class, name = "DisasterRecoveryCmd")
})
public interface Cmd {

    String getKey();

    String getGroup();

    CmdType getCmdType();
}
