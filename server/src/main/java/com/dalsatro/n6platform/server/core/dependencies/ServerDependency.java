/*
 * Describes an external system the server relies on: traffic figures, health state, recent errors
 * within an issue period, and the settings for error-log checks and critical thresholds.
 */
package com.dalsatro.n6platform.server.core.dependencies;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.exceptions.ExternalCause;

import java.util.Date;

public interface ServerDependency extends ExternalCause {
    String getConnectString();

    long getMessageCount();

    ServerDependencyState getState();

    /**
     * A second view of state, which BaseServerDependency derives from the newest message alone.
     */
    ServerDependencyState getStateBasedOnLastMessage();

    Date getLastErrorTime();

    long getErrorsInIssuePeriod();

    DurationConfig getIssuePeriod();

    String getErrorCheckName();

    ContentLog<?> getErrorLog();

    String getAccountName();

    BooleanConfig getEnableErrorLogCheck();

    IntegerConfig getCriticalThreshold();
}
