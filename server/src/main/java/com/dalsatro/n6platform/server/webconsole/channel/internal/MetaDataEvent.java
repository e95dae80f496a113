package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.util.basic.Guards;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an {@link Event} that contains ContentMetaData for a request.
 *
 * @param <T> The type of bean that will be returned.
 * @param <U> The type of parameter that is required.
 */
public class MetaDataEvent<T, U> extends Event {

    /** The ContentMetaData associated with the {@link Event}. */
    private final ContentMetaData<T, U> contentMetaData;

    /** The id of the subscription that this {@link Event} is associated with. */
    private final String subscriptionId;

    /**
     * Creates a new MetaDataEvent.
     *
     * @param subscriptionId
     *          The id of the subscription that this {@link Event} is
     *          associated with.
     * @param contentMetaData
     *          The ContentMetaData for which this {@link Event} was created.
     */
    public MetaDataEvent(String subscriptionId, ContentMetaData<T, U> contentMetaData) {
        // Not null-checked, but jsonObjectAsMap dereferences it, so it must be non-null.
        this.contentMetaData = contentMetaData;
        this.subscriptionId = subscriptionId;
    }

    /* (non-Javadoc)
     * @see com.dalsatro.n6platform.server.core.types.StructuredInfo#jsonObjectAsMap()
     */
    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventType", MetaDataEvent.class.getSimpleName());
        map.put("subscriptionId", subscriptionId);
        // Values are read from the metadata when the map is built, not when the event is created.
        map.put("members", contentMetaData.getMembers());
        map.put("sortData", contentMetaData.getSortData());
        map.put("singleResult", contentMetaData.isSingleResult());
        map.put("pausable", contentMetaData.isPausable());

        // The toolbarButtons key is present only when there are button details. Consumers must
        // treat its absence as no buttons.
        if (Guards.notEmpty(contentMetaData.getToolbarButtonDetails())) {
            map.put("toolbarButtons", contentMetaData.getToolbarButtonDetails());
        }

        return map;
    }
}
