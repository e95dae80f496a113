/*
 * Mutable bookkeeping for one log file: the time of its first record, its size in bytes and
 * whether it is gzipped, kept in step with the file by ContentLogPersistenceImpl.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class LogFile {

	/**
	 * Time of the first record, or 0 while unknown.
	 */
	private long startTime;
	/**
	 * Bytes on disk; after compression, the gzipped size.
	 */
	private long fileSize;
	private boolean compressed;

	public LogFile(long startTime, long fileSize, boolean compressed) {
		this.startTime = startTime;
		this.fileSize = fileSize;
		this.compressed = compressed;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getSize() {
		return fileSize;
	}

	/**
	 * persist adds each record's byte count here instead of asking the file system.
	 */
	public void addSize(long size) {
		fileSize += size;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

    /**
     * The caller's index goes under #, and a start time of 0 is reported as null.
     */
    public StructuredInfo toMap(int index) {
        Map<String, Object> map = new HashMap<>();
        map.put("#", index);
        map.put("startTime:Date", startTime == 0 ? null : startTime);
        map.put("fileSize:Size", fileSize);
        map.put("compressed:Boolean", compressed);
        return StructuredInfoUtils.fromMap(map);
    }
}
