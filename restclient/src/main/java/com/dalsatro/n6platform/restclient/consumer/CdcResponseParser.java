/*
 * Streams a change-data-capture JSON response through a Jackson parser and turns it into
 * CdcResponseHandler callbacks. parse times the run and ends with onComplete. parseJson walks
 * every token and dispatches on known field names. Each element of the changes array goes to
 * parseEventJson, which passes the event body to handleEvent. The entity field must come before
 * changes, because the entity it resolves is kept in a local and used to build every instance in
 * that array.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDeserializer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceFactoryImpl;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;

import java.io.IOException;

public class CdcResponseParser {

    /**
     * Field names matched while walking the response; a match counts at any nesting depth
     * parseJson reaches, not only at the top level.
     */
    private static final String AFTER = "after";
    private static final String TRACE = "trace";
    private static final String TIME_TO_FIRST_WRITE = "timeToFirstWrite";
    private static final String TIMESTAMP = "timestamp";
    private static final String CURSOR = "cursor";
    private static final String CHANGES = "changes";
    private static final String ENTITY = "entity";
    private static final String MODE = "mode";
    private static final String EVENT_ID = "eventId";
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT = "event";

    private final Dictionary dictionary;
    private final CdcResponseHandler handler;

    private enum State {
        STARTED,
        END
    }

    public CdcResponseParser(Dictionary dictionary, CdcResponseHandler handler) {
        this.dictionary = dictionary;
        this.handler = handler;
    }

    /**
     * retrieveTime and parseQueueTime are passed through unchanged; only the parse duration is
     * measured here, from before the parser is created until every token has been read.
     */
    public void parse(String uri, byte[] input, long retrieveTime, long parseQueueTime) throws IOException {
        long before = System.currentTimeMillis();
        ObjectMapper mapper = InstanceDeserializer.getMapper(Format.JSON);
        parseJson(mapper.createParser(input));
        handler.onComplete(uri, input.length, retrieveTime, parseQueueTime, System.currentTimeMillis() - before);
    }

    private void parseJson(final JsonParser jsonParser) throws IOException {
        // Stays null until an entity field is read; a changes array seen before that is skipped
        // whole.
        Entity entity = null;
        while (jsonParser.nextToken() != null) {
            JsonToken currentToken = jsonParser.currentToken();
            if (currentToken == JsonToken.FIELD_NAME) {
                String currentName = jsonParser.currentName();
                switch (currentName) {
                    // nextLongValue(-1) yields -1 when the cursor value is not an integer token.
                    case CURSOR -> handler.onCursor(jsonParser.nextLongValue(-1));
                    case CHANGES -> {
                        if (entity == null) {
                            // Move onto the value and skip past its matching end, so none of its
                            // inner fields are dispatched as top-level names.
                            jsonParser.nextToken();
                            jsonParser.skipChildren();
                            break;
                        }
                        JsonToken jsonToken = jsonParser.nextToken();
                        if (jsonToken == JsonToken.START_ARRAY) {
                            handler.onChangesStart();
                            // Each pass starts on one array element; parseEventJson must leave the
                            // parser on that element's last token so the next nextToken lands on
                            // the following element or END_ARRAY.
                            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                parseEventJson(jsonParser, entity);
                            }
                            handler.onChangesEnd();
                        }
                    }
                    case ENTITY -> {
                        // The handler gets the name as written in the response; the resolved
                        // entity replaces any earlier one for later changes arrays.
                        String entityType = jsonParser.nextTextValue();
                        entity = dictionary.getEntity(entityType);
                        handler.onEntity(entityType);
                    }
                    case MODE -> handler.onMode(jsonParser.nextTextValue());
                    case EVENT_ID -> handler.onEventId(jsonParser.nextTextValue());
                    case TIMESTAMP -> {
                        String value;
                        JsonToken jsonToken = jsonParser.nextToken();
                        // Accepts either form: an integer such as 42 becomes the string "42", and
                        // any other token, such as a string, is passed as its text.
                        if (jsonToken == JsonToken.VALUE_NUMBER_INT) {
                            value = String.valueOf(jsonParser.getLongValue());
                        }
                        else {
                            value = jsonParser.getText();
                        }
                        handler.timestamp(value);
                    }
                    case AFTER -> handler.onAfter(jsonParser.nextTextValue());
                    // parseToMap advances onto the value itself and consumes the whole object, so
                    // its inner fields are not dispatched here.
                    case TRACE -> handler.onTrace(JsonUtils.parseToMap(jsonParser));
                    case TIME_TO_FIRST_WRITE -> handler.onTimeToFirstWrite(jsonParser.nextLongValue(0L));
                }
            }
        }
    }

    /**
     * Handles one element of the changes array and leaves anything other than an object untouched.
     * Callbacks come in the order onChangeStart, instances from the event, then onChangeEnd.
     * eventType has to appear before event in the object, since handleEvent branches on it.
     */
    private void parseEventJson(JsonParser jsonParser, Entity entity) throws IOException {
        if (jsonParser.currentToken() == JsonToken.START_OBJECT) {
            // The changes array: the parser is back in it once this change's END_OBJECT is read.
            JsonStreamContext changes = jsonParser.getParsingContext().getParent();
            ChangeType eventType = null;                      
            boolean eventProcessed = false;
            while (!eventProcessed && jsonParser.nextToken() != JsonToken.END_OBJECT) {
                JsonToken jsonToken = jsonParser.currentToken();
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.currentName();
                    switch (fieldName) {
                        case EVENT_TYPE -> {
                            // valueOf needs an exact constant name such as "UPDATE"; any other
                            // text throws IllegalArgumentException and ends the whole parse.
                            eventType = ChangeType.valueOf(jsonParser.nextTextValue());
                            handler.onChangeStart(eventType);
                        }
                        case EVENT -> {
                            try {
                                handleEvent(jsonParser, entity, eventType);
                            } finally {
                                /* once the event part is reached, the remaining fields of the change are skipped */
                                eventProcessed = true;
                             }
                        }
                    }
                }
            }
            // The event may leave the parser on its field name, on its last token or past it, so
            // read on until this change's own END_OBJECT.
            while (eventProcessed && !(jsonParser.currentToken() == JsonToken.END_OBJECT
                    && jsonParser.getParsingContext() == changes) && jsonParser.nextToken() != null) {
            }
            /* not reached if handling the event throws */
            if (eventType != null) {
                handler.onChangeEnd(eventType);             
            }
        }
    }

    /**
     * UPDATE and the batch markers are deserialized from the event body with resilient options,
     * and each resulting instance goes to handler.onInstance. For DELETE an instance of the entity
     * is created without reading the body, which the caller then skips.
     */
    private void handleEvent(JsonParser jsonParser, Entity entity, ChangeType eventType) {
        if (eventType.canParseAsInstance()) {
 
            InstanceDeserializer.instance().deserialize(entity, jsonParser,
                    DeserializeOptions.defaults().resilient(true),
                    new InstanceDataConsumer(dictionary.getNamespace(), new InstanceFactoryImpl(), handler::onInstance));       
        }
        else if (eventType == ChangeType.DELETE) {
            Instance instance = Instances.createInstance(entity);
            handler.onInstance(instance);

        }
    }
}
