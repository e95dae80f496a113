/*
 * Builds typed content logs from a content class, with an optional name, metadata override and
 * serializer, plus a persistent flag.
 */
package com.dalsatro.n6platform.server.core.content.log;

import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;

public interface ContentLogFactory {
    <T> ContentLog<T> create(Class<T> contentClass, boolean persistent);
    <T> ContentLog<T> create(String name, Class<T> contentClass, boolean persistent);
    <T> ContentLog<T> create(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride, boolean persistent);
    <T> ContentLog<T> create(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride, boolean persistent, ContentLogSerDes<T> contentLogSerDes);
}
