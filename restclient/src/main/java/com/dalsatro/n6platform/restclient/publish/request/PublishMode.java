/*
 * Four publish modes, declared as plain constants with no fields or behaviour.
 */
package com.dalsatro.n6platform.restclient.publish.request;

public enum PublishMode {
    NORMAL, BACKFILL, RESTATEMENT, ADJUSTMENT
}
