/*
 * Counts cloud error events over a configured period and reports them as a monitor check. The
 * constructor builds a content log of CloudErrorEvent and hands that same log to an ErrorTracker
 * with the period and alert threshold. It then registers an ErrorTrackerCheck that reads its
 * trackers back from this object. Events passed to trackEvent are written to that log, which is
 * where the tracker finds them.
 */
package com.dalsatro.n6platform.cloud.agent.check;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.CloudModuleFunctionalArea;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.webconsole.checks.ErrorTracker;
import com.dalsatro.n6platform.server.webconsole.checks.ErrorTrackerCheck;
import com.dalsatro.n6platform.server.webconsole.checks.ErrorTrackerProvider;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;

import java.util.Collections;
import java.util.List;

/**
 * Maintains a cloud error tracker which tracks the number of cloud errors in the configured track period.
 * This also registers a check to report if any cloud errors have happened in that period.
 */
@Singleton
public class CloudCheck implements ErrorTrackerProvider, CloudEventTracker {
    private final static String CHECK_NAME = "check_cloud_errors";
    private static final String ERROR_TRACKER_NAME = "CloudCheckError";
    private final ErrorTracker<?> errorTracker;
    private final ContentLog<CloudErrorEvent> errorLog;

    @Inject
    public CloudCheck(MonitorCheckRegistry monitorCheckRegistry, ContentLogFactory contentLogFactory,
                      @ModuleProperty("Cloud.check.enabled") BooleanConfig enabled,
                      @ModuleProperty("Cloud.check.trackPeriod") DurationConfig trackPeriod,
                      @ModuleProperty("Cloud.check.alertThreshold") IntegerConfig errorThreshold) {
        this.errorLog = contentLogFactory.create(CloudErrorEvent.class, new ContentMetaDataOverride("Log", "CloudErrorLog", "Cloud.CloudErrorLog"), true);
        // Built over the same errorLog that trackEvent writes to, so events logged later reach
        // this tracker.
        errorTracker = new ErrorTracker<CloudErrorEvent>(ERROR_TRACKER_NAME, errorLog, trackPeriod, errorThreshold, null);

        // Passes this as the ErrorTrackerProvider, so the check obtains errorTracker through
        // getErrorTrackers; errorTracker is assigned first so that list never holds null.
        ErrorTrackerCheck monitorCheck = new ErrorTrackerCheck(CHECK_NAME, CloudModuleFunctionalArea.INSTANCE, this, null);
        // The enabled config goes to the registry with the check rather than being tested here, so
        // the check is registered even when disabled.
        monitorCheckRegistry.registerCheck(monitorCheck, enabled, this.getClass());
    }

    @Override
    public List<ErrorTracker> getErrorTrackers() {
        // Single-element immutable list, since each instance owns exactly one tracker.
        return Collections.singletonList(errorTracker);
    }

    @Override
    public void trackEvent(CloudErrorEvent event) {
        errorLog.log(event);
    }
}
