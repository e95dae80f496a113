/*
 * Creates instances by passing only the structured type to Instances.createInstance; the namespace
 * argument is not used.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.InstanceFactory;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;

import javax.annotation.Nonnull;

public class InstanceFactoryImpl implements InstanceFactory {

    @Override
    public Instance createInstance(String namespace, @Nonnull StructuredType structuredType) {
        return Instances.createInstance(structuredType);
    }
}
