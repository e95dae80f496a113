/*
 * Builds Jackson ObjectMappers that ignore unknown JSON properties, support Java time, Optional
 * and constructor parameter names, and resolve the DeploymentCmd and ContainerCmd subtype names.
 * One mapper is built at construction and shared by every create call; createExclusive builds a
 * new one on each call.
 */
package com.dalsatro.n6platform.cloud.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.cmd.ContainerCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.DeploymentCmd;

@Singleton
public class ObjectMapperFactoryImpl implements ObjectMapperFactory {

    private final ObjectMapper objectMapper;

    @Inject
    public ObjectMapperFactoryImpl() {
        this.objectMapper = build();
    }

    private ObjectMapper build() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Classpath-discovered modules are registered first, then the three modules are registered
        // explicitly so they are present whether or not discovery finds them.
        objectMapper.findAndRegisterModules();
        objectMapper.registerModules(new JavaTimeModule(), new ParameterNamesModule(), new Jdk8Module());
        // These names are the type ids matched against polymorphic JSON, so renaming them breaks
        // existing payloads.
        objectMapper.registerSubtypes(
                new NamedType(DeploymentCmd.class, "DeploymentCmd"),
                new NamedType(ContainerCmd.class, "ContainerCmd")
        );

        return objectMapper;
    }

    @Override
    public ObjectMapper create() {
        // Returns the one shared instance, so reconfiguring it affects every caller of the
        // singleton.
        return objectMapper;
    }

    @Override
    public ObjectMapper createExclusive() {
        // Returns a new mapper on each call, which the caller can reconfigure without affecting
        // the shared one.
        return build();
    }
}
