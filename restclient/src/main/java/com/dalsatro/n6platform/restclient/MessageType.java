/*
 * Lists five message kinds, MERGE through PARTIAL_UPDATE, with no behaviour.
 */
package com.dalsatro.n6platform.restclient;

public enum MessageType {

    MERGE,
    INSERT,
    UPDATE,
    DELETE,
    PARTIAL_UPDATE
}
