package com.dalsatro.n6platform.datadictionary;

import com.dalsatro.n6platform.datadictionary.beans.Beans;
import com.dalsatro.n6platform.datadictionary.meta.json.DictionaryToJson;
import com.dalsatro.n6platform.datadictionary.meta.json.JsonToDictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;

/**
 * Static utility methods related to data dictionary.
 */
public final class Dictionaries {
    private Dictionaries() {}

    /**
     * Generates a data model from its JSON representation.
     */
    public static Dictionary fromJson(String json) {
        return new JsonToDictionary().parse(json);
    }

    /**
     * Serializes data model to json fromat.
     */
    public static String toJson(Dictionary dictionary) {
        return new DictionaryToJson().serialize(dictionary);
    }

    /**
     * Creates the copy of the model with given version and revision.
     * This method just a syntax sugar for {@link #toJson(Dictionary)} followed by
     * {@link JsonToDictionary#parse(String, Integer, Integer)}
     */
    public static Dictionary copy(Dictionary dictionary, Integer version, Integer revision) {
        // The copy is made by writing the model to JSON and parsing it back, and the new version
        // and revision are applied during that parse.
        String json = toJson(dictionary);
        return new JsonToDictionary().parse(json, version, revision);
    }

    /**
     * Generates the data dictionary from the beans with provided namespace, name and version.
     */
    public static Dictionary fromBeans(String namespace, String name, Integer version, Class<?>... beans) {
        // Version is unboxed to int for the parser, so a null version throws NullPointerException
        // here.
        return Beans.createJavaBeansParser(namespace, name, version).parse(beans);
    }

}
