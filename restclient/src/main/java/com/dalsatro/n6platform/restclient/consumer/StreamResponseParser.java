/*
 * Walks a stream reply token by token with a Jackson parser and turns it into
 * StreamResponseHandler callbacks, finishing with onComplete and timing figures. parse runs
 * parseJson once over the whole document. When a "messages" array appears, parseJson calls itself
 * in aggregated mode to read that array. There, a "cursor" field opens a message, and a later
 * cursor, a deserialized "data" field or the array's end closes it. Payloads of accepted message
 * types are deserialized against the dictionary entity named by "entityType", and unrecognized
 * fields go to defaultAction as generic values.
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
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StreamResponseParser {
    private final static String AFTER = "after";

    private final static String TRACE = "trace";

    private final static String TIME_TO_FIRST_WRITE = "timeToFirstWrite";

    private final static String CURSOR = "cursor";

    private final static String AGGREGATED = "aggregated";

    private final static String MESSAGES = "messages";

    private final static String RECEIVED_SEQUENCE = "receivedSequence";

    private final static String DATA = "data";

    private final static String AT = "at";

    private final static String MESSAGE_TYPE = "messageType";

    private final static String ENTITY_TYPE = "entityType";

    private final static String PUBLISH_REQUEST_ID = "publishRequestId";

    private final String namespace;

    private final Dictionary dictionary;

    private final StreamResponseHandler handler;

    /**
     * Message types whose data payload is deserialized into instances. Data under any other type,
     * or before a messageType has been seen, is passed to defaultAction instead.
     */
    private final Set<String> processableEvents = Set.of("UPDATE", "INSERT", "DELETE_BY_KEY",
            "RETENTION_DELETE");

    // Whether an aggregated message has been started and not yet ended
    private enum State {
        STARTED, END
    }

    public StreamResponseParser(final String namespace, final Dictionary dictionary,
                                final StreamResponseHandler handler) {
        this.namespace = namespace;
        this.dictionary = dictionary;
        this.handler = handler;
    }

    /**
     * retrieveTime and parseQueueTime pass through unchanged. The last onComplete argument is this
     * method's own parsing time in milliseconds, and input.length is the body size in bytes.
     */
    public void parse(String uri, byte[] input, long retrieveTime, long parseQueueTime) throws IOException {
        long before = System.currentTimeMillis();
        ObjectMapper mapper = InstanceDeserializer.getMapper(Format.JSON);
        parseJson(mapper.createParser(input), false);
        handler.onComplete(uri,
                input.length,
                retrieveTime,
                parseQueueTime,
                System.currentTimeMillis() - before);
    }

    /**
     * aggregated is true only for the recursive call on a messages array. entity, messageType and
     * state are local to each call. Within one array they carry over between messages, so a
     * message lacking its own entityType or messageType reuses the last one seen.
     */
    private void parseJson(JsonParser jsonParser, boolean aggregated) throws IOException {
        Entity entity = null;
        String messageType = null;
        State state = State.END;
        // Counts objects and arrays opened within this call. The caller already consumed the
        // messages START_ARRAY, so for [{..},{..}] depth goes 1, 0, 1, 0, and the closing
        // END_ARRAY arrives at 0.
        int depth = 0;
        while (jsonParser.nextToken() != null) {
            JsonToken currentToken = jsonParser.currentToken();
            // Ends the nested call at the messages array's closing bracket so the outer call
            // continues after it. The top-level call runs until the tokens run out.
            if (aggregated && currentToken == JsonToken.END_ARRAY && depth == 0) {
                break;
            }
            if (currentToken.isStructStart()) {
                depth++;
            } else if (currentToken.isStructEnd()) {
                depth--;
            }
            if (currentToken == JsonToken.FIELD_NAME) {
                String currentName = jsonParser.getCurrentName();
                switch (currentName) {
                    case AGGREGATED:
                        handler.onAggregated(jsonParser.nextBooleanValue());
                        break;
                    case MESSAGES:
                        JsonToken messagesToken = jsonParser.nextToken();
                        if (messagesToken == JsonToken.START_ARRAY) {
                            handler.onMessagesStart();
                            // The recursive call consumes the whole array, so onMessagesEnd
                            // follows every message callback. A null or scalar messages value is
                            // consumed and produces no callback.
                            parseJson(jsonParser, true);
                            handler.onMessagesEnd();
                        }
                        break;
                    case CURSOR:
                        // Inside messages, a cursor marks a message start, and any message still
                        // open is ended first. At top level the cursor is only reported.
                        if (aggregated) {
                            if (state != State.END) {
                                handler.onMessageEnd();
                            }
                            handler.onMessageStart();
                            state = State.STARTED;
                        }
                        // nextLongValue(-1) yields -1 when the next token is not an integer.
                        handler.onCursor(jsonParser.nextLongValue(-1));
                        break;
                    case RECEIVED_SEQUENCE:
                        handler.onReceivedSequence(jsonParser.nextLongValue(-1));
                        break;
                    case AT:
                        JsonToken nextToken = jsonParser.nextToken();
                        // Integer tokens are turned into text through getLongValue, so 42 becomes
                        // "42". Any other token uses getText.
                        String value = nextToken == JsonToken.VALUE_NUMBER_INT ? String.valueOf(jsonParser.getLongValue()) : jsonParser.getText();
                        handler.onAt(value);
                        break;
                    case MESSAGE_TYPE:
                        messageType = jsonParser.nextTextValue();
                        handler.onMessageType(messageType);
                        break;
                    case ENTITY_TYPE:
                        String entityType = jsonParser.nextTextValue();
                        // The entity is set only here, so data can be deserialized only after an
                        // entityType field has been read in this call.
                        entity = dictionary.getEntity(entityType);
                        handler.onEntityType(entityType);
                        break;
                    case PUBLISH_REQUEST_ID:
                        handler.onPublishRequestId(jsonParser.nextTextValue());
                        break;
                    case AFTER:
                        handler.onAfter(jsonParser.nextTextValue());
                        break;
                    case TRACE:
                        handler.onTrace(JsonUtils.parseToMap(jsonParser));
                        break;
                    case TIME_TO_FIRST_WRITE:
                        // A missing or non-integer value reports 0, unlike cursor and
                        // receivedSequence, which fall back to -1.
                        handler.onTimeToFirstWrite(jsonParser.nextLongValue(0));
                        break;
                    case DATA:
                        // All three conditions must hold. Otherwise the data value goes to
                        // defaultAction without deserialization.
                        if (entity != null && messageType != null && processableEvents.contains(messageType)) {
                            // The deserializer reads from the shared parser with resilient
                            // options, and each built instance goes to handler.onInstance.
                            InstanceDeserializer.instance().deserialize(entity, jsonParser, DeserializeOptions.defaults().resilient(true),
                                    new InstanceDataConsumer(namespace, new InstanceFactoryImpl(), handler::onInstance));
                            // In aggregated mode a deserialized data field closes the current
                            // message, so the next cursor does not end it a second time.
                            if (aggregated) {
                                handler.onMessageEnd();
                                state = State.END;
                            }
                        } else {
                            defaultAction(jsonParser, currentName);
                        }
                        break;
                    default:
                        defaultAction(jsonParser, currentName);
                }
            }
        }
        // Closes a message whose data never arrived or was not deserialized. At top level state
        // stays END, so this fires only in a nested call.
        if (state == State.STARTED) {
            handler.onMessageEnd();
        }
    }

    /**
     * Reads the value after a field name and reports it generically. Arrays are split by element
     * kind: [3,"x",5] gives onLongValues [3,5] and onStringValues ["x"], and an empty array gives
     * no callback. Any numeric scalar, float included, is read with getLongValue. Other scalars go
     * to onStringValue, where a JSON null arrives as null.
     */
    private void defaultAction(final JsonParser jsonParser, final String currentName) throws IOException {
        JsonToken jsonToken = jsonParser.nextToken();
        if (jsonToken == JsonToken.START_ARRAY) {
            List<Long> longList = new ArrayList<>();
            List<String> strList = new ArrayList<>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                if (jsonParser.currentToken().isNumeric()) {
                    longList.add(jsonParser.getLongValue());
                } else {
                    strList.add(jsonParser.getValueAsString());
                }
            }
            if (!longList.isEmpty()) {
                handler.onLongValues(currentName, longList);
            }
            if (!strList.isEmpty()) {
                handler.onStringValues(currentName, strList);
            }
        } else {
            if (jsonToken.isNumeric()) {
                handler.onLongValue(currentName, jsonParser.getLongValue());
            } else {
                handler.onStringValue(currentName, jsonParser.getValueAsString());
            }
        }
    }
}
