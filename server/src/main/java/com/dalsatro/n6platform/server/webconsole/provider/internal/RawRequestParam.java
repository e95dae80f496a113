/*
 * Gives an operation the request's raw parameter map, read either as strings or converted to a
 * requested type. Single values come from the first array element, and lists come from the key
 * with "[]" appended. Files come from a JSON list whose entries carry base64 content.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.server.core.types.FormFiles;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.json.JSON;
import com.dalsatro.n6platform.util.json.JSONParserException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RawRequestParam {

    private final Map<String, String[]> parameterMap;

    public RawRequestParam(Map<String, String[]> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public String getParameter(String param) {
        String[] strings = parameterMap.get(param);
        // A missing key or an empty array both give null.
        return strings == null || strings.length == 0 ? null : strings[0];
    }

    @SuppressWarnings("unchecked")
    public <U> U getParameter(String name, Class<U> type) {
        if (type == null) {
            return null;
        }else if (FormFiles.class.isAssignableFrom(type)) {
            final String listAsString = getParameter(name);
            // A missing or empty value gives null rather than an empty FormFiles.
            return listAsString == null || listAsString.isEmpty() ? null : (U) toFormFile(listAsString);
        }else if (List.class.isAssignableFrom(type)) {
            // Example: name "ids" reads key "ids[]"; the returned list is backed by the request's
            // array.
            String[] strings = parameterMap.get(name + "[]");
            return (U) (strings == null ? null : Arrays.asList(strings));
        } else {
            String string = getParameter(name);
            if (Boolean.class.isAssignableFrom(type) || Boolean.TYPE.isAssignableFrom(type)) {
				// Boolean.valueOf(null) is false, so a missing boolean reads as false; only
				// "true", ignoring case, gives true.
				return (U) Boolean.valueOf(string);
			} else {
	            // Past the boolean case, a missing value is null. Strings are returned as sent,
	            // even when empty, while an empty value for any other type is null.
	            if (string == null) {
	                return null;
	            } else if (String.class.isAssignableFrom(type)) {
	                return (U) string;
	            } else if (string.isEmpty()) {
	                return null;
	            } else {
	                try {
	                    if (Integer.class.isAssignableFrom(type) || Integer.TYPE.isAssignableFrom(type)) {
	                        return (U) Integer.valueOf(string);
	                    } else if (Long.class.isAssignableFrom(type) || Long.TYPE.isAssignableFrom(type)) {
	                        return (U) Long.valueOf(string);
	                    } else if (Date.class.isAssignableFrom(type)) {
	                        // The value is taken as epoch milliseconds; for example, "1000" is one
	                        // second after the epoch.
	                        return (U) new Date(Long.parseLong(string));
	                    }
	                } catch (NumberFormatException e) {
	                    throw new InvalidUserInput("Invalid number format", "value", string);
	                }
	                // Reached for types with no branch above, for example Double.
	                throw new ServerApiException("Request type not supported", "type", type.getName());
	            }
			}
        }
    }
    
    /**
     * Each JSON entry supplies name, modified, content, size and type. A modified value that does
     * not parse yields a null date, size must arrive as a Long for the cast, and malformed JSON
     * becomes InvalidUserInput.
     */
    protected static FormFiles toFormFile(String listAsString) {
        try {
            final List<Map<String, Object>> dataMap = JSON.parseList(listAsString);
            final List<FormFiles.File> files = new ArrayList<>();
            for (final Map<String, Object> fileInfo : dataMap) {
                final byte[] bytes = (byte[]) Guards.unchecked((CheckedComputable) () -> Base64.getDecoder().decode((String) fileInfo.get("content")));
                final Date date = Guards.swallow(() -> Date.from(OffsetDateTime.parse((String) fileInfo.get("modified")).toInstant()), null);
                files.add(new FormFiles.File((String) fileInfo.get("name"), date, bytes, (Long) fileInfo.get("size"), (String) fileInfo.get("type")));
            }
            return new FormFiles(files);
        } catch (JSONParserException e) {
            throw new InvalidUserInput("Invalid files format", "value", listAsString);
        }
    }
}
