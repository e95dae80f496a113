/*
 * Entry point for building randomly populated instances of a model type, with each value supplied
 * by a DataGeneratorContext. INSTANCE is a shared DataGeneratorImpl that callers can use directly.
 */
package com.dalsatro.n6platform.datadictionary.instance.generator;

import com.dalsatro.n6platform.datadictionary.instance.generator.internal.DataGeneratorImpl;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;

public interface DataGenerator {

    DataGenerator INSTANCE = new DataGeneratorImpl();

    Instance generateEntityInstance(StructuredType n6EntityType, DataGeneratorContext context);

    Instance generateStructInstance(StructuredType n6StructuredType, DataGeneratorContext context);

}
