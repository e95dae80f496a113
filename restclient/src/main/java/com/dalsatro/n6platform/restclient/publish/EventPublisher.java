package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.request.PublishEventRequest;

/**
 * An event publisher that can publish data asynchronously with out batch. This publish is intended for listening and
 * responding to records published to another space.
 *
 */
public interface EventPublisher
{
    /**
     * Publishes data synchronously with out batch.
     *
     * <b>NOTE:</b> The method will block until the publish call completes with retries if they are specified to publisher.
     */
    public void publishSync(PublishEventRequest request) throws ClientRequestFailedException, InvalidRestRequestException;

    /**
     * Publishes data asynchronously with out batch.
     *
     * <b>NOTE:</b> This method will not block waiting for the publish call to complete.  To wait for publishing
     * you can use the call: {@link #shutdown()}
     */
    public void publishAsync(PublishEventRequest request, RequestStatusListener<PublishEventRequest> statusListener);

    /**
     * Wait for publish completion.
     */
    public void shutdown();
}
