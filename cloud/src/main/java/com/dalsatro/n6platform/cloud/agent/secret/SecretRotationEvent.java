/*
 * Log record built from each reply that the rotation manager sends. The @Content annotation lists
 * four members, which the content log reads through the matching @Field getters. The command is
 * flattened to its type name.
 */
package com.dalsatro.n6platform.cloud.agent.secret;

import com.dalsatro.n6platform.cloud.agent.cmd.Cmd;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.time.Instant;

@Content(contentType = "Cloud.SecretRotationManager",
        members = {"created", "ttlMs", "origin", "cmd"}, category = "Log")
public class SecretRotationEvent {

    private final Instant created;
    private final long ttlMs;
    private final String origin;
    private final Cmd cmd;

    // Package-private, so instances are built within this package.
    SecretRotationEvent(Instant created, long ttlMs, String origin, Cmd cmd) {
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
        // Only the command type is logged, not its parameters; a missing command gives null.
        return cmd == null ? null : String.valueOf(cmd.getCmdType());
    }
}
