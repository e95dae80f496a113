package com.dalsatro.n6platform.cloud.monitoring;

import com.google.inject.ImplementedBy;

/**
 * Guice binds this interface to ContainerIdProviderImpl unless a module supplies another binding.
 */
@ImplementedBy(ContainerIdProviderImpl.class)
public interface ContainerIdProvider {

    /**
     * Returns container id on which we are running (ie docker container in docker cloud).
     *
     * @return container id
     */
    String getContainerId();

}
