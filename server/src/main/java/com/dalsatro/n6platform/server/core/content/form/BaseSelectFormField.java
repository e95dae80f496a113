/*
 * Renders a select-style field by taking the base map from FormField and adding a nested "options"
 * map with the lowercased match mode, plus openOnFocus and placeholder only when set.
 */
package com.dalsatro.n6platform.server.core.content.form;

import java.util.HashMap;
import java.util.Map;

public class BaseSelectFormField extends FormField {
    private final BaseSelectFormFieldOptions selectFormFieldOptions;

    public BaseSelectFormField(BaseSelectFormFieldOptions selectFormFieldOptions) {
        super(selectFormFieldOptions);
        this.selectFormFieldOptions = selectFormFieldOptions;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = super.jsonObjectAsMap();
        Map<String, Object> options = new HashMap<>();
        options.put("match", selectFormFieldOptions.getSelectMatchOptions().toString().toLowerCase());

        // The nested map is attached before it is filled, and the later puts still show up because
        // both refer to the same map instance; subclasses fetch it back by the "options" key.
        map.put("options", options);
        if (selectFormFieldOptions.isOpenOnFocus()) {
            options.put("openOnFocus", true);
        }
        if (selectFormFieldOptions.getPlaceHolder() != null) {
            options.put("placeholder", selectFormFieldOptions.getPlaceHolder());
        }
        return map;
    }
}
