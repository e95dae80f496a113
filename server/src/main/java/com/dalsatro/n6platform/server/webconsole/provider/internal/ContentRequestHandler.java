/*
 * Entry points that route content subscriptions, metadata requests, operation invocations and
 * generator registration, all keyed by content type or operation name.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.webconsole.elements.internal.DisplayType;

/**
 * Without an explicit binding, Guice injects ContentRegistryImpl for this interface, the same
 * class that implements ContentRegistry.
 */
@ImplementedBy(ContentRegistryImpl.class)
public interface ContentRequestHandler
{
    public <T, U> void subscribe(ProviderSubscriptionContext<T, U> subscriptionContext);
    public <T, U> void refresh(ProviderSubscriptionContext<T, U> subscriptionContext);
    public <T, U> void unsubscribe(ProviderSubscriptionContext<T, U> subscriptionContext);
    public <T, U> ContentMetaData<T, U> getContentMetaData(String contentType);
    public Object invoke(InvocationContext invocationContext);

    public <T, U> void register(GenericContentGenerator<T, U> genericContentGenerator,
                                ContentMetaDataOverride contentMetaDataOverride, DisplayType displayType);
}
