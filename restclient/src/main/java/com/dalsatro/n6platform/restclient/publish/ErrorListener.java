/*
 * Callback interface that receives a publish entity request paired with a throwable.
 */
package com.dalsatro.n6platform.restclient.publish;

import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;

public interface ErrorListener
{
    void onError(PublishEntityRequest record, Throwable exception);
}
