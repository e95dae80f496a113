package com.dalsatro.n6platform.server.core.content;

/**
 * This type of content update is stateless, all parameters are provided for each update together (thread-safety etc are not controlled)
 */
public interface StatelessContentGenerator<T,U> {

    Class<T> getContentClass();

    /**
     * Receives all parameters with each subscription.
     */
    void subscribe(SubscriptionContext<T,U> subscriptionContext);

}
