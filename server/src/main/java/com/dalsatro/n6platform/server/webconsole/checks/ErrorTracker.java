/*
 * Counts matching entries added to a content log over a time window and turns that count into a
 * check status. When the log is a ContentLogImpl, a listener filters each new entry, records it in
 * the current EventCounter and stores the time of the latest error. check later reads the
 * counter's total and compares it with the configured threshold. It then builds a message and an
 * info map that holds a link back to the log. A new counter replaces the old one whenever the scan
 * period config changes.
 */
package com.dalsatro.n6platform.server.webconsole.checks;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogLink;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogImpl;
import com.dalsatro.n6platform.util.counter.EventCounter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Tracks errors in a content log and provides an aggregated check
 */
public class ErrorTracker<T> {
    /**
     * The counter is built with this span count and the scan period divided by it in ms; a
     * 30-minute period (1800000 ms) gives 60000.
     */
    private static final int NUMBER_OF_SPANS = 30;

    private final String name;
    private final ContentLog<T> errorLog;
    private final DurationConfig scanPeriod;
    private final IntegerConfig alertThreshHold;
    private final Map<String, Object> additionalInfo;
    /**
     * Wall-clock millis of the latest matching entry; it stays null until one arrives.
     */
    private final AtomicReference<Long> lastErrorTime = new AtomicReference<>();
    /**
     * Held in an AtomicReference because the scan period listener swaps in new counters while the
     * log listener and check read the current one.
     */
    private final AtomicReference<EventCounter> eventCounterRef = new AtomicReference<>();

    public ErrorTracker(String name, ContentLog<T> errorLog, DurationConfig scanPeriod, IntegerConfig alertThreshHold) {
        this(name, errorLog, scanPeriod, alertThreshHold, null);
    }

    public ErrorTracker(String name, ContentLog<T> errorLog, DurationConfig scanPeriod, IntegerConfig alertThreshHold, Map<String,Object> additionalInfo) {
        // The default filter accepts every entry.
        this(name, errorLog, scanPeriod, alertThreshHold, additionalInfo, f -> true);
    }

    public ErrorTracker(String name, ContentLog<T> errorLog, DurationConfig scanPeriod, IntegerConfig alertThreshHold, Map<String,Object> additionalInfo, Predicate<T> filterEventsMatcher) {
        this.name = name;
        this.errorLog = errorLog;
        this.scanPeriod = scanPeriod;
        this.alertThreshHold = alertThreshHold;
        this.additionalInfo = additionalInfo;
        this.eventCounterRef.set(createEventCounter(scanPeriod));
        // Counts gathered before a scan period change are dropped, because the new counter starts
        // empty.
        scanPeriod.addListener(() -> this.eventCounterRef.set(createEventCounter(scanPeriod)));

        // Only a ContentLogImpl gets a listener; for any other log nothing is tracked, so check
        // keeps reporting zero errors and OK.
        if (errorLog instanceof ContentLogImpl) {
            ((ContentLogImpl<T>) errorLog).addListener((t, currentTime) -> {
                if(filterEventsMatcher.test(t)) {
                    // The time is taken from System.currentTimeMillis, not from the currentTime
                    // value the listener receives.
                    this.lastErrorTime.set(System.currentTimeMillis());
                    this.eventCounterRef.get().trackEvent();
                }
            });
        }
    }

    private EventCounter createEventCounter(DurationConfig scanPeriod) {
        // The division is integer division, so a 100 ms period gives 3 ms spans.
        return new EventCounter(NUMBER_OF_SPANS, (int) (scanPeriod.getMilliseconds() / NUMBER_OF_SPANS));
    }

    public ErrorTrackerResult check() {
        long count = getCount();

        Map<String, Object> info;
        if(additionalInfo == null) {
            info = new HashMap<>();
        }else{
            info = new HashMap<>(additionalInfo);
        }

        String message = count+" "+name+" errors in the last "+ scanPeriod.toString();

        info.put("errors", count);
        info.put("critical threshHold", alertThreshHold.get());
        Long time = lastErrorTime.get();
        // The last error time is only reported while the count is above zero.
        if (count > 0 && time != null) {
            info.put("last error:Date", time);
            message+=". Last error " + new Date(lastErrorTime.get()) +".";
        }
        // The link points at the error log, is labelled with the scan period and carries the
        // period's length in ms; the other arguments are null.
        ContentLogLink link = new ContentLogLink(errorLog.getPath(), null, null, null, null,
                "Last " + scanPeriod.toString(true), null, scanPeriod.getMilliseconds());
        info.put("errorLog:ContentLogLink", link);

        // Zero errors is OK, fewer than the threshold is WARNING, and anything else is CRITICAL.
        // With a threshold of 5, counts of 1 to 4 give WARNING and 5 or more give CRITICAL. A
        // threshold of 0 or 1 makes any error CRITICAL.
        return new ErrorTrackerResult(count == 0 ? CheckStatus.OK : count < alertThreshHold.get() ? CheckStatus.WARNING : CheckStatus.CRITICAL, info, message);
    }

    private long getCount() {
        // The reference is read once, so cleanup and getTotalCount act on the same counter even if
        // a swap happens in between.
        EventCounter eventCounter = eventCounterRef.get();
        eventCounter.cleanup();
        return eventCounter.getTotalCount();
    }

    public String getName() {
        return name;
    }

    /**
     * Value returned by check; info is the map built there, handed over as is.
     */
    public static class ErrorTrackerResult {
        private final CheckStatus checkStatus;
        private final Map<String, Object> info;
        private final String message;

        public ErrorTrackerResult(CheckStatus checkStatus, Map<String, Object> info, String message) {
            this.checkStatus = checkStatus;
            this.info = info;
            this.message = message;
        }

        public CheckStatus getCheckStatus() {
            return checkStatus;
        }

        public Map<String, Object> getInfo() {
            return info;
        }

        public String getMessage() {
            return message;
        }
    }
}
