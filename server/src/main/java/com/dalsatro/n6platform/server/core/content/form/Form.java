/*
 * Collects form fields and renders them, together with layout flags, into a map for
 * StructuredInfo. The shorter constructors chain to the full one, defaulting to height 0, retrieve
 * button on and post on.
 */
package com.dalsatro.n6platform.server.core.content.form;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Form implements StructuredInfo {
    private final boolean post;
    private final List<FormField> fields;
    private final int height;
    private final boolean retrieveButton;

    public Form(FormField... fields) {
        // Arrays.asList gives a fixed-size list backed by the argument array.
        this(Arrays.asList(fields));
    }

    public Form(List<FormField> fields) {
        this(fields, 0, true);
    }

    public Form(List<FormField> fields, int height, boolean retrieveButton) {
        this(fields, height, retrieveButton, true);
    }

    public Form(List<FormField> fields, int height, boolean retrieveButton, boolean post) {
        this.fields = fields;
        this.height = height;
        this.retrieveButton = retrieveButton;
        this.post = post;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("fields", fields);
        // A height of zero or below is left out of the map.
        if (height > 0) {
            map.put("height", height);
        }
        if (retrieveButton) {
            map.put("retrieveButton", true);
        }
        // Unlike the other flags, post is always written, as true or false.
        map.put("post", post);
        return map;
    }
}
