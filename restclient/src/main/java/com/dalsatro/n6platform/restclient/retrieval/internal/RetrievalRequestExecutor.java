/*
 * Owns a Jetty HttpClient, either built from RetrievalClientConfig or supplied, and shares it with
 * an ApiKeyProvider and a DictionaryProvider. start() must succeed before executeRequest will send
 * anything. executeRequest sends a RetrievalRestRequest in a loop: a non-200 status becomes
 * InvalidRestRequestException, and failed sends are retried after the configured policy's delay or
 * after an invalid key is renewed. A successful response is returned either parsed by the OutType
 * or as a fully buffered HttpResponse. stop() invalidates the key and stops the client.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.HttpClients;
import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.OverrideApiKey;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.DictionaryProvider;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is meant to manage the HTTP Connection needed for Query service along with
 * its lifecycle. It also manages the Key needed to access the Query Service by renewing it when
 * required.
 *
 */

public class RetrievalRequestExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(RetrievalRequestExecutor.class);
    private final HttpClient httpClient;
    private final RetrievalClientConfig clientConfig;
    private final ApiKeyProvider apiKeyProvider;
    private final DictionaryProvider dictionaryProvider;
    /**
     * Set only after httpClient.start() returns and cleared by stop(); volatile so that a thread
     * calling executeRequest sees a start() or stop() made on another thread.
     */
    private volatile boolean started;

    public RetrievalRequestExecutor(RetrievalClientConfig clientConfig) {
        this(clientConfig, newHttpClient(clientConfig));
    }

    /**
     * The single httpClient is shared by the executor, the ApiKeyProvider and the
     * DictionaryProvider; apiKeyProvider must be built first because the DictionaryProvider takes
     * it as an argument.
     */
    public RetrievalRequestExecutor(RetrievalClientConfig clientConfig, HttpClient httpClient) {
        this.clientConfig = clientConfig;
        this.httpClient = httpClient;
        this.apiKeyProvider = new ApiKeyProvider(httpClient, clientConfig.getApiUrl(),
                clientConfig.getCredentialProvider(), clientConfig.getLoginAs(),
                clientConfig.getReadTimeOut(), clientConfig.isOauth());
        this.dictionaryProvider = new DictionaryProvider(httpClient, apiKeyProvider,
                clientConfig.getApiUrl(), clientConfig.getReadTimeOut(),
                clientConfig.getRetryPolicy());
    }

    /**
     * Each optional setting is applied only when present: object settings when non-null and
     * numeric ones when greater than zero. A value of 0 or a negative value leaves the
     * HttpClient's own default; for example, idleTimeout 0 means setIdleTimeout is never called.
     */
    private static HttpClient newHttpClient(RetrievalClientConfig clientConfig) {
        HttpClient client = HttpClients.create(clientConfig.getSslContextFactory(),
                clientConfig.getSelectors());
        Conditions.ifNotNull(clientConfig.getThreadPool(), client::setExecutor);
        Conditions.ifNotNull(clientConfig.getClientName(), client::setName);
        Conditions.iff(clientConfig.getIdleTimeout() > 0,
                () -> client.setIdleTimeout(clientConfig.getIdleTimeout()));
        Conditions.iff(clientConfig.getRequestBufferSize() > 0,
                () -> client.setRequestBufferSize(clientConfig.getRequestBufferSize()));
        Conditions.iff(clientConfig.getResponseBufferSize() > 0,
                () -> client.setResponseBufferSize(clientConfig.getResponseBufferSize()));
        Conditions.iff(clientConfig.getConnectionTimeOut() > 0,
                () -> client.setConnectTimeout(clientConfig.getConnectionTimeOut()));
        Conditions.iff(clientConfig.getMaxConnectionsPerDestination() > 0, () -> client
                .setMaxConnectionsPerDestination(clientConfig.getMaxConnectionsPerDestination()));
        Conditions.ifNotNull(clientConfig.useOutputDirectByteBuffers(),
                client::setUseOutputDirectByteBuffers);
        Conditions.ifNotNull(clientConfig.useInputDirectByteBuffers(),
                client::setUseInputDirectByteBuffers);
        return client;
    }

    /**
     * If httpClient.start() throws, started stays false and executeRequest keeps rejecting calls.
     */
    public void start() throws Exception {
        httpClient.start();
        started = true;
    }

    public void stop() throws Exception {
        // The API key is invalidated while the shared httpClient is still running, through
        // Guards.swallowR, before the client is stopped.
        Guards.swallowR(apiKeyProvider::invalidateApiKey);
        httpClient.stop();
        started = false;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }


    public <T> T executeRequest(RetrievalRestRequest restRequest, OutType outType)
            throws ClientRequestFailedException, InvalidRestRequestException {
        // attempt counts the retries already made and is passed to both the retry policy and
        // retryOnInvalidKey; it is 0 for the first send.
        int attempt = 0;
        while (true) {
            try {
                // The check runs inside the try, so a throwable from it goes through the same
                // retry decision as a failed send.
                assertStarted();
                final HttpResponse response = restRequest.invoke(httpClient, apiKeyProvider);
                final int statusCode = response.status();

                // Any status other than 200, including other 2xx codes, becomes an
                // InvalidRestRequestException carrying the status and the fully read error body,
                // so it lands in the catch below.
                if (statusCode != HttpStatus.OK_200) {
                    throw new InvalidRestRequestException(statusCode, new HttpContentResponse(
                            response.response(), ClientUtils.readStream(response.inputStream())));
                }

                if (outType == OutType.HTTP_RESPONSE) {
                    // caller only wants the http response object;
                    // the stream is read fully here and handed back as an in-memory copy
                    final byte[] bytes = OutType.HTTP_RESPONSE.read(response.inputStream());
                    // The unchecked cast means the caller's T must be HttpResponse when asking for
                    // HTTP_RESPONSE.
                    return (T) new HttpResponse(response.response(),
                            new ByteArrayInputStream(bytes), bytes.length);
                }

                return outType.read(response.inputStream());
            } catch (Throwable t) {
                // The || short-circuits: when the retry policy already says yes, retryOnInvalidKey
                // is not called and the key is not renewed on that pass.
                boolean retry = (clientConfig.getRetryPolicy().shouldRetry(restRequest, t, attempt)
                        || retryOnInvalidKey(restRequest, t, attempt));
                if (retry) {
                    attempt++;
                    LOG.warn("Request {} failed with error {}, retry attempt {}", restRequest.getUri(),
                            ExceptionUtils.getMessage(t), attempt);
                    long delay =
                            clientConfig.getRetryPolicy().delayBeforeNextRetry(restRequest, t, attempt);
                    // The delay is in milliseconds, so 500 becomes 500,000,000 ns; parkNanos may
                    // return early, so the pause can be shorter.
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(delay));
                    continue;
                }

                // When ExceptionUtils.getException finds an InvalidRestRequestException for t,
                // that exception is thrown as is so the caller keeps its HTTP code; any other
                // failure is wrapped in ClientRequestFailedException.
                final InvalidRestRequestException exception =
                        ExceptionUtils.getException(t, InvalidRestRequestException.class);
                if (exception != null) {
                    LOG.error("Request {} failed with HTTP code {}", restRequest.getUri(),
                            exception.getHttpErrorCode(), exception);
                    throw exception;
                }

                LOG.error("Request {} failed with error {}", restRequest.getUri(),
                        ExceptionUtils.getMessage(t), t);
                throw new ClientRequestFailedException(
                        "Failed to serve request " + restRequest.getUri() + ", Error " + t.getMessage(),
                        t);
            }
        }
    }

    /**
     * Returns true only for a 400 response whose application error code is INVALID_API_KEY, and
     * only while attempt is below 10. Key-driven retries therefore stop after attempts 0 through
     * 9. It renews the key as a side effect before returning true.
     */
    private boolean retryOnInvalidKey(RetrievalRestRequest restRequest, Throwable t, int attempt) {
        final InvalidRestRequestException ex =
                ExceptionUtils.getException(t, InvalidRestRequestException.class);
        if (ex != null && ex.getHttpErrorCode() == HttpStatus.BAD_REQUEST_400
                && "INVALID_API_KEY".equals(ex.getApplicationErrorCode()) && attempt < 10) {
            // avoiding endless retries
            LOG.info("Invalid key will retry again with new key...");
            apiKeyProvider.renew();
            // Clearing an explicit key with null makes a request such as SimpleRequest ask
            // apiKeyProvider again on its next invoke, so the key renewed above can be used.
            if (restRequest instanceof OverrideApiKey) {
                ((OverrideApiKey) restRequest).overrideApiKey(null);
            }
            return true;
        }
        return false;
    }

    private void assertStarted() {
        Assert.state(started, "Client not started. Invoke start() first");
    }

    public void invalidateApiKey() throws Exception {
        apiKeyProvider.invalidateApiKey();
    }

    public String getApiKey() throws Exception {
        return apiKeyProvider.get();
    }

    public ApiKeyProvider getApiKeyProvider() {
        return apiKeyProvider;
    }

    public String getDictionary(String namespace, String apikey) throws Exception {
        return this.dictionaryProvider.getDictionary(namespace, apikey);
    }

}
