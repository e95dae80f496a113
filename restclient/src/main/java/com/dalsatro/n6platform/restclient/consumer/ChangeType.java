/*
 * Kinds of CDC change; all but DELETE have an event body read as an instance.
 */
package com.dalsatro.n6platform.restclient.consumer;

public enum ChangeType {
    UPDATE,
    DELETE,
    BATCH_START,
    BATCH_END;

    public boolean canParseAsInstance() {
        return this == UPDATE
                || this == BATCH_START
                || this == BATCH_END;
    }
}
