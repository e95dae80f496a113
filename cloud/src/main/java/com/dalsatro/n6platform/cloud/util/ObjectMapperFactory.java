/*
 * Guice-injectable source of Jackson ObjectMappers, bound by default to ObjectMapperFactoryImpl.
 */
package com.dalsatro.n6platform.cloud.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.ImplementedBy;

@ImplementedBy(ObjectMapperFactoryImpl.class)
public interface ObjectMapperFactory {

    ObjectMapper create();

    ObjectMapper createExclusive();
}
