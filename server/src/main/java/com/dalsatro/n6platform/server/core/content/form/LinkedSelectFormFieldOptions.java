/*
 * Options for a select field whose items are a map from string keys to lists of strings, together
 * with a keyField name and a selectFirst flag. The builder path copies all three plus the base
 * select settings; the deprecated constructor sets items and keyField only, leaving selectFirst
 * false.
 */
package com.dalsatro.n6platform.server.core.content.form;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LinkedSelectFormFieldOptions extends BaseSelectFormFieldOptions {
    /**
     * items and keyField are fixed after construction; only selectFirst has a setter.
     */
    private final Map<String, List<String>> items;
    private final String keyField;
    private boolean selectFirst;

    /**
     * @param name           name of the field
     * @param caption        caption of the field
     * @param formFieldType  could be set of types. See {@link FormFieldType}
     * @param items          allowed items
     * @param keyField       name link to
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public LinkedSelectFormFieldOptions(String name, String caption, FormFieldType formFieldType, Map<String, List<String>> items, String keyField) {
        super(name, caption, formFieldType);
        this.items = items;
        this.keyField = keyField;
    }

    /**
     * Public, unlike the protected base copy constructor, so callers can pass a builder directly
     * as well as through build.
     */
    public LinkedSelectFormFieldOptions(LinkedSelectFormFieldOptions.Builder builder) {
        super(builder);
        this.items = builder.items;
        this.keyField = builder.keyField;
        this.selectFirst = builder.selectFirst;
    }

    public Map<String, List<String>> getItems() {
        return items;
    }

    public String getKeyField() {
        return keyField;
    }

    public boolean isSelectFirst() {
        return selectFirst;
    }

    public void setSelectFirst(boolean selectFirst) {
        this.selectFirst = selectFirst;
    }

    public static class Builder extends BaseSelectFormFieldOptions.Builder<LinkedSelectFormFieldOptions.Builder> {
        /**
         * An empty map by default, so a builder without items() never yields null items; an
         * explicit items(null) still stores null.
         */
        private Map<String, List<String>> items = Collections.emptyMap();
        private String keyField;
        private boolean selectFirst;

        public LinkedSelectFormFieldOptions.Builder items(Map<String, List<String>> items) {
            this.items = items;
            return this;
        }

        public LinkedSelectFormFieldOptions.Builder keyField(String keyField) {
            this.keyField = keyField;
            return this;
        }

        /**
         * The builder offers no way to clear the flag; setSelectFirst on the built options can.
         */
        public LinkedSelectFormFieldOptions.Builder selectFirst() {
            this.selectFirst = true;
            return this;
        }

        public LinkedSelectFormFieldOptions build() {
            return new LinkedSelectFormFieldOptions(this);
        }

        public LinkedSelectFormField formField() {
            return new LinkedSelectFormField(build());
        }
    }
}
