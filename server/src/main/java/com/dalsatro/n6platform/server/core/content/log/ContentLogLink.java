/*
 * Holds the parameters of a link into a content log (path, from/to range, filter, page, text and
 * its format, last) and renders them as a map for structured output, along with a hidden flag that
 * can change after construction.
 */
package com.dalsatro.n6platform.server.core.content.log;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContentLogLink implements StructuredInfo {
    private final String path;
    private final Long from;
    private final Long to;
    private final String filter;
    private final Integer page;
    private final Object text;
    private final String textFormat;
    private final Long last;
    /**
     * Kept in an AtomicBoolean because it is the only mutable field: setHidden can change it after
     * the link is built, and a later read from another thread sees the latest value.
     */
    private final AtomicBoolean hidden = new AtomicBoolean();

    public ContentLogLink(String path, Long from, Long to, String filter, Integer page, Object text, String textFormat, Long last) {
        this.path = path;
        this.from = from;
        this.to = to;
        this.filter = filter;
        this.page = page;
        this.text = text;
        this.textFormat = textFormat;
        this.last = last;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // Null fields are still written as keys with null values, since HashMap accepts them;
        // every call builds a fresh map.
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("from", from);
        map.put("to", to);
        map.put("filter", filter);
        map.put("page", page);
        map.put("text", text);
        map.put("textFormat", textFormat);
        map.put("last", last);
        map.put("hidden", hidden.get());
        return map;
    }

    public void setHidden(boolean hidden) {
        this.hidden.set(hidden);
    }
}
