package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import java.util.regex.Pattern;

/**
 * Per-line callback for retrieve; the paging handler treats a null pattern as no filter.
 */
public interface ContentLogEventHandler {

    /**
     * handles a log event
     * @param line     the line number
     * @param time     the event time
     * @param json     the content of the log line
     * @param pattern  the pattern to match
     */
    boolean handle(long line, long time, String json, Pattern pattern);
}
