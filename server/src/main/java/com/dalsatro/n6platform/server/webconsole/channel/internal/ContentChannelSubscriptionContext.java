/*
 * Turns one ContentChannelSubscription into the context a provider writes to. Each raise method
 * wraps the provider's output in an Event tagged with the subscription id and hands it to the
 * current EventHandler. ContentChannelImpl.subscribe builds the context with a handler that
 * collects into the returned list, calls the request handler's subscribe, and only then calls
 * setEventHandler with the channel. Events raised during that call are therefore returned
 * directly, and later ones are queued on the channel. raiseUpdate keeps a snapshot of field values
 * per content id so that only changed fields are sent. raiseDelete drops that snapshot, and
 * getContentIds reports the ids still tracked.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ProviderSubscriptionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The {@link ProviderSubscriptionContext} linked with a {@link ContentChannelSubscription}
 * @param <T> The base class of object being provided by the subscription.
 * @param <U> The parameter object required by the subscription
 */
public class ContentChannelSubscriptionContext<T, U> implements ProviderSubscriptionContext<T, U> {
    private final ContentMetaData<T, U> contentMetaData;
    private final ContentChannelSubscription contentChannelSubscription;
    /**
     * Held in an AtomicReference because setEventHandler runs on the subscribing thread while
     * provider threads may already be calling raise methods, and each raise call reads it once
     * with get().
     */
    private final AtomicReference<EventHandler> eventHandler = new AtomicReference<>();
    /**
     * Last known field values per content id, guarded by locking on the map itself. Entries are
     * added or updated on update and removed on delete.
     */
    private final Map<Object, Map<String, Object>> lastMessageFields = new HashMap<>();

    public ContentChannelSubscriptionContext(ContentMetaData<T, U> contentMetaData,
                                             ContentChannelSubscription contentChannelSubscription, EventHandler eventHandler) {
        this.contentMetaData = contentMetaData;
        this.contentChannelSubscription = contentChannelSubscription;
        this.eventHandler.set(eventHandler);
    }

    @Override
    public void raiseUpdate(T t) {
        final Object contentId = contentMetaData.getContentId(t);
        final Map<String, Object> newFields = contentMetaData.asMap(t);
        Map<String, Object> updatedFields;
        // A null content id cannot be tracked, so every field is sent each time and nothing is
        // stored for it.
        if (contentId == null) {
            updatedFields = newFields;
        } else {
            synchronized (lastMessageFields) {
                Map<String, Object> previousFields = lastMessageFields.get(contentId);
                if (previousFields == null) {
                    updatedFields = newFields;
                    // A copy is stored because the snapshot is changed in place on later updates,
                    // which leaves the provider's map and the event's map untouched.
                    lastMessageFields.put(contentId, new HashMap<>(updatedFields));
                } else {
                    // Example: the snapshot holds {price=10, qty=5} and the new fields are
                    // {price=10, qty=6}, so only {qty=6} is sent and the snapshot's qty becomes 6.
                    // Keys missing from the new map stay in the snapshot and are not reported.
                    updatedFields = new HashMap<>();
                    for (Map.Entry<String, Object> entry : newFields.entrySet()) {
                        Object newValue = entry.getValue();
                        Object oldValue = previousFields.get(entry.getKey());
                        // A value counts as unchanged when it is equal, or when both are null. A
                        // key absent from the snapshot reads as null, so a new key whose value is
                        // null is not sent.
                        if ((oldValue != null && oldValue.equals(newValue))
                                || (oldValue == null && newValue == null)) {
                            continue;
                        }
                        updatedFields.put(entry.getKey(), newValue);
                        previousFields.put(entry.getKey(), newValue);
                    }
                }
            }
        }

        // When nothing changed, or asMap returned an empty map, no event is offered.
        if (!updatedFields.isEmpty()) {
            eventHandler.get().offer(new UpdateEvent(contentId, updatedFields,
                    contentChannelSubscription.getSubscriptionId()));
        }
    }
    
    @Override
    public void raiseMetaData(ContentMetaData<T, U> metaData) {
        eventHandler.get().offer(new MetaDataEvent<>(contentChannelSubscription.getSubscriptionId(), metaData));
    }

