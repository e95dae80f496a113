/*
 * Turns a day-of-week field into a DayOfWeekElement, accepting either one day or a range of two,
 * each given as a three-letter name or a digit 1 to 7. Ranges are expanded to the full list of
 * days they cover, wrapping past the end of the week when needed, and text matching neither form
 * yields null.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfWeek;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DayOfWeekParser implements CronElementParser {

    private static final Pattern dayRange = Pattern.compile("(MON|TUE|WED|THU|FRI|SAT|SUN|[1-7])-(MON|TUE|WED|THU|FRI|SAT|SUN|[1-7])");
    private static final Pattern daySingle = Pattern.compile("(MON|TUE|WED|THU|FRI|SAT|SUN|[1-7])");

    /**
     * Circular scan order used to expand ranges; a range runs from its first day forward in this
     * order.
     */
    private static final DayOfWeek[] week =
            new DayOfWeek[]{
                    DayOfWeek.SUNDAY,
                    DayOfWeek.MONDAY,
                    DayOfWeek.TUESDAY,
                    DayOfWeek.WEDNESDAY,
                    DayOfWeek.THURSDAY,
                    DayOfWeek.FRIDAY,
                    DayOfWeek.SATURDAY
            };

    /**
     * Walks the week twice so a range may wrap: FRI-MON adds FRIDAY and SATURDAY, then SUNDAY at
     * index 7 and MONDAY at 8, and returns [FRIDAY, SATURDAY, SUNDAY, MONDAY]. A range whose two
     * ends are equal returns just that one day.
     */
    private List<DayOfWeek> dayRange(DayOfWeek first, DayOfWeek last) {
        List<DayOfWeek> days = new ArrayList<>();
        boolean inrange = false;
        for (int i = 0; i < week.length * 2; i++) {
            DayOfWeek dayOfWeek = week[i % week.length];
            if (dayOfWeek == first) {
                inrange = true;
            }
            if (inrange) {
                days.add(dayOfWeek);
                if (dayOfWeek == last) {
                    return days;
                }
            }
        }
        return days;
    }

    @Override
    public CronElement parse(String s, int position) {

        // Both patterns must match the whole text, so anything else, such as a comma list, falls
        // through to the null at the end.
        Matcher dayRangeMatcher = dayRange.matcher(s);
        if (dayRangeMatcher.matches()) {
            String from = dayRangeMatcher.group(1);
            String to = dayRangeMatcher.group(2);
            DayOfWeek first = Util.parseDayOfWeek(from);
            DayOfWeek last = Util.parseDayOfWeek(to);
            List<DayOfWeek> days = dayRange(first, last);
            return new DayOfWeekElement(days);
        }
        Matcher singleDayMatcher = daySingle.matcher(s);
        if (singleDayMatcher.matches()) {

            String day = singleDayMatcher.group();
            DayOfWeek dayOfWeek = Util.parseDayOfWeek(day);
            return new DayOfWeekElement(Collections.singleton(dayOfWeek));
        }
        return null;
    }
}
