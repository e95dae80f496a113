/*
 * Routes a child process's output lines either to System.out or to an SLF4J logger, grouping lines
 * into log entries by the level name each line contains. A line naming a level flushes the
 * buffered entry at the previous level and starts a new entry; lines naming no level, such as
 * stack trace frames, are appended to the current entry. flush must be called at the end to write
 * the last entry. The static logToLevel logs at a given level or, when that level is off, prints
 * the formatted message to System.out.
 */
package com.dalsatro.n6platform.server.core.startup;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class ProcessLogger {

    private final Logger log;
    private final boolean redirectOutToConsole;
    /**
     * Holds the entry being built; the loggingLevel field always describes the buffered text.
     */
    private StringBuilder buff = new StringBuilder();
    private LoggingLevel loggingLevel;

    ProcessLogger(Logger log, boolean redirectOutToConsole, LoggingLevel loggingLevel) {
        this.log = log;
        this.redirectOutToConsole = redirectOutToConsole;
        this.loggingLevel = loggingLevel;
    }

    public void log(String data) {
        if (redirectOutToConsole) {
            System.out.println(data);
        } else {
            logToLogger(data);
        }
    }

    private void logToLogger(String data) {
        LoggingLevel loggingLevel = resolvedLevel(data);
        if (loggingLevel == null) {
            // A continuation line is joined to the buffer with a newline under the current level,
            // or printed directly if that level is disabled so the line is not lost.
            boolean appended = appendToBuffer(data, this.loggingLevel, true);
            if (!appended) {
                System.out.println(data);
            }
        } else {
            // The flush must come first: it writes the buffer at the previous entry's level before
            // appendToBuffer switches loggingLevel to the new one.
            flushBufferToLog();
            appendToBuffer(data, loggingLevel, false);
        }
    }

    private void flushBufferToLog() {
        String buffContent = getAndReset();
        if (!buffContent.isEmpty() && isLogEnabled(loggingLevel)) {
            loggingLevel.log(log, buffContent);
        }
    }

    /**
     * Records the level even when nothing is appended, so later continuation lines follow the
     * latest level; returns whether the data was buffered.
     */
    private boolean appendToBuffer(String data, LoggingLevel loggingLevel, boolean newLine) {
        boolean logged = false;
        if (isLogEnabled(loggingLevel)) {
            if (newLine) {
                buff.append('\n');
            }
            buff.append(data);
            logged = true;
        }
        this.loggingLevel = loggingLevel;
        return logged;
    }

    private boolean isLogEnabled(LoggingLevel loggingLevel) {
        return loggingLevel != null && loggingLevel.isLogEnabled(log);
    }

    /**
     * Note: Must maintain an order here, to cater for possibility of multiple Log Levels occurring on the same line.
     * Consider case where line is actually a JSON representing an Error - we dont know until read the line that it will
     * be an "ERROR".  In this case we only want to return the first "LoggingLevel" encountered, irrespective of how many
     * are on the line
     *
     *
     * @param data Read into the log "message" line
     * @return The found logging level or null if none occur
     */
    private LoggingLevel resolvedLevel(String data) {
        // Levels are tested in declaration order ERROR, WARN, INFO, DEBUG, TRACE, so precedence
        // comes from that order and not from position in the line: "INFO retry after ERROR"
        // resolves to ERROR. Matching is a case-sensitive substring test, so "INFORMATION" also
        // matches INFO.
        for (LoggingLevel logLevel : LoggingLevel.values()) {
            if (data.contains(logLevel.name())) {
                return logLevel;
            }
        }
        return null;
    }

    /**
     * Writes whatever entry is still buffered; without this call the last entry would never reach
     * the logger.
     */
    public void flush() {
        if (buff.length() > 0 &&  isLogEnabled(loggingLevel)) {
            loggingLevel.log(log, getAndReset());
        }
    }

    private String getAndReset() {
        String data = buff.toString();
        buff.setLength(0);
        return data;
    }

    public enum LoggingLevel {

        /**
         * ERROR reports itself as always enabled and, besides the logger, prints the message and
         * the argument array to System.err, e.g. "failed: []".
         */
        ERROR {
            @Override
            boolean isLogEnabled(Logger log) {
                return  true;
            }

            @Override
            void log(Logger log, String message, Object... args) {
                log.error(message, args);
                System.err.println(message + ": " + Arrays.toString(args));
            }
        },
        WARN {
            @Override
            boolean isLogEnabled(Logger log) {
                return log.isWarnEnabled();
            }
            @Override
            void log(Logger log, String message, Object... args) {
                log.warn(message, args);
            }
        },

        INFO {
            @Override
            boolean isLogEnabled(Logger log) {
                return log.isInfoEnabled();
            }
            @Override
            void log(Logger log, String message, Object... args) {
                log.info(message, args);
            }
        },

        DEBUG {
            @Override
            boolean isLogEnabled(Logger log) {
                return log.isDebugEnabled();
            }
            @Override
            void log(Logger log, String message, Object... args) {
                log.debug(message, args);
            }
        },

        TRACE {
            @Override
            boolean isLogEnabled(Logger log) {
                return log.isTraceEnabled();
            }

            @Override
            void log(Logger log, String message, Object... args) {
                log.trace(message, args);
            }
        };

        abstract void log(Logger logger, String message, Object... args);

        abstract boolean isLogEnabled(Logger logger);
    }

    public static void logToLevel(Logger logger, LoggingLevel loggingLevel, String content, Object... args) {
        if (loggingLevel.isLogEnabled(logger)) {
            loggingLevel.log(logger, content, args);
        } else {
            // MessageFormatter fills the {} placeholders from args and treats a trailing Throwable
            // argument as the exception, whose stack trace is then printed.
            FormattingTuple tp = MessageFormatter.arrayFormat(content,args);
            System.out.println(tp.getMessage());
            Optional.ofNullable(tp.getThrowable()).ifPresent(Throwable::printStackTrace);
        }
    }
}
