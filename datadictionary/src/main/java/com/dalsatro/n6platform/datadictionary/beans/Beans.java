package com.dalsatro.n6platform.datadictionary.beans;

import com.dalsatro.n6platform.datadictionary.beans.generator.JavaBeanGenerator;
import com.dalsatro.n6platform.datadictionary.beans.generator.kt.KotlinBeanGenerator;
import com.dalsatro.n6platform.datadictionary.beans.parser.JavaBeansParser;
import com.dalsatro.n6platform.datadictionary.beans.stream.N6Message;
import com.dalsatro.n6platform.datadictionary.data.BeanSerializer;
import com.dalsatro.n6platform.datadictionary.data.CborDataSerializer;
import com.dalsatro.n6platform.datadictionary.data.DataSerializer;
import com.dalsatro.n6platform.datadictionary.data.DataValidator;
import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Static utility methods related to beans.
 * <p/>
 * Most frequently used operations are data serialization and data validation.
 * They are performed by {@link com.dalsatro.n6platform.datadictionary.data.DataSerializer} or {@link
 * com.dalsatro.n6platform.datadictionary.data.DataValidator} respectively. These object also
 * accessible by {@link #serializer(Format)} and {@link #createDataValidator(Dictionary, Class)} methods from this class.
 * </p>
 */
public final class Beans {
    private Beans() {}

    /**
     * Generates the java beans from data dictionary model
     * with provided {@code JavaBeanGenerator}
     */
    public static JavaBeanGenerator createJavaBeanGenerator(Path targetDir, String destination, Dictionary dictionary) {
        return new JavaBeanGenerator(targetDir, destination, dictionary);
    }

    /**
     * Generates the kotlin beans from data dictionary model
     * with provided {@code KotlinBeanGenerator}
     */
    public static KotlinBeanGenerator createKotlinBeanGenerator(Path targetDir, String destination, Dictionary dictionary) {
        return new KotlinBeanGenerator(targetDir, destination, dictionary);
    }

    /**
     * Creates the parser which is able to read the model metadata from bean source.
     * This is just the wrapper for {@link JavaBeansParser#JavaBeansParser(String, String, int)}
     */
    public static JavaBeansParser createJavaBeansParser(String namespace, String dictionaryName, int version) {
        // Dictionaries.fromBeans passes an Integer version that is unboxed here, so null fails
        // with NullPointerException.
        return new JavaBeansParser(namespace, dictionaryName, version);
    }

    /**
     * Creates the data validator for the given dictionary and the supplied bean type.
     * <p/>
     * See {@link DataValidator} documentation.
     */
    public static <T> DataValidator<T> createDataValidator(Dictionary dictionary, Class<T> objectType) {
        return new DataValidator<>(dictionary, objectType);
    }

    /**
     * Writes the data instances to string. The data instances are expected to have the same type
     */
    public static <T> String serializeData(List<T> instances) throws IOException {
        // The whole list goes into one JSON document, so its elements should share a type to be
        // read back by parseData.
        return DataSerializer.defaults().generateDataAsJson(instances);
    }

    /**
     * Writes single data instance to string
     */
    public static <T> String serializeData(T instance) throws IOException {
        // A List argument resolves to the List overload above, so a list is never written through
        // this method as a single object.
        return DataSerializer.defaults().generateDataAsJson(instance);
    }

    /**
     * Parses the data instances from the string. The data instances are expected to have the same type
     */
    public static <T> List<T> parseData(String data, Class<T> clazz) throws IOException {
        return DataSerializer.defaults().parseJson(data, clazz);
    }

    /**
     * Parses the data instance from the stream message
     */
    public static <T> N6Message<T> parseStreamMessage(String data, Map<String, Class<?>> dataTypes) throws IOException {
        return DataSerializer.defaults().parseStream(data, dataTypes);
    }

    /**
     * Parses single parsed element from the string.
     */
    public static <T> T parseOne(String json, Class<T> clazz) throws IOException {
        List<T> instances = DataSerializer.defaults().parseJson(json, clazz);
        // Gives null when the parse yields null or no elements. When there are several, only the
        // first is returned and the rest are dropped.
        return instances == null || instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * Returns the expected bean instance from the instance of Instances object.
     * In details, it generates JSON using {@link Instances#serialize(Instance)} method and
     * serializes JSON representation to bean. Uses {@link #parseOne(String, Class)}
     */
    public static <T> T fromInstance(Instance instance, Class<T> clazz) throws IOException {
        String json = Instances.serialize(instance);
        // A null serialization yields null instead of an attempt to parse.
        return json == null ? null : parseOne(json, clazz);
    }

    /**
     * Returns the expected bean instances from the instances of Instances object.
     * Uses {@link #parseData(String, Class)} underneath.
     */
    public static <T> List<T> fromInstances(List<Instance> instances, Class<T> clazz) throws IOException {
        String json = Instances.serialize(instances);
        // A null serialization gives null, not an empty list.
        return json == null ? null : parseData(json, clazz);
    }

    /**
     * Serializes multiple object to specified format.
     * @return a bytes
     */
    public static <T> byte[] serialize(List<T> objects, Format format) throws IOException {
        return serializer(format).serialize(objects);
    }

    /**
     * Serializes single object to specified format.
     * @return a bytes
     */
    public static <T> byte[] serialize(T object, Format format) throws IOException {
        // A List argument resolves to serialize(List, Format), not to this overload.
        return serializer(format).serializeOne(object);
    }

    /**
     * Deserializes multiple bean objects of given type from the specified bytes of the
     * given format.
     */
    public static <T> List<T> deserialize(byte[] objects, Class<T> clazz, Format format) throws IOException {
        return serializer(format).deserialize(objects, clazz);
    }

    /**
     * Deserialize single bean object of given type from the specified bytes of the
     * given format.
     */
    public static <T> T deserializeOne(byte[] objects, Class<T> clazz, Format format) throws IOException {
        // The byte content must be in the given format. A mismatch is decided by the selected
        // serializer.
        return serializer(format).deserializeOne(objects, clazz);
    }

    /**
     * Gets the serializer for the given format.
     */
    public static BeanSerializer serializer(Format format) {
        // Only CBOR selects the CBOR serializer. Every other format, including null, falls back to
        // DataSerializer defaults.
        return Format.CBOR == format ? CborDataSerializer.defaults() : DataSerializer.defaults();
    }

    /**
     * Gets the serializer for the given format with fields visibility feature.
     */
    public static BeanSerializer serializerWithFieldsVisibility(Format format) {
        // Follows the same rule as serializer(Format): only CBOR picks the CBOR variant.
        return Format.CBOR == format ? CborDataSerializer.defaultWithFieldsVisibility() : DataSerializer.defaultWithFieldsVisibility();
    }
}
