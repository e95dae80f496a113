/*
 * Converts dictionary date and datetime values into epoch milliseconds, and formats epoch values
 * back to ISO strings in UTC. Input is first tried as a plain decimal long, which is taken as
 * epoch milliseconds. Otherwise it is matched against a permissive ISO-like pattern whose pieces
 * are rebuilt into one canonical string for a fixed formatter. Results are memoized in a
 * per-thread map, except for time-only values whose result depends on today's date. A strict mode
 * rejects anything carrying a time of day, both for strings and for epoch values not at UTC
 * midnight.
 */
package com.dalsatro.n6platform.datadictionary.util.internal;

import com.dalsatro.n6platform.datadictionary.util.InvalidDictionaryFormatException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Values without an offset are treated as UTC. A value without a date part uses the current local date.
 * */
public final class DateParser {
    private static final String FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSS[xxx]";

    private DateParser() {
    }

    /**
     * The bracketed offset section is optional for the formatter, but dateFromString always
     * appends an offset, so every string it parses carries one.
     */
    private static final DateTimeFormatter ISO_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS[xxx]");

    private static final Pattern DATE_TIME_PATTERN = Pattern.compile("^(?<date>\\d{4}-\\d{2}-\\d{2})?" +
            "(T?(?<time>\\d{2}:\\d{2}(?<secs>:\\d{2})?)[.]?(?<millis>\\d{1,3})?)?(?<offset>[+-]\\d{2}:\\d{2})?$");

