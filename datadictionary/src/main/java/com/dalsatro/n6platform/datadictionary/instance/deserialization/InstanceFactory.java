/*
 * Creates an empty Instance for a structured type; the consumers call it each time an entity or
 * struct starts.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization;

import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;

public interface InstanceFactory {
    Instance createInstance(String namespace, StructuredType structuredType);
}
