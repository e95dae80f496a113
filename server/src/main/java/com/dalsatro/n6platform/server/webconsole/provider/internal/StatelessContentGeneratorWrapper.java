/*
 * Adapts a StatelessContentGenerator by letting it push content straight into the subscription
 * context, then raising complete. Nothing is kept per subscription, so unsubscribe does nothing
 * and refresh repeats subscribe.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.StatelessContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.form.FormProvider;
import com.dalsatro.n6platform.server.core.incidents.Responsible;

class StatelessContentGeneratorWrapper<T, U> implements GenericContentGenerator<T, U> {

    private final StatelessContentGenerator<T, U> statelessContentGenerator;

    public StatelessContentGeneratorWrapper(StatelessContentGenerator<T, U> statelessContentGenerator) {
        this.statelessContentGenerator = statelessContentGenerator;
    }

    @Override
    public void subscribe(SubscriptionContext<T, U> subscriptionContext) {
        // takeBack runs even if the generator throws, but raiseComplete is then never reached.
        Responsible.handOver(statelessContentGenerator.getClass());
        try {
            statelessContentGenerator.subscribe(subscriptionContext);
        } finally {
            Responsible.takeBack();
        }
        subscriptionContext.raiseComplete();
    }

    @Override
    public void unsubscribe(SubscriptionContext<T, U> subscriptionContext) {

    }

    @Override
    public void refresh(SubscriptionContext<T, U> subscriptionContext) {
        // The generator pushes its content again; this wrapper computes no deletes between runs.
        subscribe(subscriptionContext);
    }

    @Override
    public T contentForId(U contentId) {
        // Casts without a check, so the generator must implement ContentForIdProvider, as
        // supportsContentForIdProvider reports; unlike the snapshot wrapper, there is no
        // Responsible hand-over here.
        return (T) ((ContentForIdProvider) statelessContentGenerator).contentForId(contentId);
    }

    @Override
    public Form getForm(SubscriptionContext<T, U> subscriptionContext) {
        // Returns null when the generator does not provide forms.
        if (FormProvider.class.isAssignableFrom(statelessContentGenerator.getClass())) {
            return ((FormProvider) statelessContentGenerator).getForm(subscriptionContext);
        }
        return null;
    }

    @Override
    public boolean supportsContentForIdProvider() {
        return ContentForIdProvider.class.isAssignableFrom(statelessContentGenerator.getClass());
    }

    @Override
    public Object getUnderlyingContentGenerator() {
        return statelessContentGenerator;
    }

    @Override
    public ContentMetaData<T, U> createContentMetaData(ContentMetaDataOverride contentMetaDataOverride, InvokerInstanceProvider<T> invokerInstanceProvider, ModuleConfiguration moduleConfiguration) {
        return new ContentMetaData<T, U>(contentMetaDataOverride, statelessContentGenerator.getContentClass(), invokerInstanceProvider, moduleConfiguration, false);
    }
}
