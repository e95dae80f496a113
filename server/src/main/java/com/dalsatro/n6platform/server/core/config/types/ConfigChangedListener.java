/*
 * No-argument callback, configChanged, that receives neither the old nor the new value.
 */
package com.dalsatro.n6platform.server.core.config.types;

public interface ConfigChangedListener
{
    void configChanged();
}
