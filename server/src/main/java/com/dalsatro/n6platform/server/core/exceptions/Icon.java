/*
 * An icon is a value of text, image and description, turned into a map for display; two icons are
 * equal when all three strings are equal.
 */
package com.dalsatro.n6platform.server.core.exceptions;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An image with a short text and a description, shown as a field value.
 */
public class Icon implements StructuredInfo {

    /**
     * A shared icon whose three strings are all empty.
     */
    public static final Icon EMPTY = new Icon("", "", "");

    private final String text;
    private final String image;
    private final String description;

    public Icon(String text, String image, String description) {
        this.text = text;
        this.image = image;
        this.description = description;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", text);
        map.put("image", image);
        map.put("description", description);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Icon icon = (Icon) o;
        // Objects.equals treats two null fields as equal, so icons built with nulls still compare
        // by value, and hashCode uses the same three fields.
        return Objects.equals(text, icon.text) && Objects.equals(image, icon.image) && Objects.equals(description, icon.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, image, description);
    }
}
