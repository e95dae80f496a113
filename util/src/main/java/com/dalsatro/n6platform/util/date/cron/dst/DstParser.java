/*
 * Validates a DST field and builds its DstElement: a star gives null, the bare modes IN and OUT
 * are kept as is, and a parseable zone id carrying an _IN or _OUT suffix is kept whole for
 * DstElement to resolve again. Anything else raises a ParseException with offset 0.
 */
package com.dalsatro.n6platform.util.date.cron.dst;

import com.dalsatro.n6platform.util.date.cron.CronElement;
import com.dalsatro.n6platform.util.date.cron.CronElementParser;
import com.dalsatro.n6platform.util.date.cron.Util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DstParser implements CronElementParser {
    private static final Pattern dstPattern = Pattern.compile("("+ DstElement.IN +"|"+ DstElement.OUT +")");
    private static final Logger log = LoggerFactory.getLogger(DstParser.class);

    @Override
    public CronElement parse(String s, int position) throws ParseException {
        if (s.trim().equals("*")) {
            // this means every DST
            return null;
        } else {
            Matcher dstMatcher = dstPattern.matcher(s);
            if (dstMatcher.matches()) {
                String dstValue = dstMatcher.group(0);
                return build(dstValue);
            } else {
                // The zone id is resolved before the suffix test, so a bad id logs a warning even
                // when the suffix check would also fail.
                if(getZoneId(s) != null && (s.contains("_IN") || s.contains("_OUT"))){//must be a zone id with an _IN or _OUT suffix
                    return build(s);
                }
                throw new ParseException("Invalid element '" + s + "'. Dst allows only *, zoneId or ["+ DstElement.IN +", "+ DstElement.OUT +"]", 0);
            }
        }
    }

    /**
     * Returns null instead of throwing when the converted text is not a known zone id, so parse
     * can fall through to its own ParseException.
     */
    private static ZoneId getZoneId(String dstValue) {
        ZoneId zoneId = null;
        try {
            zoneId = ZoneId.of(Util.convertAndRemoveSuffix(dstValue));
        } catch (DateTimeException ignored) {
            log.warn("The specified zoneId in DST field is not acceptable {}", dstValue);
        }
        return zoneId;
    }

    private CronElement build(String dstValue) {
        return new DstElement(dstValue);
    }
}
