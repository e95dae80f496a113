/*
 * Builds the checks table from the check registry, either as a full snapshot or for a single check
 * name. The constructor registers the generator with the content registry, so creating the
 * singleton makes the content available. nextSnapshot refreshes overall status, builds one row per
 * registered name through contentForId, drops names with no check and sorts the rows.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.internal.MonitorCheckRegistryImpl;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

@Singleton
public class MonitorCheckContentGenerator implements SnapshotContentGenerator<MonitorCheckContent, String>, ContentForIdProvider<MonitorCheckContent, String> {

    private final ModuleInfoProvider moduleInfoProvider;
    private final MonitorCheckRegistryImpl monitorCheckRegistry;

    @Inject
    public MonitorCheckContentGenerator(MonitorCheckRegistryImpl monitorCheckRegistry, ModuleInfoProvider moduleInfoProvider, ContentRegistry contentRegistry) {
        this.monitorCheckRegistry = monitorCheckRegistry;
        this.moduleInfoProvider = moduleInfoProvider;
        contentRegistry.register(this);
    }

    @Override
    public Class<MonitorCheckContent> getContentClass() {
        return MonitorCheckContent.class;
    }

    @Override
    public Collection<MonitorCheckContent> nextSnapshot() {
        List<MonitorCheckContent> result = new ArrayList<>();
        // Called before any row is built, so whatever status it updates is in place when each row
        // captures its last result.
        monitorCheckRegistry.updateOverallStatus(true);
        for (String jobName : monitorCheckRegistry.getCheckNames()) {
            MonitorCheckContent job = contentForId(jobName);
            // A name can have no check by the time it is looked up; such names are skipped rather
            // than added as null.
            if (job != null) {
                result.add(job);
            }
        }
        // Orders rows by module first and then by check name within one module.
        result.sort(Comparator.comparing(MonitorCheckContent::getModule).thenComparing(MonitorCheckContent::getName));
        return result;
    }

    @Override
    public MonitorCheckContent contentForId(String checkName) {
        ManagedMonitorCheck check = monitorCheckRegistry.getCheck(checkName);
        if (check != null) {
            // Resolves the module info from the check's module class, which supplies the module
            // column and the primary sort key.
            return new MonitorCheckContent(checkName, check, moduleInfoProvider.getModuleInfo(check.getModuleClass()));
        }
        return null;
    }
}
