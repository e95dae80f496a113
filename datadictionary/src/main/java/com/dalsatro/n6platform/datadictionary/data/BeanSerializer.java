package com.dalsatro.n6platform.datadictionary.data;

import java.io.IOException;
import java.util.List;

/**
 * The byte format depends on the implementation: DataSerializer writes JSON and CborDataSerializer
 * writes CBOR. Bytes must be read back by the same kind of serializer with matching visibility
 * settings.
 */
public interface BeanSerializer {

	/**
	 * Serializes the given list of objects and returns it as a byte array.
	 *
	 * @param entities entities to serialize
	 * @return serialized representation of the objects as a byte array
	 * @param <T> entity type
	 * @throws IOException e
	 */
	<T> byte[] serialize(List<T> entities) throws IOException;

	/**
	 * Serializes the given object and returns it as a byte array.
	 *
	 * @param entity entity to serialize
	 * @return serialized representation of the object as a byte array
	 * @param <T> entity type
	 * @throws IOException e
	 */
	<T> byte[] serializeOne(T entity) throws IOException;

	/**
	 * Deserializes the provided byte array into a list of objects.
	 *
	 * @param jsonBytes serialized object array in bytes
	 * @param bean entity
	 * @return collection of objects deserialized from the array
	 * @param <T> entity type
	 * @throws IOException e
	 */
	<T> List<T> deserialize(byte[] jsonBytes, Class<T> bean) throws IOException;

	/**
	 * Deserializes the provided byte array into a single object.
	 *
	 * @param jsonBytes serialized object in bytes
	 * @param bean entity
	 * @return object deserialized from the array, or null if there is none
	 * @param <T> entity type
	 * @throws IOException e
	 */
	<T> T deserializeOne(byte[] jsonBytes, Class<T> bean) throws IOException;
}
