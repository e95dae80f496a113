package com.dalsatro.n6platform.cloud.meta;

import com.google.inject.ImplementedBy;

/**
 * Source of deployment meta data; callers get null for absent values.
 */
@ImplementedBy(MetaDataProviderImpl.class)
public interface MetaDataProvider {

    /**
     * Returns meta data value or null if value is not found.
     */
    String getMetaData(MetaData metaData);
}
