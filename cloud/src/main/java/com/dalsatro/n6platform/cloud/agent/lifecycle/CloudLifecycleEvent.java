/*
 * Holds a log record of one lifecycle command message: its creation time, time to live, origin and
 * command. Records are built in this package both for received commands and for the replies sent
 * back, and are read through the annotated getters.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmd;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.time.Instant;

@SuppressWarnings("unused")
@Content(
        contentType = "Cloud.CloudLifecycleEvent",
        members = {"cmd", "created", "origin", "ttlMs"},
        category = "Log"
)
public class CloudLifecycleEvent {
    private final Instant created;
    private final long ttlMs;
    private final String origin;
    private final LifeCycleCmd cmd;

    CloudLifecycleEvent(Instant created, long ttlMs, String origin, LifeCycleCmd cmd) {
        this.created = created;
        this.ttlMs = ttlMs;
        this.origin = origin;
        this.cmd = cmd;
    }

    @Field
    public Instant getCreated() {
        return created;
    }

    @Field(format = Format.DURATION)
    public long getTtlMs() {
        return ttlMs;
    }

    @Field
    public String getOrigin() {
        return origin;
    }

    @Field
    public String getCmd() {
        // Records only the command type as text, so the key, group and message of the command are
        // not logged; a null command gives null.
        return cmd == null ? null : String.valueOf(cmd.getCmdType());
    }
}
