package com.dalsatro.n6platform.util.date.cron;

import com.dalsatro.n6platform.util.date.cron.dayOfMonth.DayOfMonthNumberParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.DayOfMonthWeekdayNumberParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.IncrementDayOfMonthParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.LastDayOfMonth;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.LastDayOfMonthParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.LastWeekDayOfMonth;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.LastWeekDayOfMonthParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.LastWeekDayOffsetParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.NextDayOfMonthParser;
import com.dalsatro.n6platform.util.date.cron.dayOfMonth.NthDayOfMonthParser;
import com.dalsatro.n6platform.util.date.cron.dayOfWeek.DayOfWeekParser;
import com.dalsatro.n6platform.util.date.cron.dayOfWeek.LastDayOfWeekParser;
import com.dalsatro.n6platform.util.date.cron.dst.DstParser;
import com.dalsatro.n6platform.util.date.cron.generic.IncrementParser;
import com.dalsatro.n6platform.util.date.cron.generic.RangeParser;
import com.dalsatro.n6platform.util.date.cron.generic.SingleParser;
import com.dalsatro.n6platform.util.date.cron.month.MonthIncrementParser;
import com.dalsatro.n6platform.util.date.cron.month.MonthRangeParser;
import com.dalsatro.n6platform.util.date.cron.month.MonthSingleParser;
import com.dalsatro.n6platform.util.date.cron.year.YearIncrementParser;
import com.dalsatro.n6platform.util.date.cron.year.YearRangeParser;
import com.dalsatro.n6platform.util.date.cron.year.YearSingleParser;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides a parser and evaluator for unix-like cron expressions. Cron
 * expressions provide the ability to specify complex time combinations such as
 * "At 8:00am every Monday through Friday" or "At 1:30am every last Friday of
 * the month".
 * <P>
 * Cron expressions are comprised of 6 required fields and two optional fields
 * separated by white space. The fields respectively are described as follows:
 * 
 * <pre>
 * <table cellspacing="8">
 *   <tr>
 *     <th align="left">Field Name</th>
 *     <th align="left">&nbsp;</th>
 *     <th align="left">Allowed Values</th>
 *     <th align="left">&nbsp;</th>
 *     <th align="left">Allowed Special Characters</th>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Seconds</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>0-59</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * /</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Minutes</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>0-59</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * /</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Hours</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>0-23</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * /</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Day-of-month</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>1-31</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * ? / L W C(inactive)</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Month</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>1-12 or JAN-DEC</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * /</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Day-of-Week</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>1-7 or SUN-SAT</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * ? / L C #</code></td>
 *   </tr>
 *   <tr>
 *     <td align="left"><code>Year (Optional)</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>empty, 1970-2099</code></td>
 *     <td align="left">&nbsp;</td>
 *     <td align="left"><code>, - * /</code></td>
 *   </tr>
 * </table>
 * </pre>
 * 
 * <P>
 * The '*' character is used to specify all values. For example, "*" in the
 * minute field means "every minute".
 * <P>
 * The '?' character is allowed for the day-of-month and day-of-week fields. It
 * is used to specify 'no specific value'. This is useful when you need to
 * specify something in one of the two fields, but not the other.
 * <P>
 * The '-' character is used to specify ranges For example "10-12" in the hour
 * field means "the hours 10, 11 and 12".
 * <P>
 * The ',' character is used to specify additional values. For example
 * "MON,WED,FRI" in the day-of-week field means "the days Monday, Wednesday, and
 * Friday".
 * <P>
 * The '/' character is used to specify increments. For example "0/15" in the
 * minute field means "the minutes 0, 15, 30, and 45". And "5/15" in the minute
 * field means "the minutes 5, 20, 35, and 50". Specifying '*' before the '/' is
 * equivalent to specifying 0 is the value to start with. Essentially, for each
 * field in the expression, there is a set of numbers that can be turned on or
 * off. For seconds and minutes, the numbers range from 0 to 59. For hours 0 to
 * 23, for days of the month 0 to 31, and for months 1 to 12. The "/" character
 * simply helps you turn on every "nth" value in the given set. Thus "7/6" in
 * the month field only turns on month "7", it does NOT mean every 6th month,
 * please note that subtlety.
 * <P>
 * The 'L' character is allowed for the day-of-month and day-of-week fields.
 * This character is short-hand for "last", but it has different meaning in each
 * of the two fields. For example, the value "L" in the day-of-month field means
 * "the last day of the month" - day 31 for January, day 28 for February on
 * non-leap years. If used in the day-of-week field by itself, it simply means
 * "7" or "SAT". But if used in the day-of-week field after another value, it
 * means "the last xxx day of the month" - for example "6L" means "the last
 * friday of the month". When using the 'L' option, it is important not to
 * specify lists, or ranges of values, as you'll get confusing results.
 * <P>
 * <EM>The 'W' character (day-of-month) old is not supported!!!</EM>
 * <P>
 * The 'W' character (day-of-month) is re-added and has corrected implementation.
 * <P>
 * <EM>The 'C' character is inactive</EM>
 * <P>
 * The 'L' character and 'W' character can also be combined in the day-of-month
 * field to yield 'LW', which translates to "last weekday of the month".
 * <P>
 * The '#' character is allowed for the day-of-week field. This character is
 * used to specify "the 1st Monday of each point" (at 8:00 AM) the the month,
 * for example the value '2#1'
 * <P>
 * <b>NOTES:</b>
 * <ul>
 * <li>Support for specifying both a day-of-week and a day-of-month value is not
 * complete (you'll need to use the '?' character in one of these fields).
 * <li>Overflowing ranges is supported - that is, having a larger number on the
 * left hand side than the right. You might do 22-2 to catch 10 o'clock at night
 * until 2 o'clock in the morning, or you might have NOV-FEB. It is very
 * important to note that overuse of overflowing ranges creates ranges that
 * don't make sense and no effort has been made to determine which interpretation
 * CronExpression chooses. An example would be specifying seconds from 3 to 1.
 * </ul>
 * <p>
 * <b>For example</b> <blockquote>
 * <table border="1" cellspacing="0" cellpadding="8">
 * <tr align="center" valign="top">
 * <th>&nbsp;&nbsp;&nbsp;&nbsp;Expression&nbsp;&nbsp;&nbsp;&nbsp;</td>
 * <th>&nbsp;&nbsp;&nbsp;&nbsp;Means&nbsp;&nbsp;&nbsp;&nbsp;</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 0 12 * * ?</code></td>
 * <td>Fire at 12:00 (noon) every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 ? * *</code></td>
 * <td>Fire at 10:15am every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 * * ?</code></td>
 * <td>Fire at 10:15am every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 * * ? *</code></td>
 * <td>Fire at 10:15am every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 * * ? 2005</code></td>
 * <td>Fire at 10:15am every day during the year 2005</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 * 14 * * ?</code></td>
 * <td>Fire every minute starting at 2pm and ending at 2:59pm, every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 0/5 14 * * ?</code></td>
 * <td>Fire every 5 minutes starting at 2pm and ending at 2:55pm, every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 0/5 14,18 * * ?</code></td>
 * <td>Fire every 5 minutes starting at 2pm and ending at 2:55pm, AND fire
 * every 5 minutes starting at 6pm and ending at 6:55pm, every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 0-5 14 * * ?</code></td>
 * <td>Fire every minute starting at 2pm and ending at 2:05pm, every day</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 10,44 14 ? 3 WED</code></td>
 * <td>Fire at 2:10pm and at 2:44pm every Wednesday in the month of March.</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 ? * MON-FRI</code></td>
 * <td>Fire at 10:15am every Monday, Tuesday, Wednesday, Thursday and Friday</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 15 * ?</code></td>
 * <td>Fire at 10:15am on the 15th day of every month</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 L * ?</code></td>
 * <td>Fire at 10:15am on the last day of every month</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 L-2 * ?</code></td>
 * <td>Fire at 10:15am on the 2nd-to-last day of every month</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 ? * 6L</code></td>
 * <td>Fire at 10:15am on the last Friday of every month</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 ? * 6L 2002-2005</code></td>
 * <td>Fire at 10:15am on every last friday of every month during the years 2002,
 * 2003, 2004 and 2005</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 15 10 ? * 6#3</code></td>
 * <td>Fire at 10:15am on the third Friday of every month</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 0 12 1/5 * ?</code></td>
 * <td>Fire at 12 pm (noon) every 5 days every month, starting on the first day of
 * the month.</td>
 * </tr>
 * <tr>
 * <td align="center"><code>0 11 11 11 11 ?</code></td>
 * <td>Fire every November 11th at 11:11am.</td>
 * </tr>
 * </table>
 * </blockquote>
 * <p>
 * Pay attention to the effects of '?' and '*' in the day-of-week and
 * day-of-month fields!
 * </p>
 * <p>
 * <b>NOTES:</b>
 * <ul>
 * <li>Support for specifying both a day-of-week and a day-of-month value is not
 * complete (you'll need to use the '?' character in one of these fields).
 * <li>Be careful when setting fire times between mid-night and 1:00 AM -
 * "daylight savings" can cause a skip or a repeat depending on whether the time
 * moves back or jumps forward.
 * </ul>
 * </p>
 * 
 * @see TimeZone
 * @see java.util.Date
 * @see java.util.GregorianCalendar
 */
public final class CronExpression implements Serializable, Cloneable {

    private static final long serialVersionUID = 12423409423L;

    /**
     * Field indices in token order. buildExpression counts upward through them, so their order
     * must match the order of fields in the expression.
     */
    protected static final int SECOND = 0;
    protected static final int MINUTE = 1;
    protected static final int HOUR = 2;
    protected static final int DAY_OF_MONTH = 3;
    protected static final int MONTH = 4;
    protected static final int DAY_OF_WEEK = 5;
    protected static final int YEAR = 6;
    protected static final int DST = 7;
    protected static final int ALL_SPEC_INT = 99; // '*'
    protected static final int NO_SPEC_INT = 98; // '?'
    protected static final Integer ALL_SPEC = ALL_SPEC_INT;
    protected static final Integer NO_SPEC = NO_SPEC_INT;

    /**
     * Kept upper-cased. Together with the time zone, this text alone decides equals and hashCode.
     */
    private final String cronExpression;
    private ZoneId timeZone = null;
    protected transient boolean lastdayOfWeek = false;
    protected transient int nthdayOfWeek = 0;
    protected transient boolean nearestWeekday = false;
    protected transient int lastdayOffset = 0;
    protected transient boolean expressionParsed = false;

    /**
     * These lists are transient, so they are not serialized. buildExpression creates any list that
     * is null.
     */
    private transient List<CronElement> seconds;
    private transient List<CronElement> minutes;
    private transient List<CronElement> hours;

    private transient List<CronElement> daysOfMonth;
    private transient List<CronElement> months;
    private transient List<CronElement> daysOfWeek;
    private transient List<CronElement> years;
    private transient List<CronElement> dsts;

    /**
     * Holds the parser classes that matched any value, across all fields. validateParseRules reads
     * it.
     */
    private transient Set<Class<?>> matchedParsers = new HashSet<>();

    /**
     * Set once, when the class loads, to 100 years after the current year. A search that passes
     * this year returns null.
     */
    public static final int MAX_YEAR = LocalDate.now().getYear() + 100;

    /**
     * The order of each list is the order parsers are tried in. Reordering can change which
     * element a value becomes.
     */
    private static final ArrayList<CronElementParser> dayOfMonthParsers = new ArrayList<>();
    private static final ArrayList<CronElementParser> yearParsers = new ArrayList<>();
    private static final ArrayList<CronElementParser> dstParsers = new ArrayList<>();
    private static final ArrayList<CronElementParser> dayOfWeekParsers;
    private static final ArrayList<CronElementParser> secondParsers;
    private static final ArrayList<CronElementParser> minuteParsers;
    private static final ArrayList<CronElementParser> hourParsers;
    private static final ArrayList<CronElementParser> monthParsers;

    static {
        // List order matters here: within each list, an earlier parser takes any value it accepts
        // before later parsers see it.
        dstParsers.add(new DstParser());
        yearParsers.add(new YearSingleParser());
        yearParsers.add(new YearRangeParser());
        yearParsers.add(new YearIncrementParser());
        dayOfMonthParsers.add(new DayOfMonthNumberParser());
        dayOfMonthParsers.add(new DayOfMonthWeekdayNumberParser());
        dayOfMonthParsers.add(new LastDayOfMonthParser());
        dayOfMonthParsers.add(new LastWeekDayOfMonthParser());
        dayOfMonthParsers.add(new IncrementDayOfMonthParser());
        dayOfMonthParsers.add(new NextDayOfMonthParser());
        dayOfMonthParsers.add(new LastWeekDayOffsetParser());
        dayOfMonthParsers.add(new NthDayOfMonthParser());
        dayOfWeekParsers = new ArrayList<>();
        dayOfWeekParsers.add(new LastDayOfWeekParser());
        dayOfWeekParsers.add(new DayOfWeekParser());
        dayOfWeekParsers.add(new NthDayOfMonthParser());
        dayOfWeekParsers.add(new IncrementDayOfMonthParser()); // It works after NthDayOfMonth, since '#' is
                                                                  // unknown for this element
        secondParsers = new ArrayList<>();
        secondParsers.add(new SingleParser(ChronoField.SECOND_OF_MINUTE, ChronoUnit.MINUTES));
        secondParsers.add(new RangeParser(ChronoField.SECOND_OF_MINUTE, ChronoUnit.MINUTES));
        secondParsers.add(new IncrementParser(ChronoField.SECOND_OF_MINUTE, ChronoUnit.MINUTES));
        minuteParsers = new ArrayList<>();
        minuteParsers.add(new SingleParser(ChronoField.MINUTE_OF_HOUR, ChronoUnit.HOURS));
        minuteParsers.add(new RangeParser(ChronoField.MINUTE_OF_HOUR, ChronoUnit.HOURS));
        minuteParsers.add(new IncrementParser(ChronoField.MINUTE_OF_HOUR, ChronoUnit.HOURS));
        hourParsers = new ArrayList<>();
        hourParsers.add(new SingleParser(ChronoField.HOUR_OF_DAY, ChronoUnit.DAYS));
        hourParsers.add(new RangeParser(ChronoField.HOUR_OF_DAY, ChronoUnit.DAYS));
        hourParsers.add(new IncrementParser(ChronoField.HOUR_OF_DAY, ChronoUnit.DAYS));
        monthParsers = new ArrayList<>();
        monthParsers.add(new MonthSingleParser());
        monthParsers.add(new MonthRangeParser());
        monthParsers.add(new MonthIncrementParser());
    }

    /**
     * Constructs a new <CODE>{@link CronExpression}</CODE> based on the specified
     * parameter.
     * 
     * @param cronExpression
     *          String representation of the cron expression the new object should
     *          represent
     * @throws java.text.ParseException
     *          if the string expression cannot be parsed into a valid
     *          <CODE>CronExpression</CODE>
     */
    public CronExpression(String cronExpression) throws ParseException {
        // The zone is fixed to the system default at construction time.
        this(cronExpression, ZoneId.systemDefault());
    }

    /**
     * Constructs a new {@link CronExpression} evaluated in the given time zone.
     * 
     * @param cronExpression
     *          String representation of the cron expression the new object should
     *          represent
     * @param zoneId
     *          the time zone the expression is evaluated in
     * @throws java.text.ParseException
     *          if the string expression cannot be parsed into a valid
     *          <CODE>CronExpression</CODE>
     */
    public CronExpression(String cronExpression, ZoneId zoneId) throws ParseException {
        // Null gives IllegalArgumentException, not ParseException. So isValidExpression(null)
        // throws instead of returning false.
        if (cronExpression == null) {
            throw new IllegalArgumentException("cronExpression cannot be null");
        }
        // Locale.US keeps upper-casing independent of the default locale, so month and day names
        // parse the same everywhere.
        this.cronExpression = cronExpression.toUpperCase(Locale.US);
        // The zone must be set before parsing, because the DST field check in buildExpression
        // reads getZoneId().
        setTimeZone(zoneId);
        buildExpression(this.cronExpression);
    }

    public Instant getTimeAfter(Instant date) {
        // Evaluated in the expression's zone. Returns null when nothing matches up to MAX_YEAR.
        ZonedDateTime zonedDate = ZonedDateTime.ofInstant(date, getZoneId());
        ZonedDateTime timeAfter = getTimeAfter(zonedDate);
        if (timeAfter == null) {
            return null;
        }
        return timeAfter.toInstant();
    }

    public ZoneId getZoneId() {
        return timeZone;
    }

    /**
     * Changing the zone later does not repeat the DST transition-rule check done at parse time.
     */
    public void setTimeZone(ZoneId timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Indicates whether the specified cron expression can be parsed into a valid
     * cron expression
     * 
     * @param cronExpression
     *          the expression to evaluate
     * @return a boolean indicating whether the given expression is a valid cron
     *         expression
     */
    public static boolean isValidExpression(String cronExpression) {
        // Validated in the system default zone. An expression with a DST field can pass or fail
        // depending on that zone.
        try {
            new CronExpression(cronExpression);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    protected void buildExpression(String expression) throws ParseException {
        // Set before parsing, so it stays true even when parsing throws.
        expressionParsed = true;

        try {
            // Lists are created only when null. A second call appends to the elements already
            // stored.
            if (seconds == null) {
                seconds = new ArrayList<>();
            }
            if (minutes == null) {
                minutes = new ArrayList<>();
            }
            if (hours == null) {
                hours = new ArrayList<>();
            }
            if (daysOfMonth == null) {
                daysOfMonth = new ArrayList<>();
            }
            if (months == null) {
                months = new ArrayList<>();
            }
            if (daysOfWeek == null) {
                daysOfWeek = new ArrayList<>();
            }
            if (years == null) {
                years = new ArrayList<>();
            }
            if (dsts == null) {
                dsts = new ArrayList<>();
            }

            int exprOn = SECOND;

            // Fields are split on spaces and tabs. Tokens after the eighth field are ignored,
            // because the loop stops once exprOn passes DST.
            StringTokenizer exprsTok = new StringTokenizer(expression, " \t", false);

            while (exprsTok.hasMoreTokens() && exprOn <= DST) {
                String expr = exprsTok.nextToken().trim();

                // A day-of-week value containing both 'L' and a comma is rejected, e.g. "6L,2".
                if (exprOn == DAY_OF_WEEK && expr.indexOf('L') != -1 && expr.length() > 1 && expr.contains(",")) {
                    throw new ParseException("Support for specifying 'L' with other days of the week is not implemented.",
                            -1);
                }

                // Each comma-separated value becomes its own element. At match time the earliest
                // candidate among them wins.
                StringTokenizer vTok = new StringTokenizer(expr, ",");
                while (vTok.hasMoreTokens()) {
                    String v = vTok.nextToken();
                    storeExpressionVals(0, v, exprOn);
                }

                exprOn++;
            }

            // Fewer than six fields is an error. The reported offset is the expression length.
            if (exprOn <= DAY_OF_WEEK) {
                throw new ParseException("Unexpected end of expression.", expression.length());
            }

            // An omitted year field means every year.
            if (exprOn <= YEAR) {
                storeExpressionVals(0, "*", YEAR);
            }

            // An omitted DST field means any. An explicit one needs a zone with transition rules.
            // Fixed-offset zones such as UTC have none and are rejected; here the offset passed is
            // the field index DST, not a character position.
            if (exprOn <= DST) {
                storeExpressionVals(0, "*", DST);
            } else {
                ZoneRules rules = getZoneId().getRules();
                List<ZoneOffsetTransitionRule> transitionRules = rules.getTransitionRules();
                if (transitionRules == null || transitionRules.size() == 0) {
                    throw new ParseException("Dst switching is not supported in timezone : " + getZoneId(), DST);
                }
            }

            // Runs only after every field is parsed, because the rule combines day-of-month and
            // month results.
            validateParseRules();
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception e) {
            throw new ParseException("Illegal cron expression format (" + e.toString() + ")", 0);
        }

    }

    private void validateParseRules() throws ParseException {
        // The offset form handled by LastWeekDayOffsetParser cannot be combined with any month
        // value produced by a month parser. The plain "LW" case in storeExpressionVals is never
        // recorded here.
        if (matchedParsers.contains(LastWeekDayOffsetParser.class)
                && monthParsers.stream().anyMatch(parser -> matchedParsers.contains(parser.getClass()))) {
            throw new ParseException("Last workday of month (LW) requires wildcard months", 0);
        }
    }

    @SuppressWarnings("fallthrough")
    protected int storeExpressionVals(int pos, String s, int type) throws ParseException {

        int incr = 0;
        // A blank value adds no element.
        int i = skipWhiteSpace(pos, s);
        if (i >= s.length()) {
            return i;
        }

        // Every branch returns the start offset i, not the position after the value.
        switch (type) {
        case SECOND:
            return parse(s, i, secondParsers, seconds);
        case MINUTE:
            return parse(s, i, minuteParsers, minutes);
        case HOUR:
            return parse(s, i, hourParsers, hours);
        case DAY_OF_MONTH:
            switch (s) {
            // Exact "L" and "LW" skip the parser list, so their classes are never added to
            // matchedParsers.
            case "L":
                daysOfMonth.add(new LastDayOfMonth(0));
                return i;
            case "LW":
                daysOfMonth.add(new LastWeekDayOfMonth(0));
                return i;
            // '*' and '?' become CronSpecials markers, which accept any date unchanged.
            case "*":
                daysOfMonth.add(CronSpecials.ALL_SPEC);
                return i;
            case "?":
                daysOfMonth.add(CronSpecials.NO_SPEC);
                return i;
            default:
                return parse(s, i, dayOfMonthParsers, daysOfMonth);
            }

        case MONTH:
            return parse(s, i, monthParsers, months);
        case DAY_OF_WEEK:
            switch (s) {
            // Same markers as day-of-month. Any other value goes to the day-of-week parsers.
            case "*":
                daysOfWeek.add(CronSpecials.ALL_SPEC);
                return i;
            case "?":
                daysOfWeek.add(CronSpecials.NO_SPEC);
                return i;
            default:
                return parse(s, i, dayOfWeekParsers, daysOfWeek);
            }

        case YEAR:
            return parse(s, i, yearParsers, years);
        case DST:
            return parse(s, i, dstParsers, dsts);
        // An unknown field type adds nothing.
        default:
            return i;
        }
    }

    /**
     * The first parser returning non-null wins, and its class is recorded for validateParseRules.
     */
    private int parse(String s, int i, List<CronElementParser> parsers, List<CronElement> target) throws ParseException {
        for (CronElementParser parser : parsers) {
            CronElement element = parser.parse(s, i);
            if (element != null) {
                target.add(element);
                matchedParsers.add(parser.getClass());
                return i;
            }
        }
        // When no parser accepts "*", it still becomes ALL_SPEC.
        if ("*".equals(s)) {
            target.add(CronSpecials.ALL_SPEC);
        }
        if(!"*".equals(s))
            throw new ParseException("invalid element " + s, i);
        return i;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    /**
     * Returns the string representation of the <CODE>CronExpression</CODE>
     * 
     * @return a string representation of the <CODE>CronExpression</CODE>
     */
    @Override public String toString() {
        return cronExpression;
    }

    public String getExpressionSummary() {
        StringBuilder buf = new StringBuilder();

        buf.append("seconds: ");
        buf.append(getElementSetSummary(seconds));
        buf.append("\n");
        buf.append("minutes: ");
        buf.append(getElementSetSummary(minutes));
        buf.append("\n");
        buf.append("hours: ");
        buf.append(getElementSetSummary(hours));
        buf.append("\n");
        buf.append("daysOfMonth: ");
        buf.append(getElementSetSummary(daysOfMonth));
        buf.append("\n");
        buf.append("months: ");
        buf.append(getElementSetSummary(months));
        buf.append("\n");
        buf.append("daysOfWeek: ");
        buf.append(getElementSetSummary(daysOfWeek));
        buf.append("\n");
        buf.append("lastdayOfWeek: ");
        buf.append(lastdayOfWeek);
        buf.append("\n");
        buf.append("nearestWeekday: ");
        buf.append(nearestWeekday);
        buf.append("\n");
        buf.append("NthDayOfWeek: ");
        buf.append(nthdayOfWeek);
        buf.append("\n");
        buf.append("years: ");
        buf.append(getElementSetSummary(years));
        buf.append("\n");
        buf.append("dsts: ");
        buf.append(getElementSetSummary(dsts));
        buf.append("\n");

        return buf.toString();
    }

    /**
     * '?' takes precedence over '*'. Otherwise the element strings are joined with no separator,
     * so elements "1" and "15" print as "115".
     */
    protected String getElementSetSummary(List<CronElement> set) {
        if (set.contains(CronSpecials.NO_SPEC)) {
            return "?";
        }
        if (set.contains(CronSpecials.ALL_SPEC)) {
            return "*";
        }

        StringBuilder buf = new StringBuilder();

        for (CronElement element : set) {
            buf.append(element.toString());
        }

        return buf.toString();
    }

    /**
     * Only space and tab count as white space.
     */
    protected int skipWhiteSpace(int i, String s) {
        for (; i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'); i++) {
        }

        return i;
    }

    public LocalDateTime getTimeAfter(LocalDateTime afterLocalDateTime) {
        // java.time resolves local times for the zone: a time in a DST gap moves forward by the
        // gap length, and a time in an overlap takes the earlier offset.
        ZonedDateTime zonedDateTime = ZonedDateTime.of(afterLocalDateTime, getZoneId());
        ZonedDateTime timeAfter = getTimeAfter(zonedDateTime);
        if (timeAfter == null) {
            return null;
        }
        return timeAfter.toLocalDateTime();
    }

    public LocalDateTime nextOrSame(LocalDateTime afterLocalDateTime) {
        ZonedDateTime zonedDateTime = ZonedDateTime.of(afterLocalDateTime, getZoneId());
        ZonedDateTime timeAfter = nextOrSame(zonedDateTime);
        if (timeAfter == null) {
            return null;
        }
        return timeAfter.toLocalDateTime();
    }

    /**
     * Returns the earliest date any element proposes, and on a tie keeps the first. An empty list
     * gives null, which ends the search with null.
     */
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after, List<CronElement> elements) {
        ZonedDateTime firstAfter = null;
        for (CronElement element : elements) {
            ZonedDateTime nextAfter = element.nextOrSame(current, after);
            // Skips a candidate that is not strictly earlier than the best found so far.
            if(nextAfter == null || (firstAfter != null && !nextAfter.isBefore(firstAfter))) {
                continue;
            }
            firstAfter = nextAfter;
        }
        return firstAfter;
    }

    public ZonedDateTime getTimeAfter(ZonedDateTime after) {
        // move forward to the next second
        after = after.plusSeconds(1).withNano(0);
        return nextOrSame(after);
    }

    /**
     * Checks fields from seconds up to years. A field that moves the date restarts the loop at
     * seconds, so every field is re-checked on the same instant. The loop ends when all fields
     * leave the date unchanged, when an element yields null, or past MAX_YEAR.
     */
    public ZonedDateTime nextOrSame(ZonedDateTime after) {
        ZonedDateTime current = after;
        boolean gotOne = false;

        while (!gotOne) {
            // Null comes from an element with no further date. It also comes from an empty field
            // list.
            if(current == null || current.getYear() > MAX_YEAR)
                return null;

            ZonedDateTime next = nextOrSame(current, after, seconds);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            next = nextOrSame(current, after, minutes);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            next = nextOrSame(current, after, hours);
            if(!equal(current, next)) {
                current = next;
                continue;
            }

            // A day-of-month move restarts the loop, so seconds, minutes and hours are re-checked
            // against the moved date.
            ZonedDateTime nextDayOfMonth = nextOrSame(current, after, daysOfMonth);
            if(!equal(current, nextDayOfMonth)) {
                current = nextDayOfMonth;
                continue;
            }
            next = nextOrSame(current, after, daysOfWeek);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            next = nextOrSame(current, after, months);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            next = nextOrSame(current, after, dsts);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            next = nextOrSame(current, after, years);
            if(!equal(current, next)) {
                current = next;
                continue;
            }
            gotOne = true;
        }

        return current;
    }

    /**
     * Null never counts as equal, so a null result makes the loop store null and then return null.
     * isEqual compares instants, not zones.
     */
    private boolean equal(ZonedDateTime a, ZonedDateTime b) {
        if(a == null || b == null)
            return false;
        return a.isEqual(b);
    }

    /**
     * Get first hour expression
     * @return first hour number
     * @deprecated the expressions can be complex, so no 2nd date completition should be attempted
     */
    @Deprecated
    public int getHour() {
        // Uses the first hour element only. Its text must pass Util.tryParseInt; otherwise, or
        // when the list is empty, this throws IllegalStateException.
        if(hours.size() > 0) {
            String value = hours.get(0).toString();
            if(Util.tryParseInt(value)) {
                return Integer.parseInt(value);
            }
        }
        throw new IllegalStateException("Could not determine hour");
    }

    /**
     * Get first minute expression
     * @return first minute number
     * @deprecated the expressions can be complex, so no 2nd date completition should be attempted
     */
    @Deprecated
    public int getMinute() {
        // Same rule as getHour, applied to the first minute element.
        if(minutes.size() > 0) {
            String value = minutes.get(0).toString();
            if(Util.tryParseInt(value)) {
                return Integer.parseInt(value);
            }
        }
        throw new IllegalStateException("Could not determine minute");
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        matchedParsers = new HashSet<>();
        try {
            buildExpression(cronExpression);
        } catch (ParseException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CronExpression that = (CronExpression) o;
        // Compares the upper-cased text and the zone. Expressions that differ only in case are
        // equal, but extra white space makes them differ.
        return Objects.equals(cronExpression, that.cronExpression) && Objects.equals(timeZone, that.timeZone);
    }

    @Override public int hashCode() {
        return Objects.hash(cronExpression, timeZone);
    }
}
