package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.internal.N6PublishRestClientImpl;
import com.dalsatro.n6platform.restclient.publish.request.AttachmentUploadRequest;
import com.dalsatro.n6platform.restclient.publish.request.BatchDefinition;
import com.dalsatro.n6platform.restclient.publish.request.BatchRun;
import com.dalsatro.n6platform.restclient.publish.request.BulkUpdateRequest;
import com.dalsatro.n6platform.restclient.publish.request.CheckResult;
import com.dalsatro.n6platform.restclient.publish.request.DeleteByKeyRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRetentionRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteWithPayloadRequest;
import com.dalsatro.n6platform.restclient.publish.request.PurgeRequest;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.annotations.NotNull;

/**
 * Publishes data to N6 API.
 *
 */
public interface N6PublishRestClient
{

    /**
     * Each call builds a new N6PublishRestClientImpl from the given config.
     */
    public static N6PublishRestClient newClient(@Nonnull PublishClientConfig clientConfig)
    {
        return new N6PublishRestClientImpl(clientConfig);
    }

    /**
     * Creates a BatchPublisher which can be used for issuing all the batch publisher methods.  The start and end method of the batch publisher will be synchronous and
     * blocking.  However, the publish methods can be either synchronous or asynchronous depending on the method used.
     *
     * <i>Asynchronous publishes must complete before call to end().</i>
     * @param batchRun where this batch publisher will publish data
     * @param asyncRetryCount when async publish fails, how many times the publisher should retry before giving up
     * @return a Batch publish in which you can issue any batch publisher request
     */
    public BatchPublisher createBatchPublisher(@Nonnull BatchRun batchRun, int asyncRetryCount);

    /**
     * A variant that takes the executor for asynchronous publishes in place of an async retry
     * count.
     */
    public BatchPublisher createBatchPublisher(@Nonnull BatchRun batchRun, @Nonnull ExecutorService executorService);

    /**
     * The publisher is for updating source data.
     * @param retries how many times should we retry on an error
     * @return a publisher for sending record(s) for update
     */
    public UpdatePublisher createUpdatePublisher(int retries);

    /**
     * The publisher is for updating source data.
     * @param executorService that should be used to run the asynchronous calls made by this updatePublisher
     * @return a publisher for sending record(s) for update
     */
    public UpdatePublisher createUpdatePublisher(@Nonnull ExecutorService executorService);

    /**
     * The publisher is for publishing events.
     * @param retries how many times should we retry on an error
     * @return a publisher for sending event without batch
     */
    public EventPublisher createEventPublisher(int retries);

    /**
     * The publisher is for publishing events.
     * @param executorService that should be used to run the asynchronous calls made by this publisher
     * @return a publisher for publishing event without batch
     */
    public EventPublisher createEventPublisher(@Nonnull ExecutorService executorService);

    /**
     * Gets a N6 Dictionary as a JSON String array that contains items and excludes.
     * @param dictionaryName name of the dictionary
     * @param version version of the dictionary, may be null to get the latest version.
     * @return dictionary copy
     */
    public String getDictionary(@Nonnull String dictionaryName, @Nullable String version) throws Exception;

    /**
     * Gets all released dictionaries in space.
     * @return a List of dictionaries in current space
     */
    public List<String> listDictionaries(@Nullable String filter) throws Exception;

    /**
     * These four delete overloads are picked by the static type of the argument, so a bare null
     * literal will not compile as ambiguous.
     */
    public void delete(@Nonnull DeleteRequest deleteRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    public void delete(@Nonnull DeleteWithPayloadRequest deleteRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    public void delete(@Nonnull DeleteByKeyRequest deleteRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * This overload marks its argument with a different NotNull annotation from the other three
     * delete calls.
     */
    public void delete(@NotNull DeleteRetentionRequest deleteRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    public void purge(@Nonnull PurgeRequest purgeRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    public void bulkUpdate(@Nonnull BulkUpdateRequest updateRequest) throws InvalidRestRequestException, ClientRequestFailedException;

    public void createBatch(@Nonnull String batchCode, @Nonnull BatchDefinition batchDefinition, @Nonnull String spaceId, String sequenceStart)
            throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Deletes data in a batch.  This method will block till the delete has completed.
     * @param batchCode for which batch data needs to be deleted
     * @param reason reason for deletion of batch data
     * @param comment comment for deletion of batch data
     * @throws ClientRequestFailedException is thrown when request has been processed but failed and it is server side failure
     * @throws InvalidRestRequestException is thrown when custom validation failed client side and request is not sent to server.
     */
    public void deleteBatch(@Nonnull String reason, @Nonnull String comment, @Nonnull String batchCode, String spaceId)
            throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Throws the same two exception types as delete and purge. Its argument has no nullness
     * annotation.
     */
    public void uploadAttachment(AttachmentUploadRequest attachmentUploadRequest) throws InvalidRestRequestException, ClientRequestFailedException;


    /**
     * Starts up necessary client resources.
     */
    public void start() throws Exception;

    /**
     * stops and cleans up any resources associated with the client
     */
    public void  stop() throws Exception;

    /**
     * @return user's apiKey for forwarding requests.
     */
    public String getApiKey() throws Exception;

    /**
     * Renews apiKey after expiration time.
     */
    public void renewApiKey() throws Exception;

    /**
     * Invalidates a user's apiKey.
     */
    public void invalidateApiKey() throws Exception;

    /**
     * Checks the connection and credentials against a server.
     *
     * @return the result of check connection
     */
    public CheckResult checkConnection();

}
