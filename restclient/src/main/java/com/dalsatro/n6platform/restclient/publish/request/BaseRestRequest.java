/*
 * Holds the fields shared by publish requests built from a builder: namespace, entity name,
 * dictionary version, batch run id, publish flags, mode and a per-request timeout. Subclass
 * builders extend the generic Builder, whose setters return the subclass type so calls can be
 * chained. The subclass constructor passes its builder to this constructor, which copies the
 * values and checks the required ones, so a bad value surfaces when build() is called.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Uuid;

public abstract class BaseRestRequest extends InboundRequest {

    final String namespace;
    final String entityName;
    final String batchRunId;
    /**
     * Boxed Booleans, so null records that the caller never set the flag.
     */
    final Boolean updateLastValueSnapshot;
    final Boolean publishToMessageBus;
    final PublishMode publishMode;
    final Integer dictionaryVersion;
    /**
     * 0 when requestTimeout was never called on the builder.
     */
    private final int requestTimeout;

    BaseRestRequest(Builder<?> builder) {
        super(builder.requestId);
        batchRunId = builder.batchRunId;
        namespace = Guards.notBlank(builder.namespace,"namespace");
        dictionaryVersion = Guards.notNull(builder.dictionaryVersion,"dictionaryVersion");
        entityName = Guards.notBlank(builder.entityName,"entityName");
        updateLastValueSnapshot = builder.updateLastValueSnapshot;
        publishToMessageBus = builder.publishToMessageBus;
        publishMode = builder.publishMode;
        requestTimeout = builder.requestTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getBatchRunId() {
        return batchRunId;
    }

    public Boolean getUpdateLastValueSnapshot() {
        return updateLastValueSnapshot;
    }

    public Boolean getPublishToMessageBus() {
        return publishToMessageBus;
    }

    public PublishMode getPublishMode() {
        return publishMode;
    }

    public Integer getDictionaryVersion() {
        return dictionaryVersion;
    }


    /**
     * T is the concrete builder type. Each setter casts this to T, which is correct only when a
     * subclass names itself as T, as BatchEventRequest.Builder does.
     */
    abstract static class Builder<T extends Builder<?>> {
        /**
         * A new UUID is made once per builder instance, so several builds from the same builder
         * share one requestId unless requestId is called again.
         */
        private String requestId = Uuid.newUUID();
        private String batchRunId;
        private Boolean updateLastValueSnapshot;
        private Boolean publishToMessageBus;
        private PublishMode publishMode;
        private final String namespace ;
        private final String entityName ;
        private final Integer dictionaryVersion;
        private int requestTimeout;

        Builder(String namespace, String entityName, Integer dictionaryVersion) {
            this.namespace = namespace;
            this.entityName = entityName;
            this.dictionaryVersion = dictionaryVersion;
        }

        public T requestId(String requestId) {
            this.requestId = requestId;
            return (T) this;
        }

        public T batchRunId(String batchRunId) {
            this.batchRunId = batchRunId;
            return (T) this;
        }


        public T updateLastValueSnapshot(Boolean updateLastValueSnapshot) {
            this.updateLastValueSnapshot = updateLastValueSnapshot;
            return (T) this;
        }

        public T publishToMessageBus(Boolean publishToMessageBus) {
            this.publishToMessageBus = publishToMessageBus;
            return (T) this;
        }

        public T publishMode(PublishMode publishMode) {
            this.publishMode = publishMode;
            return (T) this;
        }

        public T requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return (T) this;
        }

    }
}
