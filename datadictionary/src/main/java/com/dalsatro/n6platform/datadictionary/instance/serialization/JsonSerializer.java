/*
 * Writes an Instance as JSON text by walking the CompoundIterator that the instance builds with
 * the configured timestamp formatter. Each member is dispatched by structure type: structs become
 * objects through the same member loop, lists become arrays, and leaves are written by their own
 * iterator. Only String and Enum leaves are quoted. Entity references become {"id":"..."}, or the
 * full referenced instance when the optional inline provider returns one. IOException from the
 * writer is routed through DictUtils.unchecked, so serialize declares no checked exception.
 */
package com.dalsatro.n6platform.datadictionary.instance.serialization;

import com.dalsatro.n6platform.datadictionary.instance.iterator.CompoundIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;
import com.dalsatro.n6platform.datadictionary.instance.iterator.LeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.StructureIterator;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.function.BiFunction;

public class JsonSerializer {

    /**
    * The {@link EpochTimestampFormatter} used for serialization.
    */
    private final EpochTimestampFormatter dateTimeFormatter;

    /**
    * The inline provider, that will be invoked during entity serialization.
    */
    private final BiFunction<String, String, Instance> inlineProvider;

    /**
     * Instantiates a new JSON serializer.
     *
     * @param dateTimeFormatter the date time formatter
     */
    public JsonSerializer(EpochTimestampFormatter dateTimeFormatter) {
        this(dateTimeFormatter, null);
    }

    /**
     * Instantiates a new JSON serializer.
     *
     * @param dateTimeFormatter the date time formatter
     * @param inlineProvider the inline provider
     */
    public JsonSerializer(EpochTimestampFormatter dateTimeFormatter, BiFunction<String, String, Instance> inlineProvider) {
        this.dateTimeFormatter = dateTimeFormatter;
        this.inlineProvider = inlineProvider;
    }

    /**
     * Serializes.
     *
     * @param writer the writer
     * @param instance the instance
     */
    public void serialize(Writer writer, Instance instance) {
        final CompoundIterator iterator = instance.getStructureIterator(dateTimeFormatter, null);
        // Punctuation goes straight to writer, while leaf values go through escapedWriter, which
        // wraps the same writer.
        final JsonEscapedWriter escapedWriter = new JsonEscapedWriter(writer);
        DictUtils.unchecked(() -> {
            iterateFieldIterator(writer, escapedWriter, iterator);
        });
    }

    private void iterateFieldIterator(Writer writer, JsonEscapedWriter escapedWriter, CompoundIterator iterator) throws IOException {
        writer.append("{");
        while (iterator.hasNext()) {
            final StructureIterator structureIterator = iterator.next();
            // Field names are written as they are, without passing through the escaping writer.
            writer.append('"')
                    .append(structureIterator.getField().getName())
                    .append("\":");
            formatFieldWriter(writer, escapedWriter, structureIterator);
            // A comma is written only when another member follows, so there is no trailing comma
            // and an empty iterator yields {}.
            if (iterator.hasNext()) {
                writer.append(',');
            }
        }
        writer.append("}");
    }

    private void formatFieldWriter(Writer writer, JsonEscapedWriter escapedWriter, StructureIterator structureIterator) throws IOException {
        switch (structureIterator.getStructureType()) {
            case SINGLE:
                formatSingle(writer, escapedWriter, structureIterator);
                break;
            case LIST:
                formatList(writer, escapedWriter, (CompoundIterator) structureIterator);
                break;
            case STRUCTURED:
                formatStructured(writer, escapedWriter, (CompoundIterator) structureIterator);
                break;
            // Other structure types write nothing here.
            case NULL:
                writer.append("null");
                break;
            default:
                break;
        }
    }

    private void formatStructured(Writer writer, JsonEscapedWriter escapedWriter, CompoundIterator structureIterator) throws IOException {
        iterateFieldIterator(writer, escapedWriter, structureIterator);
    }

    /**
     * Elements are dispatched like members, so a list may hold leaves, nulls, structs or nested
     * lists.
     */
    private void formatList(Writer writer, JsonEscapedWriter escapedWriter, CompoundIterator structureIterator) throws IOException {
        writer.append('[');
        while (structureIterator.hasNext()) {
            final StructureIterator listElementWriter = structureIterator.next();
            formatFieldWriter(writer, escapedWriter, listElementWriter);
            if (structureIterator.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    private void formatSingle(Writer writer, JsonEscapedWriter escapedWriter, StructureIterator structureIterator) throws IOException {
        final Field field = structureIterator.getField();
        TypeCategory typeCategory = field.getType().getTypeCategory();
        // Entity fields hold a referenced id, which is either expanded into the referenced
        // instance or wrapped as an id object.
        if (typeCategory == TypeCategory.Entity) {
            if (inlineProvider != null) {
                // The raw id is captured first because the provider needs the plain string, which
                // is the referenced type's name plus id. The fallback path escapes the id only
                // when it writes it.
                final StringWriter idWriter = new StringWriter();
                ((LeafIterator) structureIterator).writeValue(idWriter);
                Instance instance = inlineProvider.apply(field.getType().getName(), idWriter.toString());
                if (instance != null) {
                    // The inlined instance is written with this serializer, so its own references
                    // may be inlined in turn.
                    serialize(writer, instance);
                } else {
                    // A null from the provider falls back to the same {"id":"..."} form used when
                    // no provider is set.
                    writer.append("{\"id\":\"");
                    escapedWriter.append(idWriter.toString());
                    writer.append("\"}");
                }
            } else {
                writer.append("{\"id\":\"");
                ((LeafIterator) structureIterator).writeValue(escapedWriter);
                writer.append("\"}");
            }
        } else {
            // Other categories are written unquoted, as whatever text the leaf iterator produces
            // through escapedWriter.
            boolean quoted = typeCategory == TypeCategory.String || typeCategory == TypeCategory.Enum;
            if (quoted) {
                writer.append("\"");
            }
            ((LeafIterator) structureIterator).writeValue(escapedWriter);
            if (quoted) {
                writer.append("\"");
            }
        }
    }

}
