/*
 * Callback type that receives a candidate config value through validate.
 */
package com.dalsatro.n6platform.server.core.config.types;

public interface ConfigChangeValidator<T>
{
    void validate(T value);
}
