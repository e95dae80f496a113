/*
 * Callback interface notified, with no arguments, when incident linking changes.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

public interface IncidentLinkingListener {
    void linkingChanged();
}
