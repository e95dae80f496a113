/*
 * Collects every Instance that InstanceDataConsumer hands out into a list the caller can read
 * after parsing. The constructor passes the list's add method as the sink. As a result,
 * instances() returns the very list that was filled, in delivery order. A list supplied by the
 * caller is appended to, not replaced.
 */
package com.dalsatro.n6platform.datadictionary.instance;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.InstanceFactory;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.internal.InstanceDataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;

import java.util.ArrayList;
import java.util.List;

public class ListOfInstancesConsumer extends InstanceDataConsumer {

    private final List<Instance> instances;

    public ListOfInstancesConsumer(String namespace, InstanceFactory instanceFactory)
    {
        this(namespace, instanceFactory, new ArrayList<>());
    }

    public ListOfInstancesConsumer(String namespace, InstanceFactory instanceFactory, List<Instance> instances)
    {
        super(namespace, instanceFactory, instances::add);
        this.instances = instances;
    }

    public List<Instance> instances() {
        return instances;
    }
}
