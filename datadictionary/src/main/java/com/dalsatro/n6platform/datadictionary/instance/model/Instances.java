/*
 * Static entry points for building, parsing and serializing Instance objects. Creation hands out
 * MutableInstance objects. Parsing forwards to the shared InstanceDeserializer.instance(), which
 * either returns a List, feeds a DataConsumer or yields a Stream. Serialization writes JSON arrays
 * through JsonSerializer or CBOR through CborSerializer. Overloads without options fill in
 * DeserializeOptions.defaults(), EpochTimestampFormatter.MILLIS or CBOROptions.defaults(), and the
 * class holds no state of its own.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.fasterxml.jackson.core.JsonParser;
import com.dalsatro.n6platform.datadictionary.beans.Beans;
import com.dalsatro.n6platform.datadictionary.instance.ListOfInstancesConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.InstanceFactory;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDeserializer;
import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;
import com.dalsatro.n6platform.datadictionary.instance.serialization.JsonSerializer;
import com.dalsatro.n6platform.datadictionary.instance.serialization.cbor.CBOROptions;
import com.dalsatro.n6platform.datadictionary.instance.serialization.cbor.CborSerializer;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public final class Instances {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Instances() {
    }

    /**
     * Wraps the type in a new MutableInstance; each call yields a distinct object.
     */
    public static Instance createInstance(@Nonnull StructuredType structuredType) {
        return new MutableInstance(structuredType);
    }

    /**
     * Same as above, but the initial field values are passed to MutableInstance's constructor as
     * well.
     */
    public static Instance createInstance(@Nonnull StructuredType structuredType, Map<String, Object> values) {
        return new MutableInstance(structuredType, values);
    }

    /**
     * Builds an InstanceDataConsumer from the namespace, factory and callback; it can be handed to
     * the parse overloads that take a DataConsumer.
     */
    public static DataConsumer createDataConsumer(String namespace, @Nonnull InstanceFactory instanceFactory, @Nonnull Consumer<Instance> consumer) {
        return new InstanceDataConsumer(namespace, instanceFactory, consumer);
    }

    /**
     * Variant without a callback, returning a ListOfInstancesConsumer built from the namespace and
     * factory.
     */
    public static ListOfInstancesConsumer createDataConsumer(String namespace, @Nonnull InstanceFactory instanceFactory) {
        return new ListOfInstancesConsumer(namespace, instanceFactory);
    }

    /**
     * Parses the whole string and keeps only the first Instance; it returns null when the
     * deserializer yields null or an empty list. Any further instances in the input are parsed and
     * then dropped.
     */
    public static Instance parseOne(@Nonnull StructuredType type, @Nonnull String jsonAsString) {
        List<Instance> result = parse(type, jsonAsString, DeserializeOptions.defaults());
        return result == null || result.isEmpty()? null : result.get(0);
    }

    /**
     * Same as above with caller-chosen options instead of the defaults.
     */
    public static Instance parseOne(@Nonnull StructuredType type, @Nonnull String jsonAsString, @Nonnull DeserializeOptions opts) {
        List<Instance> result = parse(type, jsonAsString, opts);
        return result == null || result.isEmpty()? null : result.get(0);
    }

    /**
     * Converts a Java bean by serializing it with Beans.serializeData and parsing that text with
     * parseOne. The call runs inside DictUtils.unchecked, so this method declares no checked
     * exception.
     */
    public static Instance fromBean(@Nonnull StructuredType structuredType, @Nonnull Object bean) {
        return DictUtils.unchecked(() -> Instances.parseOne(structuredType, Beans.serializeData(bean)));
    }

    /**
     * Same bean conversion, but parsing uses the given options.
     */
    public static Instance fromBean(@Nonnull StructuredType structuredType, @Nonnull Object bean, DeserializeOptions deserializeOptions) {
        return DictUtils.unchecked(() -> Instances.parseOne(structuredType, Beans.serializeData(bean), deserializeOptions));
    }

    public static List<Instance> parse(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream) {
        return parse(type, jsonAsStream, DeserializeOptions.defaults());
    }

    public static List<Instance> parse(@Nonnull StructuredType type, @Nonnull String jsonAsString) {
        return parse(type, jsonAsString, DeserializeOptions.defaults());
    }

    /**
     * Returns every instance that the shared deserializer produced for the input.
     */
    public static List<Instance> parse(@Nonnull StructuredType type, @Nonnull String jsonAsString, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserialize(type, jsonAsString, options);
    }

    public static List<Instance> parse(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserialize(type, jsonAsStream, options);
    }

    @Deprecated(forRemoval = true)
    public static List<Instance> parse(@Nonnull StructuredType type, @Nonnull JsonParser jsonParser, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserialize(type, jsonParser, options);
    }

    /**
     * Push-style variant: it returns nothing, and results reach the caller only through
     * dataConsumer.
     */
    public static void parse(@Nonnull StructuredType type, @Nonnull String jsonAsString, @Nonnull DeserializeOptions options, @Nonnull DataConsumer dataConsumer) {
        InstanceDeserializer.instance().deserialize(type, jsonAsString, options, dataConsumer);
    }

    public static void parse(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream, @Nonnull DeserializeOptions options, @Nonnull DataConsumer dataConsumer) {
        InstanceDeserializer.instance().deserialize(type, jsonAsStream, options, dataConsumer);
    }

    public static void parse(@Nonnull StructuredType type, @Nonnull JsonParser jsonParser, @Nonnull DeserializeOptions options, @Nonnull DataConsumer dataConsumer) {
        InstanceDeserializer.instance().deserialize(type, jsonParser, options, dataConsumer);
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream) {
        return parseAsStream(type, jsonAsStream, DeserializeOptions.defaults());
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull String jsonAsString) {
        return parseAsStream(type, jsonAsString, DeserializeOptions.defaults());
    }

    /**
     * Stream variants return whatever Stream deserializeAsStream builds; callers take instances
     * from it rather than from a list.
     */
    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull String jsonAsString, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonAsString, options);
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonAsStream, options);
    }

    /**
     * Also passes a DataConsumer. In these stream overloads dataConsumer comes before options, the
     * reverse of the void parse overloads.
     */
    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull String jsonAsString, DataConsumer dataConsumer, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonAsString, dataConsumer, options);
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull InputStream jsonAsStream, DataConsumer dataConsumer, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonAsStream, dataConsumer, options);
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull JsonParser jsonParser, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonParser, options);
    }

    public static Stream<Instance> parseAsStream(@Nonnull StructuredType type, @Nonnull JsonParser jsonAsStream, DataConsumer dataConsumer, @Nonnull DeserializeOptions options) {
        return InstanceDeserializer.instance().deserializeAsStream(type, jsonAsStream, dataConsumer, options);
    }

    /**
     * Serializes a list as a JSON array using millisecond epoch timestamps.
     */
    public static String serialize(List<Instance> instances) {
        return serialize(instances, EpochTimestampFormatter.MILLIS);
    }

    public static String serialize(Instance instance) {
        return serialize(instance, EpochTimestampFormatter.MILLIS);
    }

    /**
     * A null instance yields null. Otherwise the instance's own toJson produces the text, so an
     * implementation that overrides toJson controls the output.
     */
    public static String serialize(Instance instance, EpochTimestampFormatter dateTimeFormatter) {
        return instance == null? null : instance.toJson(dateTimeFormatter);
    }

    /**
     * A null list yields null and an empty list yields "[]" without creating a serializer. Any
     * other list is written into a StringWriter by the Writer overload, which would also give "[]"
     * for an empty list.
     */
    public static String serialize(List<Instance> instances, EpochTimestampFormatter dateTimeFormatter) {
        if (instances == null) {
            return null;
        }

        if (instances.isEmpty()) {
            return "[]";
        }

        StringWriter sw = new StringWriter();
        serialize(instances, dateTimeFormatter, sw);
        return sw.toString();
    }

    public static void serialize(List<Instance> instances, Writer writer) {
        serialize(instances, EpochTimestampFormatter.MILLIS, writer);
    }

    /**
     * Converts the list to a stream and reuses the stream writer; a null list here throws
     * NullPointerException, unlike the String-returning overload.
     */
    public static void serialize(List<Instance> instances, EpochTimestampFormatter dateTimeFormatter, Writer writer) {
        serialize(instances.stream(), dateTimeFormatter, writer);
    }

    /**
     * A null stream yields null; an empty stream produces "[]" from the loop in the Writer
     * overload.
     */
    public static String serialize(Stream<Instance> instances) {
        if (instances == null) {
            return null;
        }

        StringWriter sw = new StringWriter();
        serialize(instances, EpochTimestampFormatter.MILLIS, sw);
        return sw.toString();
    }

    public static void serialize(Stream<Instance> instances, Writer writer) {
        serialize(instances, EpochTimestampFormatter.MILLIS, writer);
    }

    /**
     * Builds the JSON array by hand: an opening bracket, each instance written by one shared
     * JsonSerializer, commas between them, then a closing bracket. The stream is consumed through
     * its iterator, so it can be passed only once, and the writer is neither flushed nor closed
     * here, so the caller owns it.
     */
    public static void serialize(Stream<Instance> instances, EpochTimestampFormatter dateTimeFormatter, Writer writer) {
        JsonSerializer jsonSerializer = new JsonSerializer(dateTimeFormatter);
        // IO errors from the writer or serializer pass through DictUtils.unchecked, so this method
        // declares no IOException.
        DictUtils.unchecked(() -> {
            writer.append("[");
            // Used to skip the comma before the first element; for example, three instances give
            // [a,b,c] with two commas.
            boolean first = true;
            Iterator<Instance> iterator = instances.iterator();
            while (iterator.hasNext()) {
                Instance instance = iterator.next();

                if (first) {
                    first = false;
                } else {
                    writer.append(",");
                }

                jsonSerializer.serialize(writer, instance);
            }

            writer.append("]");
        });
    }

    /**
     * A null instance yields null. Otherwise one CborSerializer with the given options writes into
     * an in-memory buffer, and its bytes are returned.
     */
    public static byte[] serializeToCbor(Instance instance, CBOROptions cborOptions) {
        if (instance == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CborSerializer serializer = new CborSerializer(cborOptions);
        DictUtils.unchecked(() -> {
            serializer.serialize(out, instance);
        });
        return out.toByteArray();
    }

    /**
     * A null stream yields null. Otherwise all instances are written with default CBOR options to
     * a buffer and returned as one byte array.
     */
    public static byte[] serializeToCbor(Stream<Instance> instances) {
        if (instances == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializeToCbor(instances, CBOROptions.defaults(), out);
        return out.toByteArray();
    }

    public static void serializeToCbor(Stream<Instance> instances, OutputStream outputStream) {
        serializeToCbor(instances, CBOROptions.defaults(), outputStream);
    }

    /**
     * Unlike the JSON stream writer, this hands the whole stream to CborSerializer in one call,
     * and the serializer decides how items are framed. The output stream is not closed here.
     */
    public static void serializeToCbor(Stream<Instance> instances, CBOROptions cborOptions, OutputStream outputStream) {
        CborSerializer serializer = new CborSerializer(cborOptions);
        DictUtils.unchecked(() -> {
            serializer.serialize(instances, outputStream);
        });
    }
}
