/*
 * Event names a PublishEventRequest can send; each constant's name() becomes the last URL segment.
 */
package com.dalsatro.n6platform.restclient.publish.request;

public enum PublishEvent {

    CLEAR_DATA,
    REFRESH_CACHE,
    DICTIONARY_UPDATE

}
