/*
 * Supplies the trackers an ErrorTrackerCheck evaluates, queried anew on each run.
 */
package com.dalsatro.n6platform.server.webconsole.checks;

import java.util.List;

public interface ErrorTrackerProvider {
    List<ErrorTracker> getErrorTrackers();
}
