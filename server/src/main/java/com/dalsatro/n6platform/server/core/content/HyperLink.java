/*
 * Immutable link value rendered as structured info: six fields are fixed at construction and
 * exported as a map by jsonObjectAsMap. equals and hashCode cover all six fields null-safely, so
 * equal links hash alike. Instances come from the constructor, nullLink or the Builder, whose two
 * constructors differ in how text, sort and title default.
 */
package com.dalsatro.n6platform.server.core.content;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Hyper link bean, to be rendered as clickable link - two types of links are allowed: external and internal (from within the portal)
 * For the clickable image use image parameter together with optional sort text
 */
public class HyperLink implements StructuredInfo {
    private final String url;
    private final String image;
    private final String text;
    private final String sort;
    private final String title;
    private final boolean internal;

    public HyperLink(String url, String image, String text, String title, String sort, boolean internal) {
        this.url = url;
        this.image = image;
        this.text = text;
        this.title = title;
        this.sort = sort;
        this.internal = internal;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // A new map on each call, with all six keys present even when a value is null.
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("image", image);
        map.put("text", text);
        map.put("title", title);
        map.put("sort", sort);
        map.put("internal", internal);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperLink hyperLink = (HyperLink) o;

        if (internal != hyperLink.internal) return false;
        if (url != null ? !url.equals(hyperLink.url) : hyperLink.url != null) return false;
        if (image != null ? !image.equals(hyperLink.image) : hyperLink.image != null) return false;
        if (text != null ? !text.equals(hyperLink.text) : hyperLink.text != null) return false;
        if (sort != null ? !sort.equals(hyperLink.sort) : hyperLink.sort != null) return false;
        return title != null ? title.equals(hyperLink.title) : hyperLink.title == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, with multiplier 31 and null counting
        // as 0.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (sort != null ? sort.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (internal ? 1 : 0);
        return result;
    }

    /**
     * Builds a link with no url and no image, using name as text, title and sort key.
     */
    public static HyperLink nullLink(String name) {
        return new HyperLink(null, null, name, name, name, false);
    }

    /**
     * Collects fields and creates a HyperLink on build; unset fields stay null and internal stays
     * false. build may be called again and uses the current field values.
     */
    public static class Builder {
        private String url;
        private String image;
        private String text;
        private String sort;
        private String title;
        private boolean internal;

        /**
         * Shows the url itself as text; sort and title stay null.
         */
        public Builder(String url) {
            this.url = url;
            text = url;
        }

        /**
         * Uses label for text, sort and title; later setters override each one separately.
         */
        public Builder(String url, String label) {
            this.url = url;
            text = label;
            sort = label;
            title = label;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder sort(String sort) {
            this.sort = sort;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Builder internal(boolean internal) {
            this.internal = internal;
            return this;
        }

        public HyperLink build() {
            return new HyperLink(url, image, text, title, sort, internal);
        }
    }

}
