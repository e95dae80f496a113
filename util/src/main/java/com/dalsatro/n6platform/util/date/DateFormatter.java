/*
 * Formats and parses dates with SimpleDateFormat, keeping one formatter per pattern per thread so
 * that no instance is shared across threads. Every public method fetches the calling thread's
 * formatter through getFormat and sets its time zone right before use, because later calls reuse
 * the same instance with different zones. The time zone comes from the instance default, a zone
 * ID, or a fixed millisecond offset cached in timeZones. The static RFC 1123 helpers go through a
 * shared GMT instance.
 */
package com.dalsatro.n6platform.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A convenient class to format/parse Dates to Strings in predetermined {@link TimeZone}s.
 * Good for generating N+ zones and associated DateFormat objects on the fly.
 */
public final class DateFormatter {

    // Date formatters are NOT thread safe, so this ensures you get an appropriate formatter
    private final ConcurrentMap<String, ThreadLocal<SimpleDateFormat>> formats = new ConcurrentHashMap<>();
    /**
     * Caches one SimpleTimeZone per offset so that repeated offsets reuse the same object.
     */
    private final ConcurrentMap<Integer, TimeZone> timeZones = new ConcurrentHashMap<>();
    private final TimeZone defaultTimeZone;

    public final static String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    public final static String DEFAULT_TIME_FORMAT_PATTERN = "HH:mm:ss";
    public final static String DEFAULT_DATE_TIME_FORMAT_PATTERN = DEFAULT_DATE_FORMAT_PATTERN + " " + DEFAULT_TIME_FORMAT_PATTERN;
    public final static String FILE_DATE_TIME_FORMAT_PATTERN = "yyyy-MM-dd-HH-mm-ss";
    private final static String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    public DateFormatter() {
        this(TimeZone.getTimeZone("GMT"));
    }

    public DateFormatter(TimeZone defaultTimeZone) {
        this.defaultTimeZone = defaultTimeZone;
    }

    private static final DateFormatter INSTANCE = new DateFormatter();

    public String formatDateTime(Date date) {
        // The cast selects the offset overload; a null offset means the default time zone.
        return format(date, DEFAULT_DATE_TIME_FORMAT_PATTERN, (Integer) null);
    }

    public static String formatDateTimeRfc1123(Date date) {
        return INSTANCE.format(date, PATTERN_RFC1123);
    }

    public static String formatDateRfc1123(Long time) {
        return formatDateTimeRfc1123(new Date(time));
    }

    public Date parse(String text, String format) {
        return parse(text, format, defaultTimeZone);
    }

    public Date parse(String text, String format, TimeZone timeZone) {
        try {
            SimpleDateFormat sf = getFormat(format);
            sf.setTimeZone(timeZone);
            return sf.parse(text);
        } catch (ParseException e) {
            throw new RuntimeException("To parse: " + text + ", format: " + format, e);
        }
    }

    /**
     * Uses the default timezone to format.
     */
    public String format(Date date, String format) {
        return format(date, format, (Integer) null);
    }

    public String format(Date date, String format, String timezoneId) {
        SimpleDateFormat sf = getFormat(format);
        // For an unrecognized ID, TimeZone.getTimeZone returns GMT rather than failing.
        TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
        sf.setTimeZone(timeZone);
        return sf.format(date);
    }

    public String format(Date date, String format, Integer offsetMillis) {
        SimpleDateFormat sf = getFormat(format);
        // Set TimeZone
        if (offsetMillis != null) {
            TimeZone timeZone = timeZones.get(offsetMillis);
            if (timeZone == null) {
                // The ID is GMT followed by the raw millisecond count; for example, an offset of
                // 3600000 gives GMT3600000.
                timeZone = new SimpleTimeZone(offsetMillis, "GMT" + offsetMillis);
                // Two threads may both build a zone for the same offset; put keeps the later one,
                // and both represent the same offset.
                timeZones.put(offsetMillis, timeZone);
            }
            sf.setTimeZone(timeZone);
        } else {
            sf.setTimeZone(defaultTimeZone);
        }
        return sf.format(date);
    }

    private SimpleDateFormat getFormat(String format) {

        // First lookup the format
        ThreadLocal<SimpleDateFormat> formatter = formats.get(format);
        if (formatter == null) {
            ThreadLocal<SimpleDateFormat> newFormatter = new ThreadLocal<SimpleDateFormat>();
            // putIfAbsent makes all threads share one ThreadLocal per pattern, even when several
            // create one at the same moment.
            formatter = formats.putIfAbsent(format, newFormatter);
            if (formatter == null) {
                formatter = newFormatter;
            }
        }

        // Now find the format for the thread
        SimpleDateFormat sf = formatter.get();
        if (sf == null) {
            // The RFC 1123 pattern is pinned to Locale.US so that day and month names come out in
            // English; other patterns use the default locale.
            sf = PATTERN_RFC1123.equals(format) ? new SimpleDateFormat(format, Locale.US) : new SimpleDateFormat(format);
            formatter.set(sf);
        }

        return sf;
    }

}
