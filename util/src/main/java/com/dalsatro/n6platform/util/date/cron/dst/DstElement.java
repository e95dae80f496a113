/*
 * Moves a time to the next daylight-saving transition when it sits on the wrong side of one, and
 * otherwise leaves it unchanged. The mode IN or OUT tests the time's own zone, while any other
 * value is read as a zone id with a suffix and tests that zone instead; the transition found is
 * always returned in the caller's zone.
 */
package com.dalsatro.n6platform.util.date.cron.dst;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;

public class DstElement implements CronElement {

    /**
     * Modes accepted as bare values; DstParser builds its matching pattern from these same
     * strings.
     */
    public static final String IN = "IN";
    public static final String OUT = "OUT";
    private final String dst;

    DstElement(String dst) {
        this.dst = dst;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, ZonedDateTime after) {
        final ZoneId zone = current.getZone();
        final ZoneRules rules = zone.getRules();
        final Instant instant = current.toInstant();

        switch (dst) {
            case IN:
            case OUT:
                return handleInOut(current, rules, instant, zone);
            default:
                return handleZoneIdRule(current, zone);
        }
    }

    private ZonedDateTime handleZoneIdRule(ZonedDateTime current, ZoneId zone) {
        ZoneId dstZoneId = ZoneId.of(Util.convertAndRemoveSuffix(dst));
        Instant dstInstant = current.withZoneSameInstant(dstZoneId).toInstant();
        ZoneRules dstZoneRules = dstZoneId.getRules();

        // A value containing OUT steps forward while that zone is in daylight time, one containing
        // IN while it is not, so the result is the instant that zone changes over.
        if ((dstZoneRules.isDaylightSavings(dstInstant) && dst.contains(OUT)) || (!dstZoneRules.isDaylightSavings(dstInstant) && dst.contains(IN))) {
            // The named zone's next transition is used.
            ZoneOffsetTransition nextTransition = dstZoneRules.nextTransition(dstInstant);
            if (nextTransition == null) {
                throw new IllegalArgumentException("Dst switching is not supported in timezone : " + dstZoneId);
            }
            return nextTransition.getInstant().atZone(zone);
        } else {
            return current;
        }
    }

    private ZonedDateTime handleInOut(ZonedDateTime current, ZoneRules rules, Instant instant, ZoneId zone) {
        // The lookup comes before the mode test, so a zone with no future transitions, such as a
        // fixed offset, throws even when current would have been returned.
        ZoneOffsetTransition nextTransition = rules.nextTransition(instant);
        if (nextTransition == null) {
            throw new IllegalArgumentException("Dst switching is not supported in timezone : " + zone);
        }

        if ((rules.isDaylightSavings(instant) && dst.contains(OUT)) || (!rules.isDaylightSavings(instant) && dst.equals(IN))) {
            return nextTransition.getInstant().atZone(zone);
        } else {
            return current;
        }
    }

}
