package com.dalsatro.n6platform.datadictionary.beans;

import java.io.Serializable;

/**
 * Bean field type for a reference to an entity of type T. It holds only the id and is written as
 * {"id":"..."}, the form in which instances carry entity references.
 */
public class N6Reference<T> implements Serializable {
    private String id;

    public N6Reference() {
    }

    public N6Reference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
