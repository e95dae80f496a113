/*
 * Reads each key from the environment variable named exactly like the enum constant; null when
 * unset.
 */
package com.dalsatro.n6platform.cloud.meta;

import com.google.inject.Singleton;

@Singleton
public class MetaDataProviderImpl implements MetaDataProvider {

    @Override
    public String getMetaData(MetaData metaData) {
        return System.getenv(metaData.toString());
    }
}
