/*
 * Records the latest outcome reported for a request so a caller can read it after execute returns.
 * Success stores the response and clears any error. Failure wraps the HTTP error code and response
 * into an InvalidRestRequestException. An exception is stored as given. The fields are plain and
 * unsynchronized, and each callback overwrites the previous state.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.FailedRequestResult;
import com.dalsatro.n6platform.restclient.publish.RequestStatusListener;

import java.util.Map;

public class RequestStatusListenerImpl<T extends InboundRequest>  implements RequestStatusListener<T> {
    private Throwable throwable;
    private Map<String, Object> response;
    private boolean retryAble;

    @Override
    public void onSuccess(T request, Map<String, Object> response) {
        this.throwable = null;
        this.retryAble = false;
        this.response = response;
    }

    @Override
    public void onFailure(T request, FailedRequestResult cause, boolean retryAble ) {
        // The failure keeps its error code and response inside the exception, while the response
        // field itself is not updated here.
        this.throwable = new InvalidRestRequestException(cause.getHttpErrorCode(), cause.getResponse());
        this.retryAble = retryAble;
    }

    @Override
    public void onException(T request, Throwable t, boolean retryAble ) {
        // The throwable is stored unwrapped, and any earlier response is left in place.
        this.throwable = t;
        this.retryAble = retryAble;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public boolean isRetryAble() {
        return retryAble;
    }

    @Override
    public Map<String,Object> getResponse() { return response;   }
}
