package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for representing the duration config.
 * <p>
 * It can be set from value and time unit or timespan string.
 * 
 * <ul>
 * <li>Days - d
 * <li>Hours - h
 * <li>Minutes - m
 * <li>Seconds - s
 * <li>Milliseconds - ms
 * </ul>
 */
public class DurationConfig extends Config<Long> implements Comparable<DurationConfig>
{
	/**
	 * The single canonical value; every getter and toString derive from these milliseconds.
	 */
	private final AtomicLong milliseconds = new AtomicLong();

	/**
	 * Construct DurationConfig and set its value in specified time unit.
	 * 
	 * @param duration the duration as per time unit
	 * @param timeUnit the time unit
	 */
	public DurationConfig(long duration, TimeUnit timeUnit)
	{
		setValue(duration, timeUnit);
	}

	/**
	 * Construct DurationConfig and set its value.
	 * <p>
	 * The string can be of format "[time value] [time unit]"
	 * 
	 * <ul>
	 * <li>Days - d
	 * <li>Hours - h
	 * <li>Minutes - m
	 * <li>Seconds - s
	 * <li>Milliseconds - ms
	 * </ul>
	 * 
	 * @param timePeriod the duration string
	 */
	public DurationConfig(String timePeriod)
	{
		set(timePeriod);
	}

	/**
	 * Set the value of duration and validate.
	 * 
	 * @param duration the duration as per specified time unit
	 * @param timeUnit the time unit
	 */
	public void setValue(long duration, TimeUnit timeUnit)
	{
		// toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing; e.g. 2
		// hours gives 7,200,000.
		final long millis = timeUnit.toMillis(duration);
		// Validators see milliseconds before the value is stored; a rejection keeps the old value
		// and fires no listener.
		notifyValidators(millis);
		final long old = milliseconds.getAndSet(millis);
		notifyListeners(() -> milliseconds.set(old));
	}

	/**
	 * Get the Duration value.
	 * 
	 * @return duration
	 */
	public Duration toDuration()
	{
		return Duration.of(milliseconds.get(), ChronoUnit.MILLIS);
	}

	/**
	 * Parse and set described duration.
	 * <p>
	 * The string can be of format "[time value] [time unit]"
	 * 
	 * <ul>
	 * <li>Days - d
	 * <li>Hours - h
	 * <li>Minutes - m
	 * <li>Seconds - s
	 * <li>Milliseconds - ms
	 * </ul>
	 * 
	 * @param durationString the duration string as described
	 */
	@Override
	public void set(String durationString)
	{
		AssertionUtils.notNull(durationString, "durationString");
		// An empty string means no value and becomes zero milliseconds.
		noValueProvidedRef.set(durationString.isEmpty());
		if (noValueProvidedRef.get())
		{
			durationString = "0 ms";
		}
		// Needs exactly a value and a unit separated by a space, so "5m" is rejected.
		final List<String> parts = StringUtils.split(durationString, ' ');
		if (parts.size() != 2)
		{
			throw new InvalidUserInput("Invalid duration format", "duration", durationString);
		}
		final String value = parts.get(0);
		final Long duration;
		try
		{
			// Negative whole numbers are accepted; decimals such as "1.5" are rejected.
			duration = Long.valueOf(value);
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidUserInput("Invalid duration format: must be whole number", "duration", durationString);
		}
		final String unit = parts.get(1);
		final long ms;
		// Units are matched case-sensitively, so "M" or "min" is rejected.
		switch (unit)
		{
			case "d":
				ms = TimeUnit.DAYS.toMillis(duration);
				break;
			case "h":
				ms = TimeUnit.HOURS.toMillis(duration);
				break;
			case "m":
				ms = TimeUnit.MINUTES.toMillis(duration);
				break;
			case "s":
				ms = TimeUnit.SECONDS.toMillis(duration);
				break;
			case "ms":
				ms = duration;
				break;
			default:
				throw new InvalidUserInput("Unsupported duration unit", "unit", unit);
		}
		setValue(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Get the duration in milliseconds.
	 * 
	 * @return duration in milliseconds
	 */
	public long getMilliseconds()
	{
		return this.milliseconds.get();
	}

	/**
	 * Get the duration in milliseconds.
	 * 
	 * @return duration in milliseconds
	 */
	public long toMilliseconds()
	{
		return getMilliseconds();
	}

	/**
	 * Get the duration in minutes, truncated to a long value.
	 * 
	 * @return duration in minutes
	 */
	public long toMinutes()
	{
		return TimeUnit.MILLISECONDS.toMinutes(getMilliseconds());
	}

	/**
	 * Get the duration in days, truncated to a long value.
	 * 
	 * @return duration in days
	 */
	public long toDays()
	{
		return TimeUnit.MILLISECONDS.toDays(getMilliseconds());
	}

	/**
	 * Get the duration in hours, truncated to a long value.
	 * 
	 * @return duration in hours
	 */
	public long toHours()
	{
		return TimeUnit.MILLISECONDS.toHours(getMilliseconds());
	}

	/**
	 * Get the duration in seconds, truncated to a long value.
	 * 
	 * @return duration in seconds
	 */
	public long toSeconds()
	{
		return TimeUnit.MILLISECONDS.toSeconds(getMilliseconds());
	}

	/**
	 * Returns string representation of the duration. The value will contain short form of unit.
	 */
	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns string representation of the duration. The value will contain short(false) or long(true) form of unit
	 * according to use case.
	 */
	public String toString(boolean longUnits)
	{
		long millis = this.milliseconds.get();
		// Uses the largest unit that divides evenly; e.g. 7,200,000 gives "2 h", 90,000 gives "90
		// s", and 0 gives "0 d".
		if (millis % (24 * 3600 * 1000) == 0)
		{
			return TimeUnit.MILLISECONDS.toDays(millis) + (longUnits ? " days" : " d");
		}
		else if (millis % (3600 * 1000) == 0)
		{
			return TimeUnit.MILLISECONDS.toHours(millis) + (longUnits ? " hours" : " h");
		}
		else if (millis % (60 * 1000) == 0)
		{
			return TimeUnit.MILLISECONDS.toMinutes(millis) + (longUnits ? " minutes" : " m");
		}
		else if (millis % 1000 == 0)
		{
			return TimeUnit.MILLISECONDS.toSeconds(millis) + (longUnits ? " seconds" : " s");
		}
		else
		{
			return millis + (longUnits ? " milliseconds" : " ms");
		}
	}

	/**
	 * Returns true if the specified value, when converted to the same canonical form, is equals to current value.
	 * 
	 * @param value the duration string
	 * @return true if both values equals
	 */
	@Override
	public boolean equalsTo(final String value)
	{
		// Compares canonical forms, so "60 m" equals "1 h"; a malformed value throws
		// InvalidUserInput rather than returning false.
		return value != null && toString().equals(new DurationConfig(value).toString());
	}

	/**
	 * Compare based on duration.
	 */
	@Override
	public int compareTo(final DurationConfig o)
	{
		// Ordered by milliseconds only, independent of the unit used to set the value.
		return Long.compare(this.milliseconds.get(), o.milliseconds.get());
	}
}
