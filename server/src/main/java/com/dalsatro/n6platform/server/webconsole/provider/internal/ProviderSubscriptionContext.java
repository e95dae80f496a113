/*
 * Extends SubscriptionContext with calls that push content and form metadata to the subscriber,
 * and with flags telling whether the request wants metadata or only form data.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.form.Form;

public interface ProviderSubscriptionContext<T, U> extends SubscriptionContext<T, U> {

    public void raiseMetaData(ContentMetaData<T, U> contentMetaData);

    public void raiseFormMetaData(Form form);

    public boolean isRequestMetadata();

    public boolean isRequestFormDataOnly();
}
