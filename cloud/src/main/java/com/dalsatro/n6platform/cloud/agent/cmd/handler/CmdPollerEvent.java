/*
 * Immutable record of one polled command message, which the poller builds and writes to the
 * content log before that message's handlers run. The content annotation lists the four getters
 * below as the logged members.
 */
package com.dalsatro.n6platform.cloud.agent.cmd.handler;

import com.dalsatro.n6platform.cloud.agent.cmd.Cmd;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.time.Instant;

/**
 * Model class for logging cmd polling event.
 */
@Content(contentType = "Cloud.CmdPollerLog",
        members = {"created", "ttlMs", "origin", "cmd"}, category = "Log")
public class CmdPollerEvent {

    private final Instant created;
    private final long ttlMs;
    private final String origin;
    private final Cmd cmd;

    // Package-private, so entries can only be created from this package, where the poller is the
    // shown caller.
    CmdPollerEvent(Instant created, long ttlMs, String origin, Cmd cmd) {
        this.created = created;
        this.ttlMs = ttlMs;
        this.origin = origin;
        this.cmd = cmd;
    }

    @Field
    public Instant getCreated() {
        return created;
    }

    // Marked with the duration format, so the content layer shows the millisecond count as a time
    // span rather than a raw number.
    @Field(format = Format.DURATION)
    public long getTtlMs() {
        return ttlMs;
    }

    @Field
    public String getOrigin() {
        return origin;
    }

    // Logs the command as its text form, and a missing command gives null instead of throwing.
    @Field
    public String getCmd() {
        return cmd == null ? null : cmd.toString();
    }
}
