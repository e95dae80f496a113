/*
 * Sets up a Jackson ObjectMapper to leave out null properties and to ignore unknown ones. It
 * writes LocalDate, ZonedDateTime and OffsetDateTime values as epoch milliseconds. When reading,
 * each type accepts either such a number or ISO text. The serializers and deserializers are
 * stateless singletons registered through one SimpleModule by configure, which must be called
 * before the mapper is used.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class ObjectMappers {

    private ObjectMappers() {
    }

    public static void configure(ObjectMapper objectMapper) {
        // Null bean properties are left out of the output instead of being written as null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Input properties with no matching bean property are ignored rather than failing the
        // read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        SimpleModule module = new SimpleModule();
        module.addSerializer(LocalDate.class, LocalDateSerializer.INSTANCE);
        module.addSerializer(ZonedDateTime.class, ZonedDateTimeSerializer.INSTANCE);
        module.addSerializer(OffsetDateTime.class, OffsetDateTimeSerializer.INSTANCE);

        module.addDeserializer(LocalDate.class, LocalDateDeserializer.INSTANCE);
        module.addDeserializer(ZonedDateTime.class, ZonedDateTimeDeserializer.INSTANCE);
        module.addDeserializer(OffsetDateTime.class, OffsetDateTimeDeserializer.INSTANCE);

        objectMapper.registerModule(module);
    }

    public static class LocalDateSerializer extends JsonSerializer<LocalDate> {
        private final static LocalDateSerializer INSTANCE = new LocalDateSerializer();

        @Override
        public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // A date is written as the millisecond of its midnight in UTC. For example, the day
            // after the epoch becomes 86400000.
            gen.writeNumber(value.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        }
    }

    public static class LocalDateDeserializer extends StdDeserializer<LocalDate> {
        private final static LocalDateDeserializer INSTANCE = new LocalDateDeserializer();

        LocalDateDeserializer() {
            super(LocalDate.class);
        }

        @Override
        public LocalDate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);
            // A number is read as UTC milliseconds, so the time of day is dropped: 86399999 gives
            // the epoch day. Text is parsed with ISO_DATE, which also accepts a trailing offset.
            return node.isNumber() ? Instant.ofEpochMilli(node.asLong())
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate() : LocalDate.parse(node.asText(), DateTimeFormatter.ISO_DATE);
        }
    }

    public static class ZonedDateTimeSerializer extends JsonSerializer<ZonedDateTime> {
        private final static ZonedDateTimeSerializer INSTANCE = new ZonedDateTimeSerializer();

        @Override
        public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // Only the instant is written, so the zone is lost; reading the number back gives the
            // same instant in UTC.
            gen.writeNumber(Instant.from(value).toEpochMilli());
        }
    }

    public static class ZonedDateTimeDeserializer extends StdDeserializer<ZonedDateTime> {
        private final static ZonedDateTimeDeserializer INSTANCE = new ZonedDateTimeDeserializer();

        ZonedDateTimeDeserializer() {
            super(ZonedDateTime.class);
        }

        @Override
        public ZonedDateTime deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);
            // A number becomes a UTC-zoned value. Text is parsed in the default ISO zoned format
            // and keeps its own zone.
            return node.isNumber() ? Instant.ofEpochMilli(node.asLong())
                    .atZone(ZoneOffset.UTC) : ZonedDateTime.parse(node.asText());
        }
    }

    public static class OffsetDateTimeSerializer extends JsonSerializer<OffsetDateTime> {
        private final static OffsetDateTimeSerializer INSTANCE = new OffsetDateTimeSerializer();

        @Override
        public void serialize(OffsetDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // As with the zoned type, only the instant survives, and the offset is dropped.
            gen.writeNumber(Instant.from(value).toEpochMilli());
        }
    }

    public static class OffsetDateTimeDeserializer extends StdDeserializer<OffsetDateTime> {
        private final static OffsetDateTimeDeserializer INSTANCE = new OffsetDateTimeDeserializer();

        OffsetDateTimeDeserializer() {
            super(OffsetDateTime.class);
        }

        @Override
        public OffsetDateTime deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
            JsonNode node =  jp.getCodec().readTree(jp);
            // A number gets a UTC offset. Text is parsed in the default ISO offset format and
            // keeps its own offset.
            return node.isNumber() ? Instant.ofEpochMilli(node.asLong())
                    .atOffset(ZoneOffset.UTC) : OffsetDateTime.parse(node.asText());
        }
    }
}
