/*
 * Reads and writes beans as CBOR through one Jackson CBORMapper, implementing BeanSerializer. A
 * Builder creates the mapper, applies ObjectMappers.configure, then the caller's features,
 * visibility and modules, and build wraps that same mapper. Two shared instances sort properties
 * alphabetically and detect either getters only or fields only. Writing goes to an in-memory
 * buffer, and reading walks the bytes with a MappingIterator.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CborDataSerializer implements BeanSerializer {

	private final CBORMapper cborMapper;

	public CborDataSerializer(CBORMapper cborMapper) {
		this.cborMapper = cborMapper;
	}

	public static CborDataSerializer defaults() {
		return CborDataSerializer.Singleton.DEFAULTS;
	}

	public static CborDataSerializer defaultWithFieldsVisibility() {
		return CborDataSerializer.Singleton.FIELDS_VISIBILITY;
	}

	public static Builder newSerializer() {
		return new Builder();
	}

	private static class Singleton {
		/**
		 * The JVM initializes this holder on first access. Both shared instances are therefore
		 * built once, together, when defaults() or defaultWithFieldsVisibility() is first called.
		 */
		private static final CborDataSerializer DEFAULTS = new CborDataSerializer.Builder()
				.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
				.configureVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.configureVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY)
				.build();
		private static final CborDataSerializer FIELDS_VISIBILITY = new CborDataSerializer.Builder()
				.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
				.configureVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.configureVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.build();
	}

	public static class Builder {
		/**
		 * build() wraps this very mapper, so configuring the Builder after build also changes the
		 * serializer already built.
		 */
		private final CBORMapper mapper = new CBORMapper();

		Builder() {
			// Runs before any caller setting, so later configure calls can override these shared
			// defaults.
			ObjectMappers.configure(mapper);
		}

		public Builder configure(final MapperFeature feature, final boolean state) {
			this.mapper.configure(feature, state);
			return this;
		}

		public Builder configure(final DeserializationFeature feature, final boolean state) {
			this.mapper.configure(feature, state);
			return this;
		}
		public Builder configure(final SerializationFeature feature, final boolean state) {
			this.mapper.configure(feature, state);
			return this;
		}

		/**
		 * Visibility is set per accessor, so turning ALL to NONE and then one accessor to ANY
		 * leaves only that accessor detected.
		 */
		public Builder configureVisibility(final PropertyAccessor propertyAccessor,
										   final JsonAutoDetect.Visibility visibility) {
			this.mapper.setVisibility(propertyAccessor, visibility);
			return this;
		}

		public Builder registerModules(Module ... modules) {
			this.mapper.registerModules(modules);
			return this;
		}

		public CborDataSerializer build() {
			return new CborDataSerializer(this.mapper);
		}
	}

	public <T> byte[] serialize(List<T> entities) throws IOException {
		return writeValue(entities);
	}

	public <T> byte[] serializeOne(T entity) throws IOException {
		return writeValue(entity);
	}

	/**
	 * A list is written as one CBOR array, and the buffer grows as needed before its bytes are
	 * returned.
	 */
	private <T> byte[] writeValue(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cborMapper.writer()
				.writeValue(out, object);
		return out.toByteArray();
	}

	public <T> List<T> deserialize(byte[] jsonBytes, Class<T> bean) throws IOException {
		// readValues iterates root values, unwrapping a root-level array into its elements, so a
		// serialized list comes back element by element. Empty input gives an empty list.
		MappingIterator<T> iterator = cborMapper.readerFor(bean).readValues(jsonBytes);
		List<T> entities = new ArrayList<>();
		while (iterator.hasNext()) {
			entities.add(iterator.next());
		}
		return entities;
	}

	public <T> T deserializeOne(byte[] jsonBytes, Class<T> bean) throws IOException {
		MappingIterator<T> iterator = cborMapper.readerFor(bean).readValues(jsonBytes);
		// Only the first value is returned. Empty input yields null, and any further values are
		// ignored.
		return iterator.hasNext() ? iterator.next() : null;
	}
}
