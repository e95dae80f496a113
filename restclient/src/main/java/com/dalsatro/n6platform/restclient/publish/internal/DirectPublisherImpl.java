/*
 * Sends publish and batch-event calls straight to an HTTP endpoint through a Jetty HttpClient.
 * Both public methods delegate to private builders. Each builder forms a URL from publishUrl plus
 * URL-encoded path segments, POSTs the request and blocks for the response. Publish sends its
 * fields as a multipart body, and batch events send theirs as request parameters. start() and
 * stop() simply start and stop the held client, so requests depend on that client being started.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.HttpClients;
import com.dalsatro.n6platform.restclient.publish.DirectPublisher;
import com.dalsatro.n6platform.restclient.publish.request.HttpRequestBuilder;
import com.dalsatro.n6platform.util.basic.Guards;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MultiPart;

public class DirectPublisherImpl implements DirectPublisher {
    private final String publishUrl;
    private final HttpClient httpClient;

    public DirectPublisherImpl(String publishUrl) {
        // Builds its own client with HttpClients.create(). That client is started and stopped by
        // this instance's start() and stop().
        this(publishUrl, HttpClients.create());
    }

    /**
     * An injected client is still started and stopped by this instance, so sharing one client
     * across owners means this stop() stops it for all of them.
     */
    public DirectPublisherImpl(String publishUrl,HttpClient httpClient) {
        this.publishUrl = publishUrl;
        this.httpClient = httpClient;
    }

    @Override
    public void start() throws Exception {
        httpClient.start();
    }

    @Override
    public void stop() throws Exception {
        httpClient.stop();
    }

    public ContentResponse batchEvent(String requestId,String namespace, Integer dictionaryVersion, String batchRunId, String eventType,String batchId,String asOf, String recordCount, String attempt, String version, String apiKey) throws InterruptedException, ExecutionException, TimeoutException {
        return batchEventDirect(requestId,namespace, dictionaryVersion, batchRunId, eventType, batchId, asOf, recordCount, attempt, version, apiKey);
    }

    public ContentResponse publish(String requestId, String namespace, Integer dictionaryVersion, String entity, String messageType, String batchRunId, String dataFormat, Object data, String apiKey) throws InterruptedException, ExecutionException, TimeoutException {
        return publishDirect(requestId,namespace, dictionaryVersion, entity, messageType, batchRunId, dataFormat, data, apiKey);
    }

    private ContentResponse publishDirect(String requestId,String namespace, Integer dictionaryVersion, String entity, String messageType, String batchRunId, String dataFormat, Object data, String apiKey) throws InterruptedException, ExecutionException, TimeoutException {
        String url = publishUrl + "/" + encode(namespace) + "/" + encode(entity);
        MultiPartRequestContent multiPart = new MultiPartRequestContent();
        // Each value becomes a named part only when non-null, so absent fields are left out
        // instead of being sent empty. The Integer version goes as its decimal text.
        addIfNotNull(multiPart, "DictionaryVersion", dictionaryVersion);
        addIfNotNull(multiPart, "MessageType", messageType);
        addIfNotNull(multiPart, "RequestId", requestId);
        addIfNotNull(multiPart, "DataFormat", dataFormat);
        addIfNotNull(multiPart, "BatchRunId", batchRunId);
        // Data may be a byte[], which is sent as raw bytes, or any other object, which is sent as
        // its String.valueOf text.
        addIfNotNull(multiPart, "Data", data);
        addIfNotNull(multiPart, "apiKey", apiKey);

        // Closing tells the multipart content that no more parts follow, which lets the body end
        // once it is sent. No part can be added after this point.
        multiPart.close();
        Request request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .contentProvider(multiPart)
                .build();
        // The JSON accept header is added after build, next to whatever headers the builder set.
        request.headers(httpFields -> httpFields.add("accept", "application/json"));
        // Blocks until the response arrives. Interruption, timeout and execution failures
        // propagate to the caller as declared.
        return request.send();
    }


    private ContentResponse batchEventDirect(String requestId,String namespace, Integer dictionaryVersion, String batchRunId, String eventType,String batchId,String asOf, String recordCount, String attempt, String version, String apiKey) throws InterruptedException, ExecutionException, TimeoutException {
        // For example, namespace "ns" and batchRunId "run1" give ".../ns/BatchRun/run1/Events".
        String url = publishUrl + "/" + encode(namespace) + "/BatchRun/" + encode(batchRunId) + "/Events";
        // Unlike publish, these values go as request parameters through the builder rather than as
        // a multipart body.
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .param("DictionaryVersion", dictionaryVersion)
                .param("RequestId", requestId)
                .param("EventType", eventType)
                .param("BatchId", batchId)
                .param("AsOf", asOf)
                .param("RecordCount", recordCount)
                .param("Attempt", attempt)
                .param("Version", version)
                .param("apiKey", apiKey);
        Request request = httpRequestBuilder.build();
        return request.send();
    }

    private String encode(String key) {
        // Uses UTF-8 form encoding, so a space becomes '+' and '/' becomes %2F. That keeps each
        // value inside a single path segment.
        return Guards.uncheckedC(() -> URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    private void addIfNotNull(MultiPartRequestContent multiPart, String key, Object value) {
        if (value != null) {
            if (value instanceof byte[]) {
                // The part has no file name and no headers of its own. The byte array is sent
                // unchanged.
                multiPart.addPart(new MultiPart.ContentSourcePart(key, null, HttpFields.EMPTY, new BytesRequestContent((byte[]) value)));
            } else {
                multiPart.addPart(new MultiPart.ContentSourcePart(key, null, HttpFields.EMPTY, new StringRequestContent(String.valueOf(value))));
            }
        }
    }
}
