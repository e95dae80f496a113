package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;

import java.io.Closeable;

/**
 * A publisher for updating source data.
 */
public interface UpdatePublisher extends Closeable
{

    /**
     * Publishes data synchronously.
     *
     * <b>NOTE:</b> The method will block until the publish call completes with retries if they are specified to publisher.
     */
    public void publishSync(PublishEntityRequest request, int recordCount) throws ClientRequestFailedException, InvalidRestRequestException;

    /**
     * Publishes data asynchronously.
     *
     * <b>NOTE:</b> This method will not block waiting for the publish call to complete.  To wait for publishing
     * you can use the call: {@link #shutdown()}
     */
    public void publishAsync(PublishEntityRequest request, int recordCount, RequestStatusListener<PublishEntityRequest> statusListener);

    /**
     * @return the publisher id
     */
    public String getPublisherId();

    /**
     * Shutdown any internal resources
     */
    public void shutdown();

    /**
     * Makes the publisher usable in try-with-resources, where leaving the block shuts it down.
     */
    @Override
    default public void close() {
        // Declares no IOException, so callers of close need no catch, unlike Closeable in general.
        shutdown();
    }
}
