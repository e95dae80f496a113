package com.dalsatro.n6platform.server.core.content.form;

import java.util.List;
import java.util.Map;

public class SelectFormField extends BaseSelectFormField {
    private final SelectFormFieldOptions selectFormFieldOptions;

    /**
     * @param name         name of the field
     * @param caption      caption of the field
     * @param formFieldType   could be set of types. See {@link FormFieldType}
     * @param items        allowed items
     * @param required     required field
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public SelectFormField(String name, String caption, FormFieldType formFieldType, List<String> items, boolean required) {
        // Width, height and default value are all null here.
        this(name, caption, formFieldType, items, null, null, required);
    }

    /**
     * @param name        name of the field
     * @param caption     caption of the field
     * @param formFieldType  could be set of types. See {@link FormFieldType}
     * @param items       allowed items
     * @param width       - width in pixels, null for default
     * @param height      - height in pixels, null for default
     * @param required    required field
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public SelectFormField(String name, String caption, FormFieldType formFieldType, List<String> items, Integer width, Integer height, boolean required) {
        this(name, caption, formFieldType, items, width, height, required, null);
    }

    /**
     * @param name         name of the field
     * @param caption      caption of the field
     * @param formFieldType   could be set of types. See {@link FormFieldType}
     * @param items        allowed items
     * @param width        width in pixels, null for default
     * @param height       height in pixels, null for default
     * @param required     required field
     * @param defaultValue initial value
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public SelectFormField(String name, String caption, FormFieldType formFieldType, List<String> items, Integer width, Integer height, boolean required, String defaultValue) {
        this(new SelectFormFieldOptions(name, caption, formFieldType, items, width, height, required, defaultValue));
    }

    public SelectFormField(SelectFormFieldOptions selectFormFieldOptions) {
        super(selectFormFieldOptions);
        this.selectFormFieldOptions = selectFormFieldOptions;
    }

    /**
     * Relies on the "options" map put by BaseSelectFormField; without it the lookup returns null.
     * items is always sent, but refreshFormOnChange only when true.
     */
    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = super.jsonObjectAsMap();
        Map<String, Object> options = (Map<String, Object>) map.get("options");
        options.put("items", selectFormFieldOptions.getItems());
        if (selectFormFieldOptions.isRefreshFormOnChange()) {
            options.put("refreshFormOnChange", selectFormFieldOptions.isRefreshFormOnChange());
        }
        return map;
    }
}
