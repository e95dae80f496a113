package com.dalsatro.n6platform.cloud.agent.event;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event the cloud agent recorded, as listed by its events endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Event {
    private String type;
    private String message;
    private Instant created;
}
