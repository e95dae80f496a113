/*
 * Error-log entry for Grafana calls: it pairs an operation id with the throwable that caused the
 * failure, and renders the throwable as a stack trace only when read.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

@Content(
    contentType = "server.GrafanaLog",
    category = "webconsole",
    members = {"id", "error"}
)
public class GrafanaLog {

    private final String id;
    private final Throwable error;

    public GrafanaLog(String id, Throwable error) {
        this.id = id;
        this.error = error;
    }

    public String getId() {
        return id;
    }

    @Field(format = Format.STACK_TRACE, hidden = true)
    public String getError() {
        // A null error yields null rather than an empty trace.
        return error == null ? null : ContentUtils.getStackTraceString(error);
    }
}
