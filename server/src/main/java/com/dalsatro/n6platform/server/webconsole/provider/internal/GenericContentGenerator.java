/*
 * Common form to which the registry adapts each generator kind. It handles subscriptions, looks up
 * content by id for operations, and supplies a form and metadata. It also exposes the wrapped
 * generator for error messages and operation scanning.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.form.Form;

public interface GenericContentGenerator<T, U>
{
    public void subscribe(SubscriptionContext<T, U> subscriptionContext);
    public void unsubscribe(SubscriptionContext<T, U> subscriptionContext);
    public void refresh(SubscriptionContext<T, U> subscriptionContext);

    public T contentForId(U contentId);
    public Form getForm(SubscriptionContext<T, U> subscriptionContext);
    /**
     * Must be true whenever the generated metadata defines invokers, or registration fails.
     */
    public boolean supportsContentForIdProvider();

    Object getUnderlyingContentGenerator();

    ContentMetaData<T, U> createContentMetaData(ContentMetaDataOverride annotation, InvokerInstanceProvider<T> invokerInstanceProvider, ModuleConfiguration registry);
}
