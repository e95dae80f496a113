/*
 * Lets each instance choose whether JSON serializes it as an array or as an object.
 */
package com.dalsatro.n6platform.util.json;

import java.util.List;
import java.util.Map;

public interface JsonListOrMapConvertible {

    boolean serializeAsList();

    List<Object> jsonObjectAsList();

    Map<String, Object> jsonObjectAsMap();
}
