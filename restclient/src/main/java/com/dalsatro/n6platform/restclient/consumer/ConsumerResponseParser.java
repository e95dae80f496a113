/*
 * Parses a consumer response keyed by a service name. Instances under the service field are
 * deserialized against the fixed entity and passed to handler.onInstance. Known envelope fields go
 * to their own callbacks, and any other field is reported as a long or a string. onComplete is
 * called last with the measured parse time.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDeserializer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceFactoryImpl;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;

import java.io.IOException;

public class ConsumerResponseParser {

    private static final String AFTER = "after";
    private static final String REQUEST_ID = "requestId";
    private static final String TRACE = "trace";
    private static final String TIME_TO_FIRST_WRITE = "timeToFirstWrite";

    private final String namespace;
    private final Entity entity;
    /**
     * Name of the field whose value is deserialized as instances.
     */
    private final String service;
    private final ConsumerResponseHandler handler;

    public ConsumerResponseParser(String namespace, Entity entity, String service, ConsumerResponseHandler handler) {
        this.namespace = namespace;
        this.entity = entity;
        this.service = service;
        this.handler = handler;
    }

    public void parse(String uri, byte[] input, long retrieveTime, long parseQueueTime) throws IOException {
        long before = System.currentTimeMillis();
        ObjectMapper mapper = InstanceDeserializer.getMapper(Format.JSON);
        JsonParser jsonParser = mapper.createParser(input);
        
        while (jsonParser.nextToken() != null) {
            JsonToken currentToken = jsonParser.currentToken();
            if (currentToken == JsonToken.START_OBJECT) {
                // Only the first field of an object is compared with service, so the service field
                // is deserialized only when it opens its object; anywhere else it falls through to
                // the default branch below.
                String fieldName = jsonParser.nextFieldName();
                if (fieldName != null && fieldName.equals(service)) {
                    InstanceDeserializer.instance().deserialize(entity, jsonParser,
                            DeserializeOptions.defaults(),
                            new InstanceDataConsumer(namespace, new InstanceFactoryImpl(), handler::onInstance));
                }
                else {
                    // Refresh the token so a non-matching first field is dispatched below in this
                    // same pass; after a matched service field currentToken stays START_OBJECT and
                    // dispatch is skipped.
                    currentToken = jsonParser.currentToken();
                }
            }
            if (currentToken == JsonToken.FIELD_NAME) {
                String key = jsonParser.getCurrentName();
                switch (key) {
                    case REQUEST_ID -> handler.onRequestId(jsonParser.nextTextValue());
                    case AFTER -> handler.onAfter(jsonParser.nextTextValue());
                    case TRACE -> handler.onTrace(JsonUtils.parseToMap(jsonParser));
                    case TIME_TO_FIRST_WRITE -> handler.onTimeToFirstWrite(jsonParser.nextLongValue(0));
                    // Example: "count": 5 calls onLongValue("count", 5); "meta": {"a": 1} reads
                    // the whole subtree and calls onStringValue("meta", "{\"a\":1}"); "state":
                    // "ok" calls onStringValue("state", "ok").
                    default -> {
                        JsonToken jsonToken = jsonParser.nextToken();
                        if(jsonToken.isNumeric()) {
                            handler.onLongValue(key, jsonParser.getLongValue());
                        }
                        else if (jsonToken.isStructStart()) {
                            handler.onStringValue(key, mapper.readTree(jsonParser).toString());
                        }
                        else {
                            handler.onStringValue(key, jsonParser.getValueAsString());
                        }                      
                    }
                }
            }
        }   
        handler.onComplete(uri, input.length, retrieveTime, parseQueueTime, System.currentTimeMillis() - before);
    }
    
}
