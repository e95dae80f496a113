package com.dalsatro.n6platform.server.core.content.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Options for a select field with a flat list of items. refreshFormOnChange can only be set
 * through the builder.
 */
public class SelectFormFieldOptions extends BaseSelectFormFieldOptions {
    private List<String> items;
    private boolean refreshFormOnChange = false;

    /**
     * @param name         name of the field
     * @param caption      caption of the field
     * @param formFieldType   could be set of types. See {@link FormFieldType}
     * @param items        allowed items
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public SelectFormFieldOptions(String name, String caption, FormFieldType formFieldType, List<String> items) {
        // This constructor leaves required false, the sizes null and refreshFormOnChange false.
        super(name, caption, formFieldType);
        this.items = items;
    }

    /**
     * @param name        name of the field
     * @param caption     caption of the field
     * @param formFieldType  could be set of types. See {@link FormFieldType}
     * @param items       allowed items
     * @param width       - width in pixels, null for default
     * @param height      - height in pixels, null for default
     * @param required    required field
     * @param defaultValue initial value
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public SelectFormFieldOptions(String name, String caption, FormFieldType formFieldType, List<String> items, Integer width, Integer height, boolean required, String defaultValue) {
        super(name, caption, formFieldType, width, height, required, defaultValue);
        this.items = items;
    }

    private SelectFormFieldOptions(Builder builder) {
        super(builder);
        this.items = builder.items;
        this.refreshFormOnChange = builder.refreshFormOnChange;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public boolean isRefreshFormOnChange() {
        return refreshFormOnChange;
    }

    public static class Builder extends BaseSelectFormFieldOptions.Builder<Builder> {
        /**
         * Items default to an empty list rather than null.
         */
        private List<String> items = Collections.emptyList();
        private boolean refreshFormOnChange;

        public Builder items(Collection<String> items) {
            // A List is kept by reference, so later changes to it show up in the field; other
            // collections are copied. A null collection throws NullPointerException.
            this.items = items instanceof List ? (List<String>) items : new ArrayList<>(items);
            return this;
        }

        public Builder items(String... items) {
            // Copies into a mutable ArrayList, so the stored list does not depend on the varargs
            // array.
            this.items = new ArrayList<>(Arrays.asList(items));
            return this;
        }

        public Builder refreshFormOnChange() {
            this.refreshFormOnChange = true;
            return this;
        }

        @Override
        public SelectFormFieldOptions build() {
            return new SelectFormFieldOptions(this);
        }

        @Override
        public SelectFormField formField() {
            return new SelectFormField(build());
        }
    }
}