    // per-thread cache of parsed values, bounded to 10000 entries
    private static final ThreadLocal<Map<String, Long>> localCache = ThreadLocal.withInitial(new Supplier<Map<String, Long>>() {
        @Override
        public Map<String, Long> get() {
            // The map keeps insertion order, and removeEldestEntry drops the oldest inserted key
            // once an insertion pushes the size to 10001. Eviction is therefore first-in first-out
            // rather than least recently used. Being per thread, the map needs no locking.
            return new LinkedHashMap<String, Long>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    return super.size() > 10000;
                }
            };
        }
    });

    /**
     * Looks in the calling thread's cache first. On a miss it parses in lenient mode and stores
     * the result unless the value is time-only; a failed parse throws before anything is cached.
     */
    public static long toEpochMilli(String dateStr) {

        Long result = localCache.get().get(dateStr);
        if (result == null) {
            result = computeDate(dateStr, false);
            if (!dependsOnCurrentDate(dateStr)) {
                localCache.get().put(dateStr, result);
            }
        }
        return result;
    }

    public static long dateToEpochMilli(String dateStr, boolean rejectDateWithTime) {
        // Strict lookups skip the cache because cached entries were produced in lenient mode
        // without the time-of-day check, so a cached 2020-01-02T10:00 would otherwise pass. A
        // strict result that succeeds equals the lenient one, so storing it is harmless.
        Long result = rejectDateWithTime ? null : localCache.get().get(dateStr);
        if (result == null) {
            result = computeDate(dateStr, rejectDateWithTime);
            if (!dependsOnCurrentDate(dateStr)) {
                localCache.get().put(dateStr, result);
            }
        }
        return result;
    }

    // A successfully parsed value without a date part starts with 'T' or with "HH:".
    private static boolean dependsOnCurrentDate(String value) {
        // For example T10:00 and 10:00 are not cached because they resolve against today's date,
        // while 2020-01-02 has no colon at index 2 and is cached.
        return value.startsWith("T") || (value.length() > 2 && value.charAt(2) == ':');
    }

    private static long computeDate(final String value, boolean rejectDateWithTime) {
        // A string of digits with an optional sign is epoch milliseconds, so 86400000 yields
        // 1970-01-02T00:00Z; only non-numeric strings go to pattern parsing.
        OptionalLong parsedLong = DateParser.tryParseLong(value);
        if (parsedLong.isPresent()) {
            return validateDate(parsedLong.getAsLong(), rejectDateWithTime);
        }
        return dateFromString(value, rejectDateWithTime);
    }

    public static long validateDate(long timestamp, boolean rejectDateWithTime) {
        if (rejectDateWithTime) {
            ZonedDateTime dateTime = null;
            try {
                dateTime = Instant.ofEpochMilli(timestamp).atZone(ZoneOffset.UTC);
            } catch (Exception ignored) {
            }
            // In strict mode the instant must fall exactly on midnight UTC: 86400000 passes, while
            // 86400001 has one millisecond of day and is rejected. A conversion failure also
            // rejects, and lenient mode returns the timestamp unchanged.
            if (dateTime == null || dateTime.get(ChronoField.MILLI_OF_DAY) > 0) {
                throw new InvalidDictionaryFormatException("Value must be epoch milliseconds truncate to date");
            }
        }
        return timestamp;
    }

    public static void clearThreadLocalCache() {
        // Drops only the calling thread's map; that thread's next lookup starts with a fresh empty
        // one.
        localCache.remove();
    }

    private static long dateFromString(final String value, boolean rejectDateWithTime) {
        String result = "";
        String val = value;
        // A trailing Z is rewritten to +00:00 because the pattern's offset group accepts only a
        // signed hh:mm.
        if (!val.isEmpty() && val.charAt(val.length() - 1) == 'Z') {
            val = val.substring(0, val.length() - 1) + "+00:00";
        }
        Matcher matcher = DATE_TIME_PATTERN.matcher(val);
        // Every group is optional, so the empty string and a bare offset also match. Those have
        // neither date nor time and are rejected further down by the validDt check.
        if (matcher.matches()) {
            String date = matcher.group("date");
            String time = matcher.group("time");
            String secs = matcher.group("secs");
            String millis = matcher.group("millis");
            String offset = matcher.group("offset");
            boolean dateType = false;
            boolean validDt = false;
            //datetime offset can be out of valid diapason -24 hours to 24 hours
            //we need to fix this to 17 hours to prevent errors during parsing with DateTimeFormatter
            int overflowOffset = 0;

            if (date != null && !date.isEmpty()) {
                dateType = true;
                validDt = true;
                result += date;
            } else {
                // With no date part, today's date in the system default zone is combined with the
                // time, and with no offset that time is read as UTC.
                result += LocalDate.now().format(DateTimeFormatter.ISO_DATE);
            }

            if (rejectDateWithTime && (time != null && !time.isEmpty())) {
                throw new InvalidDictionaryFormatException("Value must be ISO compliant date (yyyy-MM-dd)");
            } else {
                if (time != null && !time.isEmpty()) {
                    dateType = false;
                    validDt = true;
                    result += "T";
                    result += time;
                    // A missing seconds part becomes :00, so 10:30 is turned into 10:30:00 to fit
                    // the fixed HH:mm:ss formatter pattern.
                    if (secs == null || secs.isEmpty()) {
                        result += ":00";
                    }
                } else {
                    result += "T00:00:00";
                }
            }

            if (millis != null && !millis.isEmpty()) {
                // Digits after the point are a fraction, so they are right-padded: .5 becomes
                // .500, which is 500 ms.
                result += "." + padWithZeroes(millis);
            } else {
                result += ".000";
            }

            if (offset != null && !offset.isEmpty()) {
                // The first three characters are sign and hour, so -05:30 gives -5 and +19:00
                // gives 19; the minutes are not inspected here.
                int offsetHour = Integer.parseInt(offset.substring(0, 3));
                int absOffset = Math.abs(offsetHour);
                if (absOffset >= 24) {
                    throw new InvalidDictionaryFormatException("Invalid format. Offset could not be bigger than 24: " + val);
                }
                // Hours 18 to 23 are clamped to 17 because ZoneOffset allows at most 18:00, and 17
                // plus up to 59 minutes stays inside that range. For 10:00+19:00, overflowOffset
                // is 2: parsing with +17:00 gives 17:00Z of the previous day, and subtracting 2
                // hours yields the correct 15:00Z. For -19:00, overflowOffset is -2 and two hours
                // are added.
                if (absOffset > 17) {
                    //use difference between 17 and overflowed number so we can subtract it from parsed date and keep timezone part intact
                    overflowOffset = offsetHour > 0 ? offsetHour - 17 : offsetHour + 17;
                    offset = DictUtils.replaceOnce(offset, String.valueOf(absOffset), "17");
                }
                result += offset;
            } else {
                result += "+00:00"; //UTC timezone
            }

            if (!validDt) {
                throw new InvalidDictionaryFormatException("Value must be ISO 8601 compliant date/datetime or epoch milliseconds");
            }

            OffsetDateTime dateTime = OffsetDateTime.parse(result, ISO_DATE_TIME_FORMATTER);
            dateTime = dateTime.minusHours(overflowOffset);

            Instant instant = dateTime.toInstant();

            // Date-only input is truncated to the UTC day, so 2020-01-02 yields midnight UTC of
            // that day; a value with a time keeps its exact instant.
            if (dateType) {
                instant = instant.truncatedTo(ChronoUnit.DAYS);
            }

            return instant.toEpochMilli();
        } else {
            throw new InvalidDictionaryFormatException("Value must be ISO 8601 compliant date/datetime or epoch milliseconds");
        }
    }

    // parses a decimal long without throwing; empty result on any invalid input or overflow
    public static OptionalLong tryParseLong(String value) {
        if (value == null) {
            return OptionalLong.empty();
        }
        // Digits accumulate as a negative number so that Long.MIN_VALUE, whose magnitude exceeds
        // Long.MAX_VALUE, can be reached; the sign is flipped at the end for positive input.
        long result = 0;
        boolean negative = false;
        int i = 0, len = value.length();
        long limit = -Long.MAX_VALUE;
        if (len > 0) {
            char firstChar = value.charAt(0);
            if (firstChar < '0') { // Possible leading sign
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else if (firstChar != '+') return OptionalLong.empty();

                // A lone sign such as - or + is not a number.
                if (len == 1) {
                    return OptionalLong.empty();
                }
                i++;
            }
            // multmin and limit catch overflow before it happens: 9223372036854775808 returns
            // empty, while -9223372036854775808 returns Long.MIN_VALUE.
            long multmin = limit / 10;
            while (i < len) {
                // Character.digit also accepts non-ASCII Unicode decimal digits, counting each as
                // its digit value; any other character makes the whole result empty.
                int digit = Character.digit(value.charAt(i++), 10);
                if (digit < 0) {
                    return OptionalLong.empty();
                }
                if (result < multmin) {
                    return OptionalLong.empty();
                }
                result *= 10;
                if (result < limit + digit) {
                    return OptionalLong.empty();
                }
                result -= digit;
            }
            return OptionalLong.of(negative ? result : -result);
        } else {
            return OptionalLong.empty();
        }
    }

    /**
     * Right-pads a one- to three-digit fraction to three digits: 5 becomes 500 and 05 becomes 050.
     */
    private static String padWithZeroes(String millis) {
        int length = millis.length();
        if (length == 3) {
            return millis;
        }
        if (length == 2) {
            return millis + "0";
        }
        return millis + "00";
    }

    /**
     * Both overloads render the calendar date in UTC, not in the system zone, and map null to
     * null; for example 86399999 ms gives 1970-01-01.
     */
    public static String formatToISODate(Date dt) {
        return dt == null ? null : DateTimeFormatter.ISO_DATE.format(
                dt.toInstant().atOffset(ZoneOffset.UTC).toLocalDate());
    }

    public static String formatToISODate(Long epochMilli) {
        return epochMilli == null ? null : DateTimeFormatter.ISO_DATE.format(
                Instant.ofEpochMilli(epochMilli).atOffset(ZoneOffset.UTC).toLocalDate());
    }

    /**
     * Both overloads print the full UTC date-time with offset Z, adding fractional seconds only
     * when they are non-zero; for example 0 gives 1970-01-01T00:00:00Z.
     */
    public static String formatToISODateTime(Date dt) {
        return dt == null ? null : DateTimeFormatter.ISO_DATE_TIME.format(
                dt.toInstant().atOffset(ZoneOffset.UTC));
    }

    public static String formatToISODateTime(Long epochMilli) {
        return epochMilli == null ? null : DateTimeFormatter.ISO_DATE_TIME.format(
                Instant.ofEpochMilli(epochMilli).atOffset(ZoneOffset.UTC));
    }

}
