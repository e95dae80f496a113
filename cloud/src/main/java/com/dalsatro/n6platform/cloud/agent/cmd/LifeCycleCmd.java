/*
 * An immutable Cmd with a message that may be null; @ConstructorProperties lets Jackson rebuild it
 * through its all-arguments constructor.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"key", "group", "cmdType", "message"})))
public class LifeCycleCmd implements Cmd {

    private final String key;

    private final String group;

    private final LifeCycleCmdType cmdType;

    private final String message;
}
