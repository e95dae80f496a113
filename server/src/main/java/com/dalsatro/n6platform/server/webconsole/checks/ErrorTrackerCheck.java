/*
 * Turns one or more ErrorTrackers into a single MonitorCheck. Each run asks the provider for the
 * current trackers and checks each one, keeping the worst status through CheckStatus.merge. It
 * puts each tracker's info map under that tracker's name and joins the messages with commas. A
 * provider, instead of a fixed list, lets the set of trackers change between runs.
 */
package com.dalsatro.n6platform.server.webconsole.checks;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorTrackerCheck implements MonitorCheck {

    private final String name;
    private final FunctionalArea functionalArea;
    private final ErrorTrackerProvider errorTrackerProvider;
    private final Map<String, Object> additionalCheckInfo;

    public ErrorTrackerCheck(String name, FunctionalArea functionalArea, ErrorTracker errorTracker, Map<String, Object> additionalCheckInfo) {
        // A single tracker is wrapped in a one-element list.
        this(name, functionalArea, Collections.singletonList(errorTracker), additionalCheckInfo);
    }

    public ErrorTrackerCheck(String name, FunctionalArea functionalArea, List<ErrorTracker> errorTrackers, Map<String, Object> additionalCheckInfo) {
        // The same list object is returned on every run, so later changes made to it are seen by
        // run.
        this(name, functionalArea, () -> errorTrackers, additionalCheckInfo);
    }

    public ErrorTrackerCheck(String name, FunctionalArea functionalArea, ErrorTrackerProvider errorTrackerProvider, Map<String, Object> additionalCheckInfo) {
        this.name = name;
        this.functionalArea = functionalArea;
        this.errorTrackerProvider = errorTrackerProvider;
        this.additionalCheckInfo = additionalCheckInfo;
    }

    @Override
    public CheckResult run() {
        // Starts at OK, so an empty tracker list yields OK with an empty message.
        CheckStatus checkStatus = CheckStatus.OK;
        StringBuilder message = new StringBuilder();
        boolean first = true;
        // When additional info is supplied, tracker entries are written into a fresh copy of that
        // map for each run.
        Map<String, Object> info = additionalCheckInfo == null ? new HashMap<>() : new HashMap<>(additionalCheckInfo);
        for (ErrorTracker errorTracker : errorTrackerProvider.getErrorTrackers()) {
            final ErrorTracker.ErrorTrackerResult trackerResult = errorTracker.check();
            checkStatus = checkStatus.merge(trackerResult.getCheckStatus());
            // Trackers that share a name overwrite each other's entry, and a tracker name equal to
            // a key of additionalCheckInfo replaces that entry.
            info.put(errorTracker.getName(), trackerResult.getInfo());

            // A separator goes only between messages: two trackers give "msgA, msgB".
            if (first) {
                first = false;
            } else {
                message.append(", ");
            }
            message.append(trackerResult.getMessage());
        }
        return new CheckResult(checkStatus, message.toString(), StructuredInfoUtils.fromMap(info));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FunctionalArea getFunctionalArea() {
        return functionalArea;
    }
}
