package com.dalsatro.n6platform.server.core.dependencies;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.util.counter.EventCounter;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class keeps track for all 5 states and also calculates the error state.
 * The error state and the last error time can be used to signal the system state and display this on the
 * status page.
 *
 */
class ServerDependencyStateManager {
    public static final int ONE_MINUTE = 60000;

    /**
     * Null until the first incident or reset. Until then, getStateBasedOnLastMessage returns null
     * when no okay has been seen.
     */
    private final AtomicReference<ServerDependencyState> lastIssueState = new AtomicReference<>();
    private final AtomicLong lastMalFunction = new AtomicLong();
    private final AtomicLong lastUnreachable = new AtomicLong();
    private final AtomicLong lastUnavailable = new AtomicLong();
    private final AtomicLong lastUnauthorized = new AtomicLong();
    private final AtomicLong lastOkay = new AtomicLong();
    private final AtomicLong lastIssue = new AtomicLong();

    private final DurationConfig durationConfig;
    private final EventCounter eventCounter;


    public ServerDependencyStateManager(DurationConfig durationConfig) {
        this.durationConfig = durationConfig;
        // One bucket per started minute of the issue period, so 5 minutes gives 5 buckets and 90
        // seconds gives 2. Anything under a minute gives 1 bucket.
        this.eventCounter = new EventCounter((int) Math.max(1, (durationConfig.getMilliseconds() + ONE_MINUTE - 1) / ONE_MINUTE), ONE_MINUTE);
    }

    public void malfunction() {
        incident(lastMalFunction, ServerDependencyState.MAL_FUNCTIONAL);
    }

    public void unreachable() {
        incident(lastUnreachable, ServerDependencyState.UNREACHABLE);
    }

    public void unavailable() {
        incident(lastUnavailable, ServerDependencyState.UNAVAILABLE);
    }

    public void unauthorized() {
        incident(lastUnauthorized, ServerDependencyState.UNAUTHORIZED);
    }

    /**
     * Every issue kind shares lastIssue and lastIssueState, so the latest incident decides the
     * reported state.
     */
    private void incident(AtomicLong lastTime, ServerDependencyState issueState) {
        long now = System.currentTimeMillis();
        lastTime.set(now);
        lastIssue.set(now);
        lastIssueState.set(issueState);

        eventCounter.trackEvent();
    }

    public void reset() {
        lastMalFunction.set(0);
        lastUnavailable.set(0);
        lastUnreachable.set(0);
        lastUnauthorized.set(0);
        lastOkay.set(0);
        lastIssue.set(0);
        lastIssueState.set(ServerDependencyState.INITIAL);
    }

    public void okay() {
        // Does not clear lastIssue, so OK appears in getServerComponentState only after the issue
        // period has passed.
        lastOkay.set(System.currentTimeMillis());
    }

    public ServerDependencyState getServerComponentState() {
        if (lastIssue.get() == 0) {
            if (lastOkay.get() == 0) {
                return ServerDependencyState.INITIAL;
            }
            return ServerDependencyState.OK;

        }

        long now = System.currentTimeMillis();
        // if now is later than last error time with an error period then we found a valid state.
        if (lastIssue.get() < now - durationConfig.getMilliseconds()) {
            if (lastOkay.get() == 0) {
                return lastIssueState.get();
            }
            return ServerDependencyState.OK;
        }

        return lastIssueState.get();
    }

    public ServerDependencyState getStateBasedOnLastMessage() {
        // Equal timestamps favour the issue state.
        if (lastOkay.get() > lastIssue.get()) {
            return ServerDependencyState.OK;
        }

        return lastIssueState.get();
    }

    public Date getLastErrorTime() {
        long time = lastIssue.get();
        // Null when no issue has occurred since construction or the last reset.
        return time == 0 ? null : new Date(time) ;
    }

    public DurationConfig getIssuePeriod() {
        return durationConfig;
    }

    public long getErrorsInIssuePeriod() {
        // Drops buckets that have left the window before summing.
        this.eventCounter.cleanup();
        return eventCounter.getTotalCount();
    }
}
