/*
 * Renders a linked select field by adding keyField, items and selectFirst to the map from
 * BaseSelectFormField. These go at the top level, beside "options" rather than inside it, and
 * selectFirst is written even when false.
 */
package com.dalsatro.n6platform.server.core.content.form;

import java.util.Map;

public class LinkedSelectFormField extends BaseSelectFormField {
    private final LinkedSelectFormFieldOptions linkedSelectFormFieldOptions;

    public LinkedSelectFormField(LinkedSelectFormFieldOptions linkedSelectFormFieldOptions) {
        super(linkedSelectFormFieldOptions);
        this.linkedSelectFormFieldOptions = linkedSelectFormFieldOptions;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = super.jsonObjectAsMap();
        map.put("keyField", linkedSelectFormFieldOptions.getKeyField());
        map.put("items", linkedSelectFormFieldOptions.getItems());
        map.put("selectFirst", linkedSelectFormFieldOptions.isSelectFirst());
        return map;
    }
}
