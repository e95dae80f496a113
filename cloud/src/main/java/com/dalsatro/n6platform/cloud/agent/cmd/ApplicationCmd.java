/*
 * An immutable Cmd with five final fields; Lombok generates getters, equality and the
 * all-arguments constructor, whose @ConstructorProperties names let Jackson bind JSON properties
 * to constructor arguments by name.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Command for a named handler inside an application, with free parameters.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"key", "group", "cmdType", "handler", "parameters"})))
public class ApplicationCmd implements Cmd {

    private final String key;

    private final String group;

    private final ApplicationCmdType cmdType;

    private final String handler;

    private final Map<String, Object> parameters;
}
