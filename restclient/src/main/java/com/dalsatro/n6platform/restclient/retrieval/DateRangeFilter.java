/*
 * Holds one named date range with at least one bound set, and its static helpers turn a list of
 * ranges into three comma-joined strings: field names, start bounds and end bounds. Bounds are
 * written as epoch milliseconds, or as the literal "null" when open. All three strings are built
 * from the same list in the same order, so the nth entry of each describes the same range.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to hold date range per rangeField
 */
public class DateRangeFilter {

    private final String rangeField;
    private final Date from;
    private final Date to;

    public DateRangeFilter(String rangeField, Date from, Date to) {
        this.rangeField = AssertionUtils.notNull(rangeField, "rangeField");
        // One open bound is allowed, so a range with only a start or only an end is valid.
        if (from == null && to == null) {
            throw new NullPointerException("Fields from and to cannot both be null for rangeField " + rangeField);
        }
        this.from = from;
        this.to = to;
    }

    public String getRangeField() {
        return rangeField;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public static String getRangeFields(List<DateRangeFilter> ranges) {
        var rangeFields = new ArrayList<String>(ranges.size());
        for (DateRangeFilter range : ranges) {
            rangeFields.add(range.rangeField);
        }
        return String.join(",", rangeFields);
    }

    public static String getFrom(List<DateRangeFilter> ranges) {
        var fromStrings = new ArrayList<String>(ranges.size());
        for (DateRangeFilter range : ranges) {
            // For a first range with no start and a second starting at Date(1000), this gives
            // "null,1000".
            fromStrings.add(range.from == null ? "null" : String.valueOf(range.from.getTime()));
        }
        return String.join(",", fromStrings);
    }

    public static String getTo(List<DateRangeFilter> ranges) {
        var toStrings = new ArrayList<String>(ranges.size());
        for (DateRangeFilter range : ranges) {
            toStrings.add(range.to == null ? "null" : String.valueOf(range.to.getTime()));
        }
        return String.join(",", toStrings);
    }
}
