/*
 * Unchecked exception for a content log file that cannot be parsed. It carries the file, the
 * number of the record being read and the last timestamp parsed, and builds a detail map from
 * them.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.exceptions.N6Exception;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FailedToReadLogFile extends RuntimeException implements N6Exception {

    private final File file;
    private final long lineNumber;
    private final long lastTimestamp;

    public FailedToReadLogFile(Throwable cause, File file, long lineNumber, long lastTimestamp) {
        super("Failed to read log file:"+file.getAbsolutePath()+":"+lineNumber, cause);
        this.file = file;
        this.lineNumber = lineNumber;
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public String getIncidentClass() {
        return "Failed to read log file";
    }

    @Override
    public boolean raiseIncident() {
        // Returns false, so this failure is reported without raising an incident.
        return false;
    }

    @Override
    public boolean triggeredByInterrupt() {
        return false;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        final Map<String,Object> details = new HashMap<>();
        details.put("file",file.getAbsolutePath());
        details.put("lineNumber",lineNumber);
        // A value of 0 means no timestamp was parsed before the failure, so it is left out of the
        // details.
        if(lastTimestamp > 0L) {
            details.put("lastTimestamp", lastTimestamp);
        }
        return details;
    }
}
