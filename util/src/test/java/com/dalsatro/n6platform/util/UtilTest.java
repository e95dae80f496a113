/*
 * Tests for the utility package: JSON lexing and round trips, cron day rules, a one-shot retry,
 * compound serialization with nulls, string splitting and substitution, and SingleItemCache reload
 * behaviour.
 */
package com.dalsatro.n6platform.util;

import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.cache.SingleItemCache;
import com.dalsatro.n6platform.util.date.cron.CronExpression;
import com.dalsatro.n6platform.util.json.JSON;
import com.dalsatro.n6platform.util.json.JSONParserException;
import com.dalsatro.n6platform.util.retry.Retry;
import com.dalsatro.n6platform.util.serializer.serializers.CompoundByteSerializer;
import com.dalsatro.n6platform.util.serializer.serializers.IntegerByteSerializer;
import com.dalsatro.n6platform.util.serializer.wrapper.DefaultByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.ByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.DefaultByteWriter;
import org.junit.jupiter.api.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void jsonParsesAndSerializesBack() {
        // The Java escapes leave a JSON string with escaped quote, unicode and newline sequences,
        // all of which Yylex.string decodes.
        Map<String, Object> map = JSON.parseMap("{\"a\": [1, 2.5, true, null], \"s\": \"x\\\"\\u0041\\n\"}");
        // Whole numbers come back as Long and decimals as Double, so 1L is needed for List.equals
        // to match.
        assertEquals(List.of(1L, 2.5, true), ((List<?>) map.get("a")).subList(0, 3));
        // Checked separately because List.of rejects null elements.
        assertNull(((List<?>) map.get("a")).get(3));
        assertEquals("x\"A\n", map.get("s"));
        assertEquals(map, JSON.parseMap(JSON.serializeObject(map, false, false)));
        assertThrows(JSONParserException.class, () -> JSON.parse("[1,2"));
        assertThrows(JSONParserException.class, () -> JSON.parse("[1] 2"));
        // Yylex.literal reads tru whole and fails on it as an unknown literal.
        assertThrows(JSONParserException.class, () -> JSON.parse("{\"a\":tru}"));
    }

    @Test
    void cronNamesWeekdaysAndZones() throws Exception {
        ZoneId utc = ZoneId.of("UTC");
        // 15W in Feb 2026 (a Sunday) gives Monday the 16th; 1W in Aug 2026 (a Saturday) gives Monday the 3rd.
        CronExpression w15 = new CronExpression("0 0 12 15W FEB ?", utc);
        assertEquals(16, w15.getTimeAfter(ZonedDateTime.of(2026, 1, 1, 0, 0, 0, 0, utc)).getDayOfMonth());
        CronExpression w1 = new CronExpression("0 0 12 1W AUG ?", utc);
        // Moving back to Friday would leave the month, so, as in Util.getNearestWeekDayOfMonth,
        // the day moves forward two days instead.
        assertEquals(3, w1.getTimeAfter(ZonedDateTime.of(2026, 7, 1, 0, 0, 0, 0, utc)).getDayOfMonth());
        // 1 = Sunday in the day-of-week field
        CronExpression sunday = new CronExpression("0 0 12 ? * 1", utc);
        // Util.getDayOfWeek maps 1 to the first entry of its table, Sunday, not Monday as ISO
        // numbering would.
        assertEquals(java.time.DayOfWeek.SUNDAY, sunday.getTimeAfter(ZonedDateTime.of(2026, 12, 17, 0, 0, 0, 0, utc)).getDayOfWeek());
        // Expects an upper-case zone with an _IN suffix to be accepted as the eighth field.
        assertNotNull(new CronExpression("0 0 12 ? * MON-FRI * EUROPE/LONDON_IN", ZoneId.of("Europe/London")));
        assertFalse(CronExpression.isValidExpression("0 0 12 ? * 8"));
        assertFalse(CronExpression.isValidExpression("0 0 12 45/5 * ?"));
        // a day-of-month move re-checks the hour; LW+3 of Feb 2026 (Fri 27th) is 2 March
        assertEquals(ZonedDateTime.of(2026, 2, 10, 12, 0, 0, 0, utc), new CronExpression("0 0 12 10-15 * ?", utc).getTimeAfter(ZonedDateTime.of(2026, 1, 20, 10, 0, 0, 0, utc)));
        // The start lies after the measured month has ended, yet the expected match comes from
        // that month's offset spilling into the next.
        assertEquals(ZonedDateTime.of(2026, 3, 2, 12, 0, 0, 0, utc), new CronExpression("0 0 12 LW+3 * ?", utc).getTimeAfter(ZonedDateTime.of(2026, 3, 1, 0, 0, 0, 0, utc)));
        // 31W skips the 30-day April: 31 May 2026 is a Sunday, so Friday the 29th
        assertEquals(ZonedDateTime.of(2026, 5, 29, 12, 0, 0, 0, utc), new CronExpression("0 0 12 31W * ?", utc).getTimeAfter(ZonedDateTime.of(2026, 4, 10, 0, 0, 0, 0, utc)));
    }

    @Test
    void retryOnceRunsCallback() {
        AtomicInteger cb = new AtomicInteger();
        AtomicInteger calls = new AtomicInteger();
        // The first attempt throws, and the retried second call returns 2; the callback count
        // below is expected to be 1, once for the single failure.
        assertEquals(2, (int) Retry.once("t", e -> cb.incrementAndGet()).executeComputable(() -> {
            if (calls.incrementAndGet() == 1) throw new Exception("first fails");
            return calls.get();
        }));
        assertEquals(1, cb.get());
    }

    @Test
    void compoundSerializerKeepsLeadingNull() {
        CompoundByteSerializer serializer = new CompoundByteSerializer(new ByteSerializer<?>[]{IntegerByteSerializer.INSTANCE, IntegerByteSerializer.INSTANCE, IntegerByteSerializer.INSTANCE}, false, "c");
        byte[] bytes = DefaultByteWriter.getBytes(serializer.toByteBlock(new Object[]{null, 5, 7}));
        // A null in the first slot must come back as null, without shifting the later values.
        assertArrayEquals(new Object[]{null, 5, 7}, serializer.fromBytes(new DefaultByteArrayWrapper(bytes)));
    }

    @Test
    void stringRules() {
        // Two spaces give an empty field between them rather than being merged.
        assertEquals(List.of("10", "", "MB"), StringUtils.split("10  MB", ' '));
        assertEquals("a,b", StringUtils.join(List.of("a", "b"), ','));
        // A variable missing from the map stays in the text unchanged.
        assertEquals("x-1-${CLUSTER_NODE}", StringUtils.substituteVariables("x-${A}-${CLUSTER_NODE}", Map.of("A", "1")));
    }

    @Test
    void singleItemCacheKeepsValueButNotFailure() {
        AtomicInteger calls = new AtomicInteger();
        SingleItemCache<Integer> cache = new SingleItemCache<>(() -> {
            if (calls.incrementAndGet() == 1) throw new Exception("first fails");
            return calls.get();
        });
        // The loader's checked exception reaches the caller wrapped in an IllegalStateException,
        // and nothing is stored.
        assertThrows(RuntimeException.class, cache::get);
        // The failure was not cached, so this call loads again and gets 2; the next call reuses
        // that value, and clear later forces a third load.
        assertEquals(2, cache.get());
        assertEquals(2, cache.get());
        cache.clear();
        assertEquals(3, cache.get());
    }
}
