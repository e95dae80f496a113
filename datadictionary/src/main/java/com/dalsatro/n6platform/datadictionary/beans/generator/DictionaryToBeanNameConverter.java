package com.dalsatro.n6platform.datadictionary.beans.generator;

/**
 * Converts dictionary names to proper bean names
 */
public interface DictionaryToBeanNameConverter {

    /**
     * Takes the namespace too, so equal type names from different namespaces can map to different
     * bean names.
     */
    String getBeanName(String namespace, String dictionaryTypeName);
}
