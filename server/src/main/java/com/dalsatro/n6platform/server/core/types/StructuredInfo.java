package com.dalsatro.n6platform.server.core.types;

import com.dalsatro.n6platform.util.json.JsonMapConvertible;

import java.util.Map;

/**
 * An interface representing structured textual data, e.g. in JSON form.
 *
 */

public interface StructuredInfo extends JsonMapConvertible {
    
    /**
     * Keys and values of the JSON object, which may be null. The merge helper treats null as
     * empty.
     */
    Map<String, Object> jsonObjectAsMap();
    
}
