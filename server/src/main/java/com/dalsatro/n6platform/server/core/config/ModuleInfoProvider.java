/*
 * Looks up module and class info and lists the loaded modules, with a primary one among them.
 */
package com.dalsatro.n6platform.server.core.config;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.internal.ModuleInfoProviderImpl;

import java.util.List;

/**
 * Guice uses ModuleInfoProviderImpl when no explicit binding for this interface is given.
 */
@ImplementedBy(ModuleInfoProviderImpl.class)
public interface ModuleInfoProvider {
    ModuleInfo getModuleInfo(Class<?> moduleClass);

    ClassInfo getClassInfo(Class<?> clazz);

    List<ModuleInfo> getModuleInfoList();

    ModuleInfo getPrimaryModule();
}
