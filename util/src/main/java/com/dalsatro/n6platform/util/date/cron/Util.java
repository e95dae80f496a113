package com.dalsatro.n6platform.util.date.cron;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared helpers of the cron parsers. Day numbers run 1 = Sunday .. 7 = Saturday.
 */
public class Util {

    private static final Map<String, Integer> MONTHS = new LinkedHashMap<>();
    private static final DayOfWeek[] DAYS = {DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY};

    static {
        String[] names = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        for (int i = 0; i < names.length; i++) {
            MONTHS.put(names[i], i + 1);
        }
    }

    private Util() {
    }

    public static Map<String, Integer> monthMap() {
        return MONTHS;
    }

    public static boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts MON..SUN and "1".."7"; anything else gives null.
     */
    public static DayOfWeek parseDayOfWeek(String value) {
        if (value == null) {
            return null;
        }
        if (tryParseInt(value)) {
            int day = Integer.parseInt(value);
            return day >= 1 && day <= 7 ? getDayOfWeek(day) : null;
        }
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().substring(0, 3).equals(value)) {
                return day;
            }
        }
        return null;
    }

    public static DayOfWeek getDayOfWeek(int day) {
        if (day < 1 || day > 7) {
            throw new IllegalArgumentException("Day of week values must be between 1 and 7, was " + day);
        }
        return DAYS[day - 1];
    }

    /**
     * The "W" rule: a Saturday moves to the Friday before and a Sunday to the Monday after, unless
     * that leaves the month, in which case it moves the other way.
     */
    public static ZonedDateTime getNearestWeekDayOfMonth(ZonedDateTime date) {
        int lastDay = date.toLocalDate().lengthOfMonth();
        switch (date.getDayOfWeek()) {
            case SATURDAY:
                return date.getDayOfMonth() == 1 ? date.plusDays(2) : date.minusDays(1);
            case SUNDAY:
                return date.getDayOfMonth() == lastDay ? date.minusDays(2) : date.plusDays(1);
            default:
                return date;
        }
    }

    /**
     * Strips a trailing _IN or _OUT and gives back the zone id in its real spelling.
     */
    public static String convertAndRemoveSuffix(String value) {
        String zone = value.replaceAll("_(IN|OUT)$", "");
        for (String id : ZoneId.getAvailableZoneIds()) {
            if (id.equalsIgnoreCase(zone)) {
                return id;
            }
        }
        return zone;
    }
}
