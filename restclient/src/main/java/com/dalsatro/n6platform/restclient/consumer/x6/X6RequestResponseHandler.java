/*
 * Callback for x6 results: onDomainObject for each parsed object, then one onComplete with size
 * and millisecond timings.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

public interface X6RequestResponseHandler {
    void onDomainObject(X6DomainObject domainObject);
    void onComplete(String uri, int bytes, long retrieveTime, long parseQueueTime, long parseTime, long timeToFirstWrite);
}
