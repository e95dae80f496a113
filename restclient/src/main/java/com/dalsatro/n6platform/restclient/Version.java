/*
 * Exposes the module version and the primary module name through static getters. Each value is
 * computed once, on first use, from the injected module info provider.
 */
package com.dalsatro.n6platform.restclient;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;

import java.util.Optional;

@Singleton
public class Version {

    /**
     * These are static and written by the constructor, so values appear only once the singleton is
     * built, and a later construction would replace them.
     */
    private static MemoizingSupplier<String> version;
    private static MemoizingSupplier<String> primaryModuleName;

    @Inject
    public Version(ModuleInfoProvider moduleInfoProvider) {
        version = new MemoizingSupplier<>(() ->
                Optional.ofNullable(moduleInfoProvider.getModuleInfo(Version.class))
                        .map(ModuleInfo::getVersion)
                        .orElse("-")
        );

        primaryModuleName = new MemoizingSupplier<>(() ->
                Optional.ofNullable(moduleInfoProvider.getPrimaryModule())
                        .map(ModuleInfo::getName)
                        .orElse("-")
        );
    }

    public static String get() {
        // Before construction the two getters return "-" and "". Afterwards, missing module info
        // also yields "-".
        return version == null ? "-" : version.get();
    }

    public static String getPrimaryModule() {
        return primaryModuleName == null ? "" : primaryModuleName.get();
    }
}
