/*
 * Supplies the Form for a subscription context, passing T and U through.
 */
package com.dalsatro.n6platform.server.core.content.form;

import com.dalsatro.n6platform.server.core.content.SubscriptionContext;

public interface FormProvider<T, U> {
    Form getForm(final SubscriptionContext<T, U> subscriptionContext);
}
