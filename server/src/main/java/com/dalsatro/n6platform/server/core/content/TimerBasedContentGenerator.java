package com.dalsatro.n6platform.server.core.content;

public interface TimerBasedContentGenerator<T,U> {

    /**
     * Each instance handles only one subscription, so per-instance state belongs to that
     * subscription.
     */
    Class<T> getContentClass();

    /**
     * This method will be called by timer when work is required. Implementer can use raiseUpdate(Delete) methods
     * to initiate server notification about content change.
     */
    void update(SubscriptionContext<T,U> subscriptionContext);

}