    @Override
    public void raiseFormMetaData(Form formMetaData) {
        eventHandler.get().offer(new FormMetaDataEvent(contentChannelSubscription.getSubscriptionId(),
                formMetaData));
    }

    @Override
    public void raiseDelete(Object contentId) {
        // After the snapshot is removed, the next update for this id is treated as first seen and
        // sends every field.
        synchronized (lastMessageFields) {
            lastMessageFields.remove(contentId);
        }
        eventHandler.get().offer(new DeleteEvent(contentId, contentChannelSubscription.getSubscriptionId()));
    }

    @Override
    public void raiseError(String message) {
        eventHandler.get().offer(new ErrorEvent(message));
    }

    @Override
    public void raiseComplete() {
        eventHandler.get().offer(new StatusEvent("Complete", contentChannelSubscription.getSubscriptionId()));
    }

    @Override
    public void raiseFilteredFeedback(String message, Integer filteredCount) {
        eventHandler.get().offer(new FilteredFeedbackEvent(message,
                filteredCount, contentChannelSubscription.getSubscriptionId()));
    }

    @Override
    public void raiseCustomEvent(Map<String, Object> eventFields, String eventType) {
        eventHandler.get().offer(new CustomEvent(eventFields, contentChannelSubscription.getSubscriptionId(),
                eventType));
    }

    @Override
    public <W> W getParameter(String key, Class<W> clazz) {
        return contentChannelSubscription.getParameter(key, clazz);
    }

    /**
     * Only null counts as missing; a present value of another type is whatever the subscription's
     * getParameter returns for that class.
     */
    @Override
    public <U1> U1 getRequiredParameter(String key, Class<U1> clazz) {
        U1 parameter = getParameter(key, clazz);
        if (parameter == null) {
            throw new InvalidUserInput("Required subscription parameter missing", "parameter", key);
        }
        return parameter;
    }

    @Override
    public String getContentType() {
        return contentChannelSubscription.getContentType();
    }

    @Override
    public boolean isShutdown() {
        return eventHandler.get().isShutdown();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <U1> List<U1> getListParameter(String key, Class<U1> classOfElements) {
        // The lookup uses the raw List class, so the element type is checked separately below.
        List<?> genericList = getParameter(key, List.class);

        if (genericList == null) {
            return null;
        }

        // In case the generic list is NOT a list of elements of class U:
        // Ideally we'd check that the list is a list of U, but to determine
        // a list's elements type is more complicated than this,
        // we will resort to checking that each list element can be cast to U.
        for (Object element : genericList) {
            // Null elements pass. Each non-null element's runtime class must be assignable to
            // classOfElements, so a list of Integer requested as Number passes, while a String
            // element throws. An empty list is returned as is.
            if (element != null && !classOfElements.isAssignableFrom(element.getClass())) {
                throw new ClassCastException(String.format("List element cannot be cast to %s",
                        classOfElements.getName()));
            }
        }

        // We have checked that the list's elements are castable to U, so we are now free to cast.
        return (List<U1>) genericList;
    }

    @Override
    public <U1> List<U1> getRequiredListParameter(String key, Class<U1> classOfElements) {
        List<U1> list = getListParameter(key, classOfElements);

        if (list == null) {
            throw new InvalidUserInput("Required subscription parameter missing", "parameter", key);
        }
        return list;
    }

    @Override
    public Set<Object> getContentIds() {
        // Copies the ids under the lock so that callers can iterate without holding it while
        // raiseUpdate or raiseDelete change the map.
        synchronized (lastMessageFields) {
            return new HashSet<>(lastMessageFields.keySet());
        }
    }

    @Override
    public boolean isRequestMetadata() {
        return contentChannelSubscription.isRequestMetadata();
    }

    @Override
    public boolean isRequestFormDataOnly() {
        return contentChannelSubscription.isRequestFormDataOnly();
    }

    /**
     * Swapping the handler affects only events raised after this call. Events already offered stay
     * with the earlier handler.
     */
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler.set(eventHandler);
    }
    
}
