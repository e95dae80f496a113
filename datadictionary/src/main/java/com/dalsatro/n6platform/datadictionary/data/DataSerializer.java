package com.dalsatro.n6platform.datadictionary.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.dalsatro.n6platform.datadictionary.beans.stream.N6Message;
import com.dalsatro.n6platform.datadictionary.meta.json.InvalidDictionaryJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSerializer implements BeanSerializer{
    private final JsonMapper objectMapper;

    private DataSerializer(final JsonMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public static DataSerializer defaults() {
        return Singleton.DEFAULTS;
    }

    public static DataSerializer defaultWithFieldsVisibility() {
        return Singleton.FIELDS_VISIBILITY;
    }

    public static Builder newSerializer() {
        return new Builder();
    }

    /**
     * Holder class: the shared instances are built on first use, thread-safe through class
     * initialization. Both sort properties by name; DEFAULTS reads getters only, FIELDS_VISIBILITY
     * fields only.
     */
    private static class Singleton {
        private static final DataSerializer DEFAULTS = new DataSerializer.Builder()
                .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
                .configureVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .configureVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY)
                .build();
        private static final DataSerializer FIELDS_VISIBILITY = new DataSerializer.Builder()
                .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
                .configureVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .configureVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .build();
    }

    public static class Builder {
        private final JsonMapper objectMapper = new JsonMapper();

        Builder() {
            ObjectMappers.configure(objectMapper);
        }

        public Builder configure(final MapperFeature feature, final boolean state) {
            objectMapper.configure(feature, state);
            return this;
        }

        public Builder configure(final DeserializationFeature feature, final boolean state) {
            objectMapper.configure(feature, state);
            return this;
        }
        public Builder configure(final SerializationFeature feature, final boolean state) {
            objectMapper.configure(feature, state);
            return this;
        }

        public Builder configureVisibility(final PropertyAccessor propertyAccessor,
                                           final JsonAutoDetect.Visibility visibility) {
            objectMapper.setVisibility(propertyAccessor, visibility);
            return this;
        }

        public Builder registerModules(Module ... modules) {
            objectMapper.registerModules(modules);
            return this;
        }

        /**
         * The mapper is passed on uncopied, so later calls on this builder still affect the built
         * serializer.
         */
        public DataSerializer build() {
            return new DataSerializer(objectMapper);
        }
    }

    /**
     * Serializes the given list of objects into a JSON array without indentation.
     *
     * @param data        list of objects to be serialized into JSON
     * @return JSON <b>array</b> presented as a string without any indent.
     * @throws IOException thrown when something is wrong with the serialization process or input
     *                     data
     */
    public <T> String generateDataAsJson(List<T> data) throws IOException {

        return generateDataAsJson(data, false);
    }

    /**
     * Serializes the given list of objects into a JSON array.
     *
     * <p>The formatting of the JSON can be controlled by specifying whether or not to output with indentation. For
     * compact JSON you can also use {@link #generateDataAsJson(List)}.</p>
     *
     * @param data        list of objects to be serialized into JSON
     * @param prettyPrint whether or not to output the JSON in formatted text (indents and carriage returns)
     * @return JSON <b>array</b> presented as a string
     * @throws IOException thrown when something is wrong with the serialization process or input
     *                     data
     */
    public <T> String generateDataAsJson(List<T> data, boolean prettyPrint) throws IOException {

        return serializeDataAsJson(data, prettyPrint);
    }

    /**
     * Serializes the given object into an JSON format.
     *
     * @param data object to be serialized into JSON
     * @return the JSON string representation of the object
     * @throws IOException thrown when something is wrong with the serialization process or input data
     */
    public <T> String generateDataAsJson(T data) throws IOException {

        return generateDataAsJson(data, false);
    }

    /**
     * Serializes the given object into an JSON format.
     *
     * @param data        object to be serialized into JSON
     * @param prettyPrint whether or not to output the JSON in formatted text (indents and carriage returns)
     * @return the JSON string representation of the object
     * @throws IOException thrown when something is wrong with the serialization process or input data
     */
    public <T> String generateDataAsJson(T data, boolean prettyPrint) throws IOException {

        return serializeDataAsJson(data, prettyPrint);
    }

    /**
     * Every generateDataAsJson overload ends here with the same writer, so a list becomes a JSON
     * array whichever overload was chosen.
     */
    private <T> String serializeDataAsJson(Object data, boolean prettyPrint) throws IOException {

        StringWriter stringWriter = new StringWriter();
        ObjectWriter objectWriter = prettyPrint
                ? objectMapper.writerWithDefaultPrettyPrinter() :
                objectMapper.writer();

        objectWriter.writeValue(stringWriter, data);

        return stringWriter.toString();
    }

    public ObjectMapper objectMapper() {
        // A copy, so callers can reconfigure it without changing this serializer's mapper, which
        // may belong to a shared singleton.
        return objectMapper.copy();
    }

    /**
     * Parses the given JSON into a {@link List} of entities
     *
     * @return a {@link List} of the parsed entities.
     * @throws IOException thrown if there is any problem during the parsing operation.
     */
    public <T> List<T> parseJson(String data, Class<T> bean) throws IOException {
        // A root-level array is unwrapped into its elements, and several root values in a row are
        // all read. Empty text gives an empty list.
        ObjectReader objectReader = objectMapper.readerFor(bean);
        MappingIterator<T> iterator = objectReader.readValues(new StringReader(data));
        List<T> entities = new ArrayList<>();

        while (iterator.hasNext()) {
            entities.add(iterator.next());
        }
        return entities;
    }

    /**
     * Parses the given JSON tree into a {@link List} of entities
     *
     * @return a {@link List} of the parsed entities.
     * @throws IOException thrown if there is any problem during the parsing operation.
     */
    public <T> List<T> parseJson(JsonNode data, Class<T> bean) throws IOException {
        ObjectReader objectReader = objectMapper.readerFor(bean);
        // An array yields one entity per element; any other node is read as one value, and a null
        // result gives an empty list.
        if (data.isArray()) {
            List<T> entities = new ArrayList<>();
            Iterator<JsonNode> elements = data.elements();
            while (elements.hasNext()) {
                entities.add(objectMapper.treeToValue(elements.next(), bean));
            }
            return entities;
        } else {
            final T value = objectReader.readValue(data);
            return value == null ? Collections.emptyList() : Collections.singletonList(value);
        }
    }

    /**
     * Reads one stream message. Only "cursor" is required and must be a number; a missing or
     * non-numeric cursor, or no tree at all, throws InvalidDictionaryJson.
     */
    public <T> N6Message<T> parseStream(String jsonString, Map<String, Class<?>> beanMap) throws IOException {
        JsonNode messageTree = objectMapper.readTree(new StringReader(jsonString));
        JsonNode cursorNode = messageTree == null ? null : messageTree.get("cursor");
        if (cursorNode == null || cursorNode.getNodeType() != JsonNodeType.NUMBER) {
            throw new InvalidDictionaryJson("Excepted numeric cursor field in message JSON");
        }
        // A fractional cursor is truncated: 12.9 becomes 12.
        Long cursor = cursorNode.asLong();
        JsonNode afterNode = messageTree.get("after");
        // textValue is null for a non-text node, so a numeric "after" is dropped.
        String after = afterNode == null ? null : afterNode.textValue();
        JsonNode entityTypeNode = messageTree.get("entityType");
        JsonNode atNode = messageTree.get("at");
        ZonedDateTime at = null;
        if (atNode != null) {
            // A numeric "at" is epoch milliseconds in UTC, so 1500 is 1.5 seconds past the epoch.
            // Text must be a form ZonedDateTime.parse accepts, or it throws.
            if (atNode.getNodeType() == JsonNodeType.NUMBER) {
                at = Instant.ofEpochMilli(atNode.asLong()).atZone(ZoneOffset.UTC);
            } else {
                at = ZonedDateTime.parse(atNode.asText());
            }
        }

        String entityType;
        // data stays null without an entityType. For an entityType missing from beanMap it is an
        // empty list: those entities are skipped, not rejected.
        List data = null;
        if (entityTypeNode != null) {
            data = new ArrayList<>();
            entityType = entityTypeNode.textValue();
            Class<?> bean = beanMap.get(entityType);

            if (bean != null) {
                JsonNode jsonNode = messageTree.path("data");
                Iterator<JsonNode> elements = jsonNode.elements();
                while (elements.hasNext()) {
                    data.add(objectMapper.treeToValue(elements.next(), bean));
                }
            }
        } else {
            entityType = null;
        }

        // Raw construction: element types come from beanMap and are not checked against T.
        return new N6Message(cursor, data, entityType, after, at);
    }

    @Override
    public <T> byte[] serialize(List<T> entities) throws IOException {
        return serializeDataAsBytes(entities);
    }

    @Override
    public <T> byte[] serializeOne(T entity) throws IOException {
        return serializeDataAsBytes(entity);
    }

    private <T> byte[] serializeDataAsBytes(T data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        objectMapper.writer()
                .writeValue(out, data);

        return out.toByteArray();
    }

    @Override
    public <T> List<T> deserialize(byte[] jsonBytes, Class<T> bean) throws IOException {
        // A root-level array is unwrapped, so serialize output reads back as a list. Empty input
        // gives an empty list.
        MappingIterator<T> iterator = objectMapper.readerFor(bean).readValues(jsonBytes);
        List<T> entities = new ArrayList<>();
        while (iterator.hasNext()) {
            entities.add(iterator.next());
        }

        return entities;
    }

    @Override
    public <T> T deserializeOne(byte[] bytes, Class<T> bean) throws IOException {
        MappingIterator<T> iterator = objectMapper.readerFor(bean).readValues(bytes);

        // Only the first value is returned, null on empty input. For an array, that is its first
        // element.
        return iterator.hasNext() ? iterator.next() : null;
    }
}
