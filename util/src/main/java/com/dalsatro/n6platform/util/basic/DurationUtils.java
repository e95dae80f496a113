/*
 * Parses duration strings made of a number and a one-letter unit, and either turns them into
 * milliseconds or shifts a Date by them; also formats millisecond spans for display. All parsing
 * goes through the shared PATTERN. durationToMillis uses fixed unit lengths while the Date methods
 * use calendar arithmetic, so the two can disagree for months, years and across daylight-saving
 * changes.
 */
package com.dalsatro.n6platform.util.basic;

import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"PMD.ShortClassName", "PMD.CyclomaticComplexity"})
public class DurationUtils {

    // "21 h", "7d", "2w", "6M", "4y", "12 s"
    private static final Pattern PATTERN = Pattern.compile("([0-9]+)\\s?([hdwmyMs])");

    // Input for which StringUtils.isBlank holds passes without any check.
    public static void assertDuration(String duration) {
        if (!StringUtils.isBlank(duration)) {
            Matcher matcher = PATTERN.matcher(duration);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid duration format " + duration);
            }
        }
    }

    public static Date minusDuration(Date date, String duration) {
        return adjustDuration(date, duration, true);
    }

    public static Date addDuration(Date date, String duration) {
        return adjustDuration(date, duration, false);
    }

    public static long durationToMillis(String duration) {
        Matcher matcher = PATTERN.matcher(duration);
        if (matcher.matches()) {
            // Digits beyond the int range make parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            final int pAmount = Integer.parseInt(matcher.group(1));
            final String unit = matcher.group(2).trim();
            switch (unit) {
                case "s":
                    return TimeUnit.SECONDS.toMillis(pAmount);
                case "m":
                    return TimeUnit.MINUTES.toMillis(pAmount);
                case "h":
                    return TimeUnit.HOURS.toMillis(pAmount);
                case "d":
                    return TimeUnit.DAYS.toMillis(pAmount);
                case "w":
                    // Weeks, months and years use ChronoUnit's fixed estimates, e.g. "1M" is
                    // 2,629,746,000 ms and "1y" is 31,556,952,000 ms; multiplying by a long avoids
                    // int overflow.
                    return pAmount * ChronoUnit.WEEKS.getDuration().toMillis();
                case "M":
                    return pAmount * ChronoUnit.MONTHS.getDuration().toMillis();
                case "y":
                    return pAmount * ChronoUnit.YEARS.getDuration().toMillis();
            }
        }
        // Reached only when the pattern does not match, since the switch covers every unit letter
        // the pattern allows.
        throw new IllegalArgumentException("Invalid duration format " + duration);
    }

    private static Date adjustDuration(Date date, String duration, boolean minus) {
        Matcher matcher = PATTERN.matcher(duration);
        if (matcher.matches()) {
            Integer pAmount = Integer.valueOf(matcher.group(1));
            final int amount;
            // Subtracting is done by negating the amount, so "2d" with minus set gives -2 days.
            amount = minus ? -1 * pAmount : pAmount;
            final String unit = matcher.group(2).trim();
            switch (unit) {
                case "s":
                    return add(date, Calendar.SECOND, amount);
                case "m":
                    return add(date, Calendar.MINUTE, amount);
                case "h":
                    return add(date, Calendar.HOUR, amount);
                case "d":
                    return add(date, Calendar.DAY_OF_MONTH, amount);
                case "w":
                    return add(date, Calendar.WEEK_OF_YEAR, amount);
                case "M":
                    // Calendar.add clamps to the last valid day, so Jan 31 plus "1M" lands on Feb
                    // 28 or 29.
                    return add(date, Calendar.MONTH, amount);
                case "y":
                    return add(date, Calendar.YEAR, amount);
            }
        }
        throw new IllegalArgumentException("Invalid duration format " + duration);
    }

    private static Date add(Date date, int calendarField, int amount) {
        // Uses the default time zone and locale; the passed Date is left unchanged and a new Date
        // is returned.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    // Shows the largest unit that is at least one, with the next unit zero-padded and the rest
    // truncated: 90,061,000 ms gives "1:01 d", 3,725,000 ms gives "1:02 h", 1,500 ms gives "1 s"
    // and 250 ms gives "250 ms".
    public static String humanReadable(long millis) {
        String s = "",
                prefix = "";
        // Negative spans are formatted by their magnitude with a leading "-".
        if (millis < 0) {
            prefix = "-";
            millis = Math.abs(millis);
        }
        if (millis >= TimeUnit.DAYS.toMillis(1)) {
            long days = millis / TimeUnit.DAYS.toMillis(1),
                    hours = (millis / TimeUnit.HOURS.toMillis(1)) % 24;
            s = days + ":" + (hours < 10 ? "0" : "") + hours + " d";
        } else if (millis >= TimeUnit.HOURS.toMillis(1)) {
            long hours = millis / TimeUnit.HOURS.toMillis(1),
                    minutes = (millis / TimeUnit.MINUTES.toMillis(1)) % 60;
            s = hours + ":" + (minutes < 10 ? "0" : "") + minutes + " h";
        } else if (millis >= TimeUnit.MINUTES.toMillis(1)) {
            long minutes = millis / TimeUnit.MINUTES.toMillis(1),
                    seconds = (millis / TimeUnit.SECONDS.toMillis(1)) % 60;
            s = minutes + ":" + (seconds < 10 ? "0" : "") + seconds + " m";
        } else if (millis >= TimeUnit.SECONDS.toMillis(1)) {
            s = millis / TimeUnit.SECONDS.toMillis(1) + " s";
        } else {
            s = millis + " ms";
        }
        return prefix + s;
    }

}
