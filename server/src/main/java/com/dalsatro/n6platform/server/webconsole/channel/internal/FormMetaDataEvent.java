package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.core.content.form.Form;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an {@link Event} that contains Form metadata for a request.
 */
public class FormMetaDataEvent extends Event {

    /** The Form metadata associated with the {@link Event}. */
    private final Form form;

    /** The id of the subscription that this {@link Event} is associated with. */
    private final String subscriptionId;

    /**
     * Creates a new FormMetaDataEvent.
     *
     * @param subscriptionId
     *          The id of the subscription that this {@link Event} is
     *          associated with.
     * @param form
     *          The Form metadata for which this {@link Event} was created.
     */
    public FormMetaDataEvent(String subscriptionId, Form form) {
        this.subscriptionId = subscriptionId;
        this.form = form;
    }

    /* (non-Javadoc)
     * @see com.dalsatro.n6platform.server.core.types.StructuredInfo#jsonObjectAsMap()
     */
    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        // Uses the class literal, so a subclass would still report "FormMetaDataEvent", unlike
        // StatusEvent which uses the runtime class.
        map.put("eventType", FormMetaDataEvent.class.getSimpleName());
        map.put("subscriptionId", subscriptionId);
        // The Form is stored by reference, so later changes to it appear in the map.
        map.put("form", form);
        return map;
    }
}
