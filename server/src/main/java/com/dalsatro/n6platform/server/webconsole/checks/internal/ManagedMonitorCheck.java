/*
 * Wraps a registered MonitorCheck with an enable switch, an acknowledge switch, incident tracking
 * and change logging. run executes the check between Responsible.handOver and takeBack and turns
 * an exception into a CRITICAL result plus an incident. While the check is acknowledged, run masks
 * results whose status still equals the status captured at acknowledgement. Each result is
 * compared with the previous one, and a CheckRequest entry is written only when it changed.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheck;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class ManagedMonitorCheck {
    private final MonitorCheck monitorCheck;
    private final BooleanConfig enabled;
    private final IncidentTracker incidentTracker;
    private final BooleanConfig acknowledged;
    /**
     * Status captured when acknowledged last switched to true; it stays null until then.
     */
    private final AtomicReference<CheckStatus> acknowledgedStatus = new AtomicReference<>();
    /**
     * Time of the last run that came with a remote host.
     */
    private final AtomicReference<Date> lastExternalRequestRef = new AtomicReference<>();
    private final AtomicReference<CheckResult> lastResult = new AtomicReference<>();
    private final Class<?> moduleClass;
    private final ContentLog<CheckRequest> checkRequestLog;

    public ManagedMonitorCheck(MonitorCheck monitorCheck, BooleanConfig enabled, IncidentTracker incidentTracker,
                               Class<?> moduleClass, ContentLog<CheckRequest> checkRequestLog) {
        this.monitorCheck = monitorCheck;
        this.enabled = enabled;
        this.incidentTracker = incidentTracker;
        this.moduleClass = moduleClass;
        this.checkRequestLog = checkRequestLog;
        this.acknowledged = new BooleanConfig(false);
        // Only a switch to true captures a baseline, by running the check once more right away.
        // That run tracks no incident, so an exception simply makes CRITICAL the baseline.
        acknowledged.addListener(() -> {
            if(acknowledged.get()) {
                Responsible.handOver(monitorCheck.getClass());
                CheckResult checkResult;
                try {
                    checkResult = monitorCheck.run();
                } catch (Exception throwable) {
                    checkResult = new CheckResult(CheckStatus.CRITICAL);
                } finally {
                    // takeBack sits in finally so it pairs with handOver even when the check
                    // throws.
                    Responsible.takeBack();
                }
                acknowledgedStatus.set(checkResult.getCheckStatus());
            }
        });
    }

    public CheckResult run(String remoteHost) {
        // Runs with a null host are not counted as external requests.
        if(remoteHost!=null) {
            lastExternalRequestRef.set(new Date());
        }
        CheckResult checkResult;
        if (enabled.get()) {
            Responsible.handOver(monitorCheck.getClass());
            try {
                checkResult = monitorCheck.run();
            } catch (Exception throwable) {
                // The incident names the root cause and the check class and carries the check's
                // functional area and the exception.
                incidentTracker.track(ManagedMonitorCheck.class, IncidentUtil.getRootCauseName(throwable)+" in "+IncidentUtil.getSimpleNameWithOuterClass(monitorCheck.getClass()), null, monitorCheck.getFunctionalArea(), throwable);
                checkResult = new CheckResult(CheckStatus.CRITICAL);
            } finally {
                Responsible.takeBack();
            }
            // Only the exact acknowledged status is hidden. If WARNING was acknowledged, a later
            // WARNING comes back as OK with the real result in the message, while OK or CRITICAL
            // ends the acknowledgement and is returned unchanged.
            if (acknowledged.get()) {
                if (checkResult.getCheckStatus() == acknowledgedStatus.get()) {
                    checkResult = new CheckResult(CheckStatus.OK, "Acknowledged in the application. Actual result: " +
                            checkResult.getCheckStatus() + " " + checkResult.getMessage(), null);
                } else {
                    // The listener does nothing on false, so acknowledgedStatus keeps its old
                    // value until the next acknowledgement.
                    acknowledged.set(false);
                }
            }
        } else {
            // A disabled check is not run at all and reports OK.
            checkResult = new CheckResult(CheckStatus.OK, "Disabled in the application.", null);
        }
        if( checkResult!=null ){
            logResultOnChange(checkResult, remoteHost);
        }
        return checkResult;
    }

    /**
     * Writes an entry when status or message differs from the previous result, so the first run
     * always logs. lastResult is updated on each call, so the next comparison is against this
     * result.
     */
    private void logResultOnChange(CheckResult result, String remoteHost) {
        if(result.changed(lastResult.get())) {
            checkRequestLog.log(new CheckRequest(getName(), remoteHost, result));
        }
        lastResult.set(result);
    }

    public BooleanConfig getAcknowledged() {
        return acknowledged;
    }

    public String getName() {
        return monitorCheck.getName();
    }

    public MonitorCheck getMonitorCheck() {
        return monitorCheck;
    }

    public FunctionalArea getFunctionalArea() {
        return monitorCheck.getFunctionalArea();
    }

    public BooleanConfig getEnabled() {
        return enabled;
    }

    public Date getLastRequest() {
        return lastExternalRequestRef.get();
    }

    public CheckResult getLastCheckResult() {
        return lastResult.get();
    }

    public Class<?> getModuleClass() {
        return moduleClass;
    }
}
