/*
 * Supplies a minimal server configuration: each getModules call builds a new one-element array
 * holding only a ServerModule, and the logical name is a fixed string.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;

public class StandAloneConfiguration implements ServerConfiguration
{
    @Override
    public N6Module[] getModules()
    {
        return new N6Module[]
                { new ServerModule() };
    }

    @Override
    public String getLogicalName()
    {
        return "Server Standalone";
    }
}
