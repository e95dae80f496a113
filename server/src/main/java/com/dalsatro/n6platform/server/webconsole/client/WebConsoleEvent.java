/*
 * Read-only view over one parsed JSON event map: the event type and content id are top-level
 * string entries, and field values sit in a nested "fieldValues" map.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import com.dalsatro.n6platform.server.webconsole.channel.internal.UpdateEvent;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.Map;

public class WebConsoleEvent {
    private final Map<String, Object> map;

    public WebConsoleEvent(Map<String, Object> map) {
        this.map = map;
    }

    public String getEventType() {
        return (String) map.get("eventType");
    }

    public String getContentId() {
        return (String) map.get("contentId");
    }

    public boolean isUpdate() {
        // An event counts as an update only when its eventType equals the simple class name of
        // UpdateEvent, i.e. "UpdateEvent".
        return UpdateEvent.class.getSimpleName().equals(getEventType());
    }

    public <T> T getValue(String fieldName) {
        // The cast to T is unchecked, so a wrong type fails with ClassCastException where the
        // caller assigns the value, not here; the result is null when the event has no field
        // values.
        Map<String, Object> fieldValues = (Map<String, Object>) map.get("fieldValues");
        return fieldValues == null ? null : (T)fieldValues.get(fieldName);
    }


    public Map<String, Object> getFieldValues() {
        return (Map<String, Object>) map.get("fieldValues");
    }

    @Override
    public String toString() {
        return JSON.serializeObject(this.map);
    }
}
