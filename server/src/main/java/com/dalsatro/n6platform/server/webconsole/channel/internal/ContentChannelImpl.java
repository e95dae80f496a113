package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRequestHandler;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Web content channel implementation
 */
public class ContentChannelImpl implements EventHandler, ContentChannel {

    //Insert-order LinkedQueue
    private final ConcurrentLinkedQueue<Event> eventsQueue = new ConcurrentLinkedQueue<>();

    private final ContentRequestHandler contentRequestHandler;
    private final IntegerConfig maxEventsInChannel;
    private final String remoteHost;

    private final ConcurrentMap<String, ContentChannelSubscriptionContext> subscriptionMap = new ConcurrentHashMap<>();
    /**
     * Holds one permit per event in eventsQueue. offer releases one permit and poll takes one per
     * event it removes, so the permit count tracks the queue length.
     */
    private final Semaphore eventsQueueSemaphore = new Semaphore(0);
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final AtomicReference<Long> timeOfLastCall = new AtomicReference<>();

    /**
     * @param contentRequestHandler The {@link ContentRequestHandler} that will handle update requests
     * @param maxEventsInChannel    The maximum number of queued incoming events before the queue is flushed
     * @param remoteHost            The remote host of the channel's client
     */
    public ContentChannelImpl(ContentRequestHandler contentRequestHandler, IntegerConfig maxEventsInChannel,
            String remoteHost) {
        this.contentRequestHandler = contentRequestHandler;
        this.maxEventsInChannel = maxEventsInChannel;
        this.remoteHost = remoteHost;

        // Set at construction so getTimeOfLastCall has a value to unbox before any client call.
        updateLastCall();
    }

    @Override
    public List<Event> subscribe(ContentChannelSubscription contentChannelSubscription) {
        updateLastCall();

        if (contentChannelSubscription.getContentType() == null) {
            throw new ServerApiException("ContentType not specified in subscription");
        }

        String subscriptionId = contentChannelSubscription.getSubscriptionId();
        if (subscriptionId == null) {
            throw new ServerApiException("SubscriptionId not specified in subscription");
        }

        ContentMetaData<?, ?> contentMetaData = contentRequestHandler
                .getContentMetaData(contentChannelSubscription.getContentType());

        // Events raised while subscribing go to this list and are returned directly, because the
        // channel handler is attached only at the end.
        List<Event> results = Collections.synchronizedList(new ArrayList<>());

        ContentChannelSubscriptionContext subscriptionContext = new ContentChannelSubscriptionContext<>(contentMetaData,
                contentChannelSubscription, new ArrayBasedEventHandler(results, shutdown));

        ContentChannelSubscriptionContext oldSubscriptionContext = subscriptionMap.put(subscriptionId,
                subscriptionContext);
        // The new context is subscribed before the old one is unsubscribed, so the id always maps
        // to a live subscription.
        contentRequestHandler.subscribe(subscriptionContext);

        if (oldSubscriptionContext != null) {
            //There was a previous subscription, unsubscribe it - remove any waiting updates.
            eventsQueue.removeIf(event -> event instanceof UpdateEvent &&
                    subscriptionId.equals(((UpdateEvent)event).getSubscriptionId()) &&
                    eventsQueueSemaphore.tryAcquire());

            // Removing pending events also drops queued CustomEvents for this id, since
            // CustomEvent extends UpdateEvent.
            contentRequestHandler.unsubscribe(oldSubscriptionContext);
        }

        //Important to set outgoing event handler AFTER sending events so that
        //subscription's updates come after metadata and initial fetch
        subscriptionContext.setEventHandler(this);

        return results;
    }

    @Override
    public void refresh(String subscriptionId) {
        updateLastCall();

        // An unknown id is ignored rather than rejected.
        ContentChannelSubscriptionContext subscriptionContext = subscriptionMap.get(subscriptionId);
        if (subscriptionContext != null) {
            contentRequestHandler.refresh(subscriptionContext);
        }
    }

    @Override
    public void unsubscribe(String subscriptionId) {
        updateLastCall();

        ContentChannelSubscriptionContext subscriptionContext = subscriptionMap.remove(subscriptionId);
        if (subscriptionContext != null) {
            contentRequestHandler.unsubscribe(subscriptionContext);
        }
    }

    @Override
    public List<Event> poll(DurationConfig wait, IntegerConfig maximumNumberOfEvents) throws InterruptedException {
        updateLastCall();

        //Will only be accessed by this thread
        List<Event> events = new ArrayList<Event>();
        // The first pass waits up to this many milliseconds. Later passes take only events already
        // available. With a maximum of 2 and 3 queued, two are returned and one permit stays for
        // the next poll.
        long waitInMillis = wait.getMilliseconds();

        //check that there are events to process
        if(!eventsQueueSemaphore.tryAcquire(waitInMillis, TimeUnit.MILLISECONDS)) {
            //No event arrived during the wait
            return events;
        }

        //process events
        do {
            //More than one method call on queue, hence not checking to see
            //if semaphore is acquired, queue is valid after semaphore is released.
            Event poll = eventsQueue.poll();
            events.add(poll);
        } while(!shutdown.get() && events.size() < maximumNumberOfEvents.get() && eventsQueueSemaphore.tryAcquire());

        return events;
    }

    @Override
    public void delete() {
        // Set before unsubscribing so contexts using this handler already report shutdown and poll
        // stops early. Entries stay in subscriptionMap.
        shutdown.set(true);
        //Unsubscribe all subscriptions.
        subscriptionMap.values().forEach(contentRequestHandler::unsubscribe);
    }

    @Override
    public void offer(Event event) {
        AssertionUtils.notNull(event, "event");

        // Add the new event to the queue if possible. Otherwise clear the queue,
        // then add the "queue overflow" event.
        // Iff the queue is exactly at size, extra events will be dropped.

        if (eventsQueue.size() < maxEventsInChannel.get()) {
            eventsQueue.offer(event);
        } else {
            // Clear the queue
            while (eventsQueueSemaphore.tryAcquire() && !eventsQueue.isEmpty()) {
                // Each removed event consumes its permit. The one permit released below then
                // matches the single overflow event, so a full queue of 1000 becomes one
                // ErrorEvent and one permit. The incoming event is not queued.
                eventsQueue.poll();
            }

            // Add the event to notify of the queue overflow
            eventsQueue.offer(new ErrorEvent("Channel queue overflow. More than "
                + maxEventsInChannel.get() + " events. The queue has been flushed."));
        }

        // Exactly one permit per offer, for whichever event was added.
        eventsQueueSemaphore.release();
    }

    @Override
    public boolean isShutdown() {
        return shutdown.get();
    }

    private void updateLastCall() {
        timeOfLastCall.set(System.currentTimeMillis());
    }

    @Override
    public long getTimeOfLastCall() {
        // Never null, because the constructor sets it.
        return timeOfLastCall.get();
    }

    public int getQueueSize() {
        // size() on ConcurrentLinkedQueue walks the whole queue, so this is linear in the queue
        // length.
        return eventsQueue.size();
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * @return The subscription map
     */
    public Map<String, ContentChannelSubscriptionContext> getSubscriptionMap() { return subscriptionMap; }

}
