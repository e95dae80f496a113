/*
 * Storage backend for a content log: writing serialized entries with a timestamp, level and
 * optional throwable, flushing and closing, size and age queries, time-range retrieval with an
 * include filter, compression, wiping and time-based cleanup. Most methods declare IOException,
 * which ContentLogImpl mostly turns into tracked incidents.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.content.log.LogLevel;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Content log persistence interface.
 */
public interface ContentLogPersistence {
    void persist(String value, long timestamp, Throwable throwable, LogLevel logLevel) throws IOException;
    /**
     * ContentLogImpl uses this list form, passing all strings serialized from one value in a
     * single call.
     */
    void persist(List<String> value, long timestamp, Throwable throwable, LogLevel logLevel) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    File getDirectory();

    SizeConfig getMaxTotalSize();

    SizeConfig getMaxFileSize();

    long getCurrentTotalSize() throws IOException;

    Date getOldestMessage() throws IOException;

    List<StructuredInfo> getFileInfos();

    int compress() throws IOException;

    void wipe() throws IOException;

    /**
     * A PatternSyntaxException raised here is turned by ContentLogImpl into invalid user input.
     */
    void retrieve(long startRange, long endRange, ContentLogEventHandler contentLogEventHandler, String includeFilter, boolean descending) throws IOException;

    /**
     * ContentLogImpl passes the current time minus the retention window and ignores the int
     * result.
     */
    int cleanupBefore(long timestamp) throws IOException;
}
