package com.dalsatro.n6platform.server.core.startup.internal;

import com.dalsatro.n6platform.server.core.config.N6Module;

import java.util.List;

/**
 * A module that needs to know every module of the server; it is told before the injector is made.
 */
public interface MetaModule {

    void setModules(List<N6Module> modules);
}
