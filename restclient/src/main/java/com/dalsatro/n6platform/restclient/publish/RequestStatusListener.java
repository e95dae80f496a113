package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;

import java.util.Map;

/**
 * A listener for publisher requests.
 *
 * @param <T> the type of request being published
 *
 */
public interface RequestStatusListener<T extends InboundRequest>
{

    /**
     * Method is called when the publisher successfully publishes the request.
     * @param request that was published
     */
    public void onSuccess(T request, Map<String, Object> response);


    /**
     * Called when the request fails; the result contains the reason.
     * @param request that failed
     * @param cause of the failure
     */
    public void onFailure(T request, FailedRequestResult cause, boolean retry);

    /**
     * An exception occurred trying to make a publishing request.
     * @param throwable that occurred
     */
    public void onException(T request, Throwable throwable, boolean retry);


    /**
     * These three query methods have no defaults, so every listener must implement them along with
     * the callbacks.
     */
    public boolean isRetryAble();

    public Throwable getThrowable();

    public Map<String, Object> getResponse();

}
