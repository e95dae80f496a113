package com.dalsatro.n6platform.util.date.cron;

import java.text.ParseException;

/**
 * A field tries its parsers in list order, and the first one that returns non-null handles the
 * value.
 */
public interface CronElementParser {

    /**
     * Try to parse the value as a CronExpression element
     * @param value the textual representation
     * @param start the initital offset
     * @return the parsed representation, or null if not matched (it is not a checked exception to allow efficient implementation with Streams)
     * @throws ParseException - if any broken format is detected
     */
    CronElement parse(String value, int start) throws ParseException;
}
