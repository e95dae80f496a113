/*
 * Supplies the publish REST client and the content log of ClientErrorLog records, bound by default
 * to FeedPublishClientImpl.
 */
package com.dalsatro.n6platform.restclient.wrapper;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.wrapper.internal.FeedPublishClientImpl;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;

@ImplementedBy(FeedPublishClientImpl.class)
public interface FeedPublishClient {

    /**
     * Declared to throw Exception, so callers must handle failure to obtain the client.
     */
    N6PublishRestClient getPublishClient() throws Exception;

    ContentLog<ClientErrorLog> getContentLog();
}
