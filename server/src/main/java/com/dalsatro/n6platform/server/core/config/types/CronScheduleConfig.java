package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.date.cron.CronExpression;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CronScheduleConfig is the configuration for {@link CronExpression}.
 * <p>
 * It supports optional {@link ZoneId}.
 * </p>
 * Scheduler value can be of format
 * <ul>
 * <li><code>* * * * * ?</code> for synchronization with system time zone
 * <li><code>[cron expression] | [timezone]</code> for a specific time zone
 * </ul>
 */
public class CronScheduleConfig  extends Config<Pair<CronExpression, ZoneId>>
{
	/**
	 * Holds the parsed expression and the explicitly given zone; the zone stays null when none was
	 * supplied.
	 */
	private final AtomicReference<Pair<CronExpression, ZoneId>> value;

	/**
	 * Create cron schedule config and set its value.
	 * 
	 * @param cronSchedule
	 */
	public CronScheduleConfig(String cronSchedule)
	{
		this.value = new AtomicReference<>();
		set(cronSchedule);
	}

	/**
	 * Set cron schedule. This can be of format
	 * <ul>
	 * <li><code>* * * * * ?</code> for synchronization with system time zone
	 * <li><code>[cron expression] | [timezone]</code> for a specific time zone
	 * </ul>
	 * 
	 * @param cronSchedule the actual cron schedule value as specified above
	 */
	@Override
	public void set(String cronSchedule)
	{
		// An empty string means no value and is replaced by a once-per-second schedule; null
		// throws NullPointerException.
		this.noValueProvidedRef.set(cronSchedule.isEmpty());
		if (this.noValueProvidedRef.get())
		{
			cronSchedule = "0/1 * * * * ?";
		}

		final String cron;
		ZoneId zoneId = null;
		// Splits at the first '|'; e.g. "0 0 12 * * ? | Europe/London" gives cron "0 0 12 * * ?"
		// and zone Europe/London.
		final int timezoneIndex = cronSchedule.indexOf('|');
		if (timezoneIndex != -1)
		{
			final String cronString = cronSchedule.substring(0, timezoneIndex).trim();
			String timeZoneString = cronSchedule.substring(timezoneIndex + 1).trim();
			try
			{
				zoneId = ZoneId.of(timeZoneString);
			}
			catch (DateTimeException dtex)
			{
				// The error lists every supported zone id so the user can pick a valid one.
				throw new InvalidUserInput("Invalid time zone", "Supported time zones", String.valueOf(ZoneId.getAvailableZoneIds()));
			}
			cron = cronString;
		}
		else
		{
			cron = cronSchedule;
		}

		// Parsing uses the system zone when none is given, but the stored zone stays null so
		// toString omits it.
		ZoneId effectiveZone = zoneId == null ? ZoneId.systemDefault() : zoneId;
		CronExpression cronExpression = Guards.unchecked(() -> new CronExpression(cron, effectiveZone));
		Pair<CronExpression, ZoneId> pair = new Pair<>(cronExpression, zoneId);
		// Validators see the parsed pair first; a rejection leaves the previous schedule and
		// notifies no listener.
		notifyValidators(pair);
		final Pair<CronExpression, ZoneId> old = this.value.getAndSet(pair);
		notifyListeners(() -> this.value.set(old));
	}

	/**
	 * Get the cron schedule.
	 * 
	 * @return {@link CronExpression}
	 */
	public CronExpression get()
	{
		return this.value.get().getA();
	}

	/**
	 * Return string representation of schedule and zone if available <code>[cron schedule] | [zone id]</code>
	 */
	@Override
	public String toString()
	{
		Pair<CronExpression, ZoneId> pair = this.value.get();
		CronExpression cronExpression = pair.getA();
		ZoneId zoneId = pair.getB();
		return cronExpression.getCronExpression() + (zoneId == null ? "" : " | " + zoneId.getId());
	}
}
