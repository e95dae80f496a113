package com.dalsatro.n6platform.server.core.content;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SubscriptionContext<T,U> {

    void raiseUpdate(T newContent);

    void raiseDelete(U deletedId);

    void raiseError(String s);

    void raiseComplete();

    /**
     * ContentUtils passes 0 here when nothing was dropped.
     */
    void raiseFilteredFeedback(String s, Integer count);

    void raiseCustomEvent(Map<String, Object> stringObjectMap, String portalPredicate);

    // only for stateless content

    /**
     * Returns null if such parameter does not exist
     */
    <V> V getParameter(String name, Class<V> clazz);

    /**
     * Return null if such parameter does not exist, or if parameter exists but can not be converted
     * to the required class
     */
    <V> V getRequiredParameter(String name, Class<V> clazz);

    String getContentType();

    /**
     * Lets long-running generators check whether they should stop.
     */
    boolean isShutdown();

    /**
     * Returns null if such parameter does not exist, and null if cannot parse correctly
     */
    <V> List<V> getListParameter(String name, Class<V> clazz);

    <V> List<V> getRequiredListParameter(String name, Class<V> pattern);

    /**
     * Returns the content ids known to this subscription.
     */
    Set<Object> getContentIds();
}
