/*
 * Turns a JSON object read from a streaming Jackson parser into nested maps and lists that keep
 * field order. parseToMap steps onto the value, then readJSONObject and readJSONArray call each
 * other for nested objects and arrays. Numbers become Long, booleans Boolean, and every other
 * scalar its text.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

	private JsonUtils() {
	}
	
    /**
     * Advances one token first, so the parser must sit on the field name before the value. At end
     * of input the result is an immutable empty map, and a value that is not an object yields an
     * empty mutable map.
     */
    public static Map<String, Object> parseToMap(JsonParser jParser) throws IOException {
        Map<String,Object> mapResult;
        JsonToken jt = jParser.nextToken();
       
        if (jt == null) {
            mapResult = Collections.emptyMap();
        }
        else {
            mapResult = readJSONObject(jParser);
        }
        return mapResult;
    }

    private static Map<String, Object> readJSONObject(JsonParser jParser) throws IOException {
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        if (jParser.currentToken() == JsonToken.START_OBJECT) {
            // FIELD_NAME tokens also land in the last branch and briefly map the name to itself;
            // the value that follows replaces that entry under the same key.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    String fieldName = jParser.getCurrentName();
                    Map<String, Object> subJsonObj = readJSONObject(jParser);
                    jsonObject.put(fieldName, subJsonObj);
                } else if (jParser.getCurrentToken() == JsonToken.START_ARRAY) {
                    List<Object> subJsonArray = readJSONArray(jParser);
                    // The name is read after the array is consumed; once END_ARRAY is read the
                    // context is back in this object, whose current name is still the array's
                    // field.
                    String fieldName = jParser.getCurrentName();
                    jsonObject.put(fieldName, subJsonArray);
                }
                else {
                    if (jParser.getCurrentToken().isNumeric()) {
                        jsonObject.put(jParser.getCurrentName(), jParser.getValueAsLong());
                    }
                    else if (jParser.getCurrentToken().isBoolean()) {
                        jsonObject.put(jParser.getCurrentName(), jParser.getValueAsBoolean());
                    }
                    else {
                        // A JSON null ends up as the string "null" here.
                        jsonObject.put(jParser.getCurrentName(), jParser.getText());
                    }
                }
            }
        }
        return jsonObject;
    }

    private static List<Object> readJSONArray(JsonParser jParser) throws IOException {
        List<Object> array = new ArrayList<>();
        if (jParser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
                if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    Map<String, Object> jsonObject = readJSONObject(jParser);
                   array.add(jsonObject);
                    } 
                else if (jParser.getCurrentToken() == JsonToken.START_ARRAY) {
                    List<Object> subjsonArray = readJSONArray(jParser);
                    array.add(subjsonArray);
                    }
                else {
                    if (jParser.getCurrentToken().isNumeric()) {
                        array.add(jParser.getValueAsLong());
                    }
                    else if (jParser.getCurrentToken().isBoolean()) {
                        array.add(jParser.getValueAsBoolean());
                    }
                    else {
                        array.add(jParser.getText());
                    }
                }
            }
        }
        return array;
    }
}
