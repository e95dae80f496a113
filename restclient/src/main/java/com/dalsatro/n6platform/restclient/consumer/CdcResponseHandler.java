/*
 * Extends the consumer handler with CDC callbacks: request success, cursor, timestamp, list
 * values, change boundaries, entity, mode and event id. Every method defaults to doing nothing, so
 * an implementer overrides only what it needs.
 */
package com.dalsatro.n6platform.restclient.consumer;

import java.util.List;

public interface CdcResponseHandler extends ConsumerResponseHandler {

    default void onRequestSucceed() {
    }

    default void onCursor(long cursor) {
    }

    default void timestamp(String timestamp) {
    }

    default void onStringValues(String field, List<String> values) {
    }

    default void onLongValues(String field, List<Long> values) {
    }

    default void onChangesStart() {
    }

    default void onChangesEnd() {
    }

    default void onChangeStart(ChangeType changeType) {
    }

    default void onChangeEnd(ChangeType changeType) {
    }

    default void onEntity(String entity) {
    }

    default void onMode(String mode) {
    }

    default void onEventId(String eventId) {
    }
}
