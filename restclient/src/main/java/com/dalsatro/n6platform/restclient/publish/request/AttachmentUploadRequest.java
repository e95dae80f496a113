/*
 * Sends a POST to the publish URL extended by the encoded namespace, the encoded entity name and
 * an optional raw path. It does one of two things. It asks for pre-signed URLs through query
 * parameters alone, with no body, or it uploads the attachments as a multipart body. The builder
 * makes sure exactly one of these is chosen. invoke runs once per attempt and rebuilds the request
 * each time; bytes read from attachment streams are cached per instance so a retry can resend
 * them.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class AttachmentUploadRequest extends InboundRequest {

    private final String namespace;
    private final String entityName;
    /**
     * Stays 0 when the builder's requestTimeout is never called; invoke hands it to
     * configureTimeout together with the config's global timeout.
     */
    public final int requestTimeout;
    private final AttachmentUploadRequestBuilder builder;
    /**
     * Keyed by object identity, so each Attachment instance maps to the bytes read from its own
     * stream; file attachments never get an entry.
     */
    private final Map<Attachment, byte[]> streamData = new IdentityHashMap<>();

    protected AttachmentUploadRequest(AttachmentUploadRequestBuilder builder) {
        // Unlike BaseRestRequest.Builder, this builder gives requestId no default, so the value
        // passed up is null unless requestId was called.
        super(builder.requestId);
        namespace = builder.namespace;
        entityName = builder.entityName;
        requestTimeout = builder.requestTimeout;
        this.builder = builder;
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception {
        String baseUrl = clientConfig.getPublishUrl();
        int globalRequestTimeOut = clientConfig.getRequestTimeout();
        // For namespace ns and entity Items this gives <publishUrl>/ns/Items. A path such as /x is
        // then appended as given, with no encoding and no separator added, giving
        // <publishUrl>/ns/Items/x.
        String url = baseUrl + "/" + encode(namespace) + "/" + encode(entityName);
        if (StringUtils.isNotBlank(builder.path)) {
            url+=builder.path;
        }

        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(requestTimeout, globalRequestTimeOut)
                .apiKey(StringUtils.isBlank(builder.apiKey) ? apiKeyProvider.get() : builder.apiKey);

        ReturnPreSignedUrl returnPreSignedUrl = builder.returnPreSignedUrl;
        // build() allows no attachments when returnPreSignedUrl is set, so this branch sends only
        // query parameters and no body.
        if(returnPreSignedUrl != null) {
            httpRequestBuilder
                    .param("requestId", getRequestId())
                    .param("attachmentIds", StringUtils.join(returnPreSignedUrl.getAttachmentIds(), ','));
            if (returnPreSignedUrl.getExpiration() != null) {
                httpRequestBuilder
                 .param("expiration", returnPreSignedUrl.getExpiration());
            }
            return send(httpRequestBuilder.build());
        }
        // Reaching here means returnPreSignedUrl was null, so build() has ensured attachments is
        // non-null; an empty list still yields a body with only the requestId field.
        Request request = httpRequestBuilder
                .contentProvider(createContent())
                .build();
        return send(request);
    }

    /**
     * Builds the body as a requestId field first, then one part per attachment, each named by the
     * attachment id. Each call to invoke rebuilds this content. Stream data is read once and
     * kept for later attempts.
     */
    private MultiPartRequestContent createContent() throws IOException {
        MultiPartBuilder multiPartBuilder = new MultiPartBuilder()
                .field("requestId", getRequestId());
        for (Attachment attachment : builder.attachments) {

            // The factories set exactly one of stream and file, so a null stream means this is a
            // file attachment.
            if(attachment.getData() != null){
                byte[] data = streamData.get(attachment);
                if (data == null) {
                    // The whole stream is read into memory in one call, so the attachment's size
                    // bounds the memory used.
                    data = attachment.getData().readAllBytes();
                    streamData.put(attachment, data);
                }
                multiPartBuilder.bytesField(attachment.getId(), data, attachment.getContentType());
            }else {
                multiPartBuilder.fileField(attachment.getId(), attachment.getFile(), attachment.getContentType());
            }
        }
       return multiPartBuilder.build();
    }

    @Override
    public Map<String, Object> requestInfo() {
        // Reports no details for this request type.
        return Collections.emptyMap();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }


    public static AttachmentUploadRequestBuilder builder(String namespace, String entityName) {
        return new AttachmentUploadRequestBuilder(namespace, entityName);
    }

    public static class AttachmentUploadRequestBuilder {
        private final String namespace;
        private final String entityName;
        private int requestTimeout;
        private String requestId;
        private String apiKey;
        private String path;
        private List<Attachment> attachments;
        private ReturnPreSignedUrl returnPreSignedUrl;

        AttachmentUploadRequestBuilder(String namespace, String entityName) {
            this.namespace = namespace;
            this.entityName = entityName;
        }

        public AttachmentUploadRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public AttachmentUploadRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public AttachmentUploadRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public AttachmentUploadRequestBuilder path(String path) {
            this.path = path;
            return this;
        }

        public AttachmentUploadRequestBuilder returnPreSignedUrl(ReturnPreSignedUrl returnPreSignedUrl) {
            this.returnPreSignedUrl = returnPreSignedUrl;
            return this;
        }

        /**
         * Rejects null and creates the list on first use, so attachments stays null until
         * something is added.
         */
        public AttachmentUploadRequestBuilder addAttachment(Attachment attachment) {
            Assert.notNull(attachment,"attachment cant be null");
            if(attachments == null){
                attachments = new ArrayList<>();
            }
            attachments.add(attachment);
            return this;
        }

        /**
         * Replaces the list rather than appending to it, which drops earlier addAttachment calls.
         * Later addAttachment calls add into the list passed here. Passing null undoes any
         * attachments set so far.
         */
        public AttachmentUploadRequestBuilder addAttachments(List<Attachment> attachments) {
            this.attachments = attachments;
            return this;
        }

        /**
         * Exactly one of attachments and returnPreSignedUrl must be set; both null or both
         * non-null throws IllegalArgumentException.
         */
        public AttachmentUploadRequest build() {
            if(attachments  == null  && returnPreSignedUrl == null ){
                throw new IllegalArgumentException("requires either returnPreSignedUrl or attachment in request");
            }
            if(attachments  != null  && returnPreSignedUrl != null ){
                throw new IllegalArgumentException("requires either returnPreSignedUrl or attachment in request not both");
            }
            return new AttachmentUploadRequest(this);
        }
    }
}
