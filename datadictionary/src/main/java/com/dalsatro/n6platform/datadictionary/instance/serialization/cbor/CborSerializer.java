/*
 * Streams data-dictionary instances as CBOR through generators from a shared CBORMapper. Each
 * instance is walked with its CompoundIterator: every field name is written as a map key, then
 * formatFieldWriter dispatches on structure type, recursing into lists as arrays and structured
 * values as nested maps. Leaves go to formatSingle, which picks a writer by the field's type
 * category. Options set the timestamp and decimal encodings, and an optional inline provider can
 * replace an entity reference with the referenced instance written in place.
 */
package com.dalsatro.n6platform.datadictionary.instance.serialization.cbor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.dalsatro.n6platform.datadictionary.instance.iterator.BooleanLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.CharsLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.CompoundIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;
import com.dalsatro.n6platform.datadictionary.instance.iterator.LongLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.N6Decimal128LeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.StructureIterator;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public class CborSerializer {
    /**
     * One static mapper is shared by every serializer; only its generator factory is used, and
     * each call creates its own generator.
     */
    private static final ObjectMapper mapper = new CBORMapper();
    /**
     * Looks up an instance by type name and id for entity fields; null turns inlining off.
     */
    private final BiFunction<String, String, Instance> inlineProvider;
    private final CBOROptions cborOptions;
    private final CBORDecimal128Serializer decimal128Serializer;

    public CborSerializer(CBOROptions cborOptions) {
        this(cborOptions, null);
    }

    public CborSerializer(CBOROptions cborOptions, BiFunction<String, String, Instance> inlineProvider) {
        this.inlineProvider = inlineProvider;
        this.cborOptions = cborOptions;
        this.decimal128Serializer = new CBORDecimal128Serializer(cborOptions.decimalFormat());
    }

    /**
     * Writes one instance as a single CBOR map. Closing the generator also closes outputStream
     * under Jackson's default settings.
     */
    public void serialize(OutputStream outputStream, Instance instance) throws IOException {
        try (JsonGenerator generator = mapper.createGenerator(outputStream)) {
            serialize(generator, instance);
        }
    }

    /**
     * Writes every instance as one CBOR array of maps, in stream order; an empty stream yields an
     * empty array.
     */
    public void serialize(Stream<Instance> instances, OutputStream outputStream) throws IOException {
        try (JsonGenerator writer = mapper.createGenerator(outputStream)) {
            writer.writeStartArray();
            Iterator<Instance> itr = instances.iterator();
            while (itr.hasNext()) {
                serialize(writer, itr.next());
            }
            writer.writeEndArray();
        }
    }

    /**
     * This method is shared by both public entry points and by entity inlining, so an inlined
     * entity lands as a nested map in the same generator. IOException from the walk goes through
     * DictUtils.unchecked because this method declares no checked exception.
     */
    private void serialize(JsonGenerator writer, Instance instance) {
        CompoundIterator iterator = instance.getStructureIterator(cborOptions.dateTimeFormatter(), null);
        DictUtils.unchecked(() -> iterateFieldIterator(writer, iterator));
    }

    /**
     * Each child iterator supplies its field's name as the key and then its value; a field the
     * iterator does not yield is absent from the map.
     */
    private void iterateFieldIterator(JsonGenerator writer, CompoundIterator iterator) throws IOException {
        writer.writeStartObject();
        while (iterator.hasNext()) {
            StructureIterator structureIterator = iterator.next();
            writer.writeFieldName(structureIterator.getField().getName());
            formatFieldWriter(writer, structureIterator);
        }
        writer.writeEndObject();
    }

    private void formatStructured(JsonGenerator writer, CompoundIterator structureIterator) throws IOException {
        iterateFieldIterator(writer, structureIterator);
    }

    /**
     * Elements are written without names, and each one is dispatched again, so nested lists and
     * structures become arrays of arrays or maps.
     */
    private void formatList(JsonGenerator writer, CompoundIterator structureIterator) throws IOException {
        writer.writeStartArray();
        while (structureIterator.hasNext()) {
            formatFieldWriter(writer, structureIterator.next());
        }
        writer.writeEndArray();
    }

    /**
     * Iterators of type LIST or STRUCTURED are cast to CompoundIterator, so they must implement
     * it.
     */
    private void formatFieldWriter(JsonGenerator writer, StructureIterator structureIterator) throws IOException {
        switch (structureIterator.getStructureType()) {
            case SINGLE:
                formatSingle(writer, structureIterator);
                break;
            case LIST:
                formatList(writer, (CompoundIterator) structureIterator);
                break;
            case STRUCTURED:
                formatStructured(writer, (CompoundIterator) structureIterator);
                break;
            case NULL:
                writer.writeNull();
                break;
        }
    }


    /**
     * Each leaf is cast to the iterator class for its type category; Date and DateTime both use
     * LongLeafIterator. Any category not listed throws UnsupportedOperationException.
     */
    private void formatSingle(JsonGenerator writer, StructureIterator structureIterator) throws IOException {
        Field field = structureIterator.getField();
        TypeCategory typeCategory = field.getType().getTypeCategory();
        switch (typeCategory) {
            case String:
            case Enum:
                writeChars(writer, ((CharsLeafIterator) structureIterator).getValue());
                break;
            case Boolean:
                writeBoolean(writer, ((BooleanLeafIterator) structureIterator).getValue());
                break;
            case Long:
                writeLong(writer, ((LongLeafIterator) structureIterator).getValue());
                break;
            case Date:
                writeDate(writer, ((LongLeafIterator) structureIterator).getValue());
                break;
            case DateTime:
                writeDateTime(writer, ((LongLeafIterator) structureIterator).getValue());
                break;
            case Decimal:
                writeDecimal(writer, ((N6Decimal128LeafIterator) structureIterator).getValue());
                break;
            case Entity:
                writeEntity(writer, (CharsLeafIterator) structureIterator, field);
                break;
            default:
                throw new UnsupportedOperationException(typeCategory + " is not supported");
        }
    }

    /**
     * With a provider, the id is looked up as a String under the field's type name. A match is
     * written in place as a full map, and its own entity fields are resolved the same way. With no
     * provider or no match, an id-only map is written.
     */
    private void writeEntity(JsonGenerator writer, CharsLeafIterator structureIterator, Field field) throws IOException {
        if (inlineProvider != null) {
            String id = structureIterator.getValue().toString();
            Instance instance = inlineProvider.apply(field.getType().getName(), id);
            if (instance != null) {
                serialize(writer, instance);
            } else {
                writeEntityRef(writer, structureIterator.getValue());
            }
        } else {
            writeEntityRef(writer, structureIterator.getValue());
        }
    }

    private void writeBoolean(JsonGenerator writer, boolean value) throws IOException {
        writer.writeBoolean(value);
    }

    private void writeLong(JsonGenerator writer, long value) throws IOException {
        writer.writeNumber(value);
    }

    private void writeChars(JsonGenerator writer, CharBuffer charBuffer) throws IOException {
        // Only the remaining characters, from position to limit, are written straight from the
        // backing array. arrayOffset is added because the buffer may view a slice of a larger
        // array, and the buffer must be array-backed and writable or array() throws.
        writer.writeString(charBuffer.array(), charBuffer.arrayOffset() + charBuffer.position(), charBuffer.remaining());
    }

    private void writeDate(JsonGenerator writer, long timestamp) throws IOException {
        EpochTimestampFormatter dateTimeFormatter = cborOptions.dateTimeFormatter();
        // MILLIS keeps the raw long as a CBOR integer; any other formatter turns it into a text
        // string.
        if (dateTimeFormatter == EpochTimestampFormatter.MILLIS) {
            writer.writeNumber(timestamp);
        } else {
            writer.writeString(dateTimeFormatter.formatDate(timestamp));
        }
    }

    private void writeDateTime(JsonGenerator writer, long timestamp) throws IOException {
        EpochTimestampFormatter dateTimeFormatter = cborOptions.dateTimeFormatter();
        if (dateTimeFormatter == EpochTimestampFormatter.MILLIS) {
            writer.writeNumber(timestamp);
        } else {
            writer.writeString(dateTimeFormatter.formatDateTime(timestamp));
        }
    }

    private void writeDecimal(JsonGenerator writer, N6Decimal128 decimal128) throws IOException {
        decimal128Serializer.serialize(writer, decimal128);
    }

    /**
     * The reference form is a one-entry map whose id key holds the entity id as text, for example
     * id 42 becomes {id: "42"}.
     */
    private void writeEntityRef(JsonGenerator writer, CharBuffer charBuffer) throws IOException {
        writer.writeStartObject();
        writer.writeFieldName("id");
        writeChars(writer, charBuffer);
        writer.writeEndObject();
    }
}
