package com.dalsatro.n6platform.server.webconsole.channel.internal;

/**
 * The information for a subscription request.
 */
public interface ContentChannelSubscription {
    /**
     * @return The content type being requested by the subscription
     */
    String getContentType();

    /**
     * @return The subscription id associated with the subscription
     */
    String getSubscriptionId();

    /**
     * Gets a subscription parameter based on a key and a class
     * @param key The key for the parameter
     * @param clazz The class of object that will be returned
     * @param <U> The class of object that will be returned
     * @return The parameter associated with the key
     */
    <U> U getParameter(String key, Class<U> clazz);

    /**
     * Should the metadata for a {@link ContentChannel} be requested.
     * Providers may take advantage of this to return data that is not required on every message.
     * @return TRUE if the metadata should be returned, FALSE if not.
     */
    boolean isRequestMetadata();

    /**
     * Whether only form data should be requested.
     * @return TRUE if only the form data should be requested, FALSE if following
     * the standard request pathway.
     */
    boolean isRequestFormDataOnly();
}
