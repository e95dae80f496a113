package com.dalsatro.n6platform.server.core.config.internal;

/**
 * Support interface that gets called to set the current property when evaluating
 * N6Modules during boot.
 */
public interface CurrentPropertiesSetter
{

	void setCurrentProperty(ModulePropertyImpl mioProperty);
}
