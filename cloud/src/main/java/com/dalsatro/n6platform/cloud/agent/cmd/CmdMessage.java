/*
 * Immutable envelope that carries a Cmd from an origin to a target, stamped with a creation time
 * and a time-to-live in milliseconds. Lombok generates the getters, a builder and a
 * package-private constructor. Jackson reads the message through that builder, whose setters have
 * no prefix, and skips the computed expiry flag.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE,
                        onConstructor = @__(@ConstructorProperties({"origin", "target", "created", "ttlMs", "cmd"})))
@JsonDeserialize(builder = CmdMessage.CmdMessageBuilder.class)
public class CmdMessage {
    private static final long DEFAULT_TTL_MS = 60000L;

    String origin;

    String target;

    Instant created;

    long ttlMs;

    Cmd cmd;

    @JsonIgnore
    public boolean isExpired() {
        // Expired once more than ttlMs has passed since created; with the 60000 ms default, a
        // message created 61 s ago is expired and one created 59 s ago is not. A null created
        // throws here.
        return created.isBefore(Instant.now().minus(ttlMs, ChronoUnit.MILLIS));
    }

    public static CmdMessageBuilder withCmd(Cmd data) {
        // Fills in the default TTL and the current time, so callers only add origin and target
        // before build.
        return builder().cmd(data).ttlMs(DEFAULT_TTL_MS).created(Instant.now());
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class CmdMessageBuilder {
    }
}
