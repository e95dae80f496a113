/*
 * Lets a type be serialized as a JSON array, built from the list it returns.
 */
package com.dalsatro.n6platform.util.json;

import java.util.List;

public interface JsonListConvertible {

    List<Object> jsonObjectAsList();

    default String toJson() {
        return JSON.serializeObject(this);
    }
}
