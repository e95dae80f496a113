package com.dalsatro.n6platform.server.core.content.form;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Base field whose JSON map is built from its options; subclasses extend the map returned here.
 */
public class FormField implements StructuredInfo {
    protected final FormFieldOptions formFieldOptions;

    @Deprecated(since = "4.0")
    public FormField(String name, String caption, FormFieldType formFieldType) {
        this(name, caption, formFieldType, null);
    }

    @Deprecated(since = "4.0")
    public FormField(String name, String caption, FormFieldType formFieldType, Object defaultValue) {
        this(name, caption, formFieldType, null, null, false, defaultValue);
    }

    /**
     * @param name          name of the field
     * @param caption       caption of the field
     * @param formFieldType could be set of types. See {@link FormFieldType}
     * @param width         width in pixels, null for default
     * @param height        height in pixels, null for default
     * @param required      required field
     */
    @Deprecated(since = "4.0")
    public FormField(String name, String caption, FormFieldType formFieldType, Integer width, Integer height, boolean required) {
        this(name, caption, formFieldType, width, height, required, null);
    }

    /**
     * @param name          name of the field
     * @param caption       caption of the field
     * @param formFieldType could be set of types. See {@link FormFieldType}
     * @param width         width in pixels, null for default
     * @param height        height in pixels, null for default
     * @param required      required field
     * @param defaultValue  if case if field is pre-poulated
     */
    @Deprecated(since = "4.0")
    public FormField(String name, String caption, FormFieldType formFieldType, Integer width, Integer height, boolean required, Object defaultValue) {
        this(new FormFieldOptions(name, caption, formFieldType, width, height, required, defaultValue));
    }

    public FormField(FormFieldOptions formFieldOptions) {
        this.formFieldOptions = formFieldOptions;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("name", formFieldOptions.getName());
        map.put("required", formFieldOptions.isRequired());
        map.put("html", getHtmlProperties());
        map.put("type", formFieldOptions.getFormFieldType().toString().toLowerCase());
        if (formFieldOptions.getDefaultValue() != null) {
            map.put("value", formFieldOptions.getDefaultValue());
        }
        return map;
    }

    /**
     * Attributes are joined into one string of key='value' pairs, each followed by a space, e.g.
     * "style='width:120px;' ". "attr" is left out when there are no attributes.
     */
    protected Map<String, Object> getHtmlProperties() {
        final Map<String, Object> html = new HashMap<>();
        html.put("caption", formFieldOptions.getCaption());
        if (formFieldOptions.getTextToDisplay() != null) {
            html.put("text", formFieldOptions.getTextToDisplay());
        }
        final Map<String, Object> attributes = getAttributes();
        if (!attributes.isEmpty()) {
            final StringBuilder attrBuilder = new StringBuilder();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                attrBuilder.append(entry.getKey()).append("='").append(entry.getValue()).append("' ");
            }
            html.put("attr", attrBuilder.toString());
        }
        return html;
    }

    /**
     * The only attribute produced is style, and only when width or height is set. Entry order
     * follows HashMap iteration and is not fixed.
     */
    protected Map<String, Object> getAttributes() {
        final HashMap<String, Object> map = new HashMap<>();
        final Map<String, Object> style = getStyle();
        if (!style.isEmpty()) {
            final StringBuilder styleBuilder = new StringBuilder();
            for (Map.Entry<String, Object> entry : style.entrySet()) {
                styleBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
            }
            map.put("style", styleBuilder.toString());
        }
        return map;
    }

    /**
     * A width of 120 and a height of 30 give "width:120px;height:30px;" once joined. Null sizes
     * are skipped.
     */
    protected Map<String, Object> getStyle() {
        final HashMap<String, Object> map = new HashMap<>();
        if (formFieldOptions.getWidth() != null) {
            map.put("width", formFieldOptions.getWidth() + "px");
        }
        if (formFieldOptions.getHeight() != null) {
            map.put("height", formFieldOptions.getHeight() + "px");
        }
        return map;
    }
}
