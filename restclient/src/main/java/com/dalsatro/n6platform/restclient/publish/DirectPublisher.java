package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.publish.internal.DirectPublisherImpl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.ContentResponse;

/**
 * Interface that describes a generic publisher for all purposes.
 */
public interface DirectPublisher
{

    public void start() throws Exception;

    public void stop() throws Exception;

    /**
     * The declared exceptions are those of a blocking wait on a future, so a caller may be
     * interrupted, see the request fail, or run past the timeout.
     */
    ContentResponse batchEvent(String batchRunId, String batchName, Integer sequenceNumber,
        String spaceId, String tenantId, String loginAs, String eventType, String message,
        String details, String context, String timeout)
        throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * The timeout here is a String, as it is in batchEvent.
     */
    ContentResponse publish(String batchRunId, String spaceId, Integer sequenceNumber,
        String spaceParentId, String tenantId, String entityCode, String entityCodeVersion, Object body, String timeout)
        throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Creates a Direct Publisher for the given publish URL.
     *
     * @param publishUrl to be used.
     * @return an instance of DirectPublisher
     */
    public static DirectPublisher createDirectPublisher(String publishUrl)
    {
        // Each call builds a new DirectPublisherImpl for the given URL.
        return new DirectPublisherImpl(publishUrl);
    }

}
