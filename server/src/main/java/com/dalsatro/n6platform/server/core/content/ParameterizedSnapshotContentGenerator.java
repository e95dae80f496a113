package com.dalsatro.n6platform.server.core.content;

import java.util.Collection;

public interface ParameterizedSnapshotContentGenerator<T,U> {

    /**
     * Returns the content class served by this generator.
     */
    Class<T> getContentClass();

    /**
     * Generates content based on parameter for a particular subscription
     */
    Collection<T> nextSnapshot(SubscriptionContext<T, U> subscriptionContext);

}
