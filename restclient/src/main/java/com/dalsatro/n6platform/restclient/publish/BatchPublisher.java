package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entity publisher that can publish data asynchronously as a single batch run.
 *
 */
public interface BatchPublisher
{

    /**
     * Starts a batch run and initializes other resources.
     *
     * <b>NOTE:</b> The method will block until the start call completes.
     */
    default void start(String requestId) throws InvalidRestRequestException, ClientRequestFailedException
    {
        // Passes null options, so every implementation of the two-argument start must accept a
        // null options value.
        start(requestId, null);
    }

    /**
     * Starts a batch run and initializes other resources.
     *
     * <b>NOTE:</b> The method will block until the start call completes.
     */
    public void start(String requestId, @Nullable String options) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Publishes data synchronously as single batch entity.
     *
     * <b>NOTE:</b> The method will block until the publish call completes with retries if they are specified to publisher.
     */
    public void publishSync(PublishEntityRequest request, int recordCount) throws ClientRequestFailedException, InvalidRestRequestException;

    /**
     * Publishes data asynchronously as single batch entity.
     *
     * <b>NOTE:</b> This method will not block waiting for the publish call to complete.  To wait for publishing
     * you can use the call: {@link #waitForAsyncRequestsToComplete()} or {@link #end(String)}
     */
    public void publishAsync(PublishEntityRequest request, int recordCount, RequestStatusListener<PublishEntityRequest> statusListener);

    /**
     * Deletes entities from all batches that match the given entityType, keyValues, validTimeFrom and validTimeTo.
     *
     * @param entityType Entity type of entity that needs to be deleted.
     * @param keys Entities with these keys will be deleted.
     * @param validTimeFrom Entity's valid time from should be after the from time of valid time to be deleted by operation.
     * @param validTimeTo Entity's valid time from should be before the to time of valid time to be deleted by operation.
     *
     */
    public void delete(@Nonnull String entityType, @Nonnull List<String> keys, @Nullable Date validTimeFrom, @Nullable Date validTimeTo, String applicationId)
            throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Deletes entities from all batches that match the given entityType, keyValues, validTimeFrom and validTimeTo.
     *
     * @param entityType Entity type of entity that needs to be deleted.
     * @param keys Entities with these keys will be deleted.
     * @param validTimeFrom Entity's valid time from should be after the from time of valid time to be deleted by operation.
     * @param validTimeTo Entity's valid time from should be before the to time of valid time to be deleted by operation.
     *
     */
    public void delete(@Nonnull String entityType, @Nonnull List<String> keys, @Nullable Date validTimeFrom, @Nullable Date validTimeTo, String applicationId, String reason)
            throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Waits until all scheduled asynchronous publish requests are complete.
     */
    public void waitForAsyncRequestsToComplete();

    /**
     * Ends a batch.  You cannot publish more data to an ended batch.
     * <p>
     * <b>NOTE:</b> This method will block until publish completes for asynchronous publishes as well as {@link #start(String)} call.
     */
    default void end(String requestId) throws InvalidRestRequestException, ClientRequestFailedException
    {
        // Passes a null reason, so the two-argument end must accept null.
        end(requestId, null);
    }

    /**
     * The overload every implementation must supply; the one-argument end and its blocking
     * guarantee both lead here.
     */
    public void end(String requestId, @Nullable String reason) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Cancels the batch run without a reason; it forwards to the two-argument form with null.
     */
    default void cancel(String requestId) throws InvalidRestRequestException, ClientRequestFailedException
    {
        cancel(requestId, null);
    }

    /**
     * Implementations must accept a null reason, because the default one-argument cancel always
     * passes one.
     */
    public void cancel(String requestId, @Nullable String reason) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * @return total number of bytes of data published using this batch
     */
    public long getPublishedBytes();

    /**
     * @return number of records published using this batch
     */
    public int getRecordCount();

    /**
     * @return the batch run id
     */
    public String getBatchRunId();

    /**
     * @return the time this batch publisher was created
     */
    public long getCreationTime();

    /**
     * @return the publisher id
     */
    public String getPublisherId();
}
