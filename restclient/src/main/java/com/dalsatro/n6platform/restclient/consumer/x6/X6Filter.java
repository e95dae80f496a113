/*
 * Describes one filter for an x6 request, which X6ConsumerRequest sends as the string built by
 * toString.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

import java.util.List;

public class X6Filter {
    private final String namespace;
    private final String entity;
    private final List<String> batches;

    public X6Filter(String namespace, String entity, List<String> batches) {
        this.namespace = namespace;
        this.entity = entity;
        this.batches = batches;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getBatches() {
        return batches;
    }


    @Override
    public String toString() {
        // Batches are added only when an entity is present. So namespace a with a null entity
        // gives just a even when batches are set, namespace a and entity b with no batches give
        // a.b, and a null namespace is written as null.
        StringBuilder result = new StringBuilder();
        result.append(namespace);
        if(entity != null) {
            result.append(".").append(entity);
            if(batches != null && !batches.isEmpty()) {
                result.append(".").append(String.join(";", batches));
            }
        }
        return result.toString();
    }
}
