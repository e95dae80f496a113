/*
 * Measures wall-clock time between two epoch-millisecond marks, where an end of 0 means the timing
 * is still open. It keeps named lists of child timings. readableTime turns a millisecond count
 * into a short string with a unit suffix.
 */
package com.dalsatro.n6platform.util.tracer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Timing {
    private final long startEpocMillis;
    private long endEpocMillis;

    private final Map<String, List<Timing>> subTimings = new HashMap<>();

    public Timing(long startEpocMillis, long endEpocMillis) {
        this.startEpocMillis = startEpocMillis;
        this.endEpocMillis = endEpocMillis;
    }

    /**
     * An end of 0 leaves the timing open, so accumulatedMillis counts up to the current time.
     */
    public static Timing start() {
        return new Timing(System.currentTimeMillis(), 0);
    }


    public long startTimeMillis() {
        return startEpocMillis;
    }

    public long stopTimeMillis() {
        return endEpocMillis;
    }

    public long accumulatedMillis() {
        if (this.endEpocMillis > 0) {
            return this.endEpocMillis - this.startEpocMillis;
        } else {
            return System.currentTimeMillis() - this.startEpocMillis;
        }
    }

    public Duration accumulatedDuration() {
        return Duration.ofMillis(accumulatedMillis());
    }

    public void addSubTiming(String subTimingName, Timing timing) {
        // Adding under the same name again appends to that name's list, in the order of the calls.
        subTimings.computeIfAbsent(subTimingName, (s) -> new ArrayList<>()).add(timing);
    }

    public List<Timing> getSubTimings(String subTimingName) {
        // An unknown name returns null, not an empty list.
        return this.subTimings.get(subTimingName);
    }

    public Map<String, List<Timing>> getSubTimingsByName() {
        return this.subTimings;
    }

    public String readableTime() {
        return readableTime(accumulatedMillis());
    }

    public static String readableTime(long millis) {
        // For example, 90000000 ms gives 1.0416 days, which formats as "1.0 d".
        if (millis >= 86400000L) {
            return format(millis * 1D / (24 * 60 * 60 * 1000)) + " d";
        } else if (millis >= 3600000L) {    // 60 mins
            // For example, 5400000 ms gives "1:30 h". Minutes are not zero-padded, so 3900000 ms
            // gives "1:5 h".
            long hours = (long) Math.floor(millis * 1D / (60 * 60 * 1000));
            long minutes = (long) Math.floor((millis * 1D / (60 * 1000)) % 60);
            return hours + (minutes > 0 ? ":" + minutes : "") + " h";
        } else if (millis >= 60000L) {        // 1 min
            long minutes = (long) Math.floor(millis * 1D / (60 * 1000));
            long seconds = (long) Math.floor((millis * 1D / (1000)) % 60);
            // Zero seconds are omitted, so 120000 ms gives "2 m".
            return minutes + (seconds > 0 ? ":" + seconds : "") + " m";
        } else if (millis >= 1000L) {         // 1 sec
            // For example, 1500 ms gives "1.5 s".
            return format(millis * 1D / (1000)) + " s";
        } else {
            return millis + " ms";
        }
    }

    private static String format(double value) {
        // "%.2g" keeps two significant digits and uses the default locale's decimal separator.
        return String.format("%.2g", value);
    }
}
