/*
 * Exposes an N6RetrievalRestClient, bound by default to ApiRetrievalClientImpl.
 */
package com.dalsatro.n6platform.restclient.wrapper;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.wrapper.internal.ApiRetrievalClientImpl;

@ImplementedBy(ApiRetrievalClientImpl.class)
public interface ApiRetrievalClient {

    N6RetrievalRestClient getRetrievalClient();
}
