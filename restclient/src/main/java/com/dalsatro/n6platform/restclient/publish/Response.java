package com.dalsatro.n6platform.restclient.publish;

import java.util.Map;

/**
 * Immutable DTO for consuming service responses from N6Platform web-services.
 *
 * <p>This representation is intentionally minimal: it simply stores the parsed JSON into a {@code Map<String,Object>}.
 * Consumers can query common fields via convenience methods.</p>
 *
 * <p>Example payload:
 * <pre>
 * {
 *   "eventId": "d9229e53-113d-42a3-85e3-f40a7ad141c6",
 *   "receivedSequence": 5,
 *   "stored": 1733159723948,
 *   "changed": 1726807452000,
 *   "command": "ADD",
 *   "eventGroups": ["g1", "g2"],
 *   "properties": { "s1": true, "s2": 4, "s3": "hello s3" }
 * }
 * </pre>
 * </p>
 *
 * <p>Note: {@code changed} may be null when command is "ADD" or "DELETE".</p>
 */
public record Response(Map<String, Object> payload) {

  /**
   * Numeric sequence assigned by the services to maintain insertion order.
   *
   * @return receivedSequence or null if missing
   */
  public Long receivedSequence() {
    Object receivedSequence = payload.get("receivedSequence");
    // Parsed JSON numbers may arrive as Integer or another type, so non-Long values go through
    // toString(), e.g. Integer 5 gives 5L. A value like "5.0" throws NumberFormatException.
    return receivedSequence == null ? null : receivedSequence instanceof Long ? (Long)receivedSequence : Long.valueOf(receivedSequence.toString());
  }

  /**
   * Event identifier returned by the server.
   *
   * @return event id string or null
   */
  public String eventId() {
    // Throws ClassCastException if eventId is present but is not a String.
    return (String)payload.get("eventId");
  }

}
