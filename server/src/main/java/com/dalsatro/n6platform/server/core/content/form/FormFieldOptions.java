/*
 * Holds the settings of one form field: name, caption and type fixed at construction, plus width,
 * height, required flag, default value and display text. FormField reads them through the getters
 * to build its map, and subclasses extend both this class and its generic Builder. The Builder
 * collects values, with TEXT as the default type, and build or formField hand it to the protected
 * copy constructor; the deprecated constructors set the values directly.
 */
package com.dalsatro.n6platform.server.core.content.form;

public class FormFieldOptions {
    /**
     * Final, as are caption and formFieldType; the remaining settings can change after
     * construction through setters.
     */
    protected final String name;
    protected final String caption;
    protected final FormFieldType formFieldType;
    /**
     * Null means no width style; FormField renders 200 as "width:200px;" inside the style
     * attribute.
     */
    protected Integer width;
    protected Integer height;
    protected boolean required;
    protected Object defaultValue;
    /**
     * Only set through the Builder; FormField adds it as the html "text" entry when non-null.
     */
    protected String textToDisplay;

    /**
     * @param name          name of the field
     * @param caption       caption of the field
     * @param formFieldType could be set of types. See {@link FormFieldType}
     */
    @Deprecated(since = "4.0")
    public FormFieldOptions(String name, String caption, FormFieldType formFieldType) {
        // Width, height and default value stay null, required stays false and textToDisplay stays
        // null.
        this.name = name;
        this.caption = caption;
        this.formFieldType = formFieldType;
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
    public FormFieldOptions(String name, String caption, FormFieldType formFieldType, Integer width, Integer height, boolean required, Object defaultValue) {
        // Leaves textToDisplay null, since only the Builder sets it.
        this.name = name;
        this.caption = caption;
        this.formFieldType = formFieldType;
        this.width = width;
        this.height = height;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    /**
     * Subclass builders pass themselves here through super(builder); values changed on the builder
     * after this call do not reach these options.
     */
    protected FormFieldOptions(Builder builder) {
        this.name = builder.name;
        this.caption = builder.caption;
        this.formFieldType = builder.formFieldType;
        this.width = builder.width;
        this.height = builder.height;
        this.required = builder.required;
        this.defaultValue = builder.defaultValue;
        this.textToDisplay = builder.textToDisplay;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public FormFieldType getFormFieldType() {
        return formFieldType;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * FormField emits this as "value" only when it is non-null.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    /**
     * Returns a raw Builder, so its chained calls return Builder and end with build or formField.
     */
    public static Builder newBuilder() {
        return new Builder<>();
    }

    /**
     * T is the concrete builder type; each setter casts this to T unchecked so subclass builders
     * keep their own methods across chained calls.
     */
    public static class Builder<T extends Builder> {
        protected String name;
        protected String caption;
        /**
         * TEXT is used when no type method is called.
         */
        protected FormFieldType formFieldType = FormFieldType.TEXT;
        protected Integer width;
        protected Integer height;
        protected boolean required;
        protected Object defaultValue;
        protected String textToDisplay;

        public T name(String name) {
            this.name = name;
            return (T) this;
        }

        public T caption(String caption) {
            this.caption = caption;
            return (T) this;
        }

        public T formFieldType(FormFieldType formFieldType) {
            this.formFieldType = formFieldType;
            return (T) this;
        }

        public T text() {
            this.formFieldType = FormFieldType.TEXT;
            return (T) this;
        }

        public T list() {
            this.formFieldType = FormFieldType.LIST;
            return (T) this;
        }

        public T combo() {
            this.formFieldType = FormFieldType.COMBO;
            return (T) this;
        }

        /**
         * Selects INT, not FLOAT, MONEY or PERCENT.
         */
        public T number() {
            this.formFieldType = FormFieldType.INT;
            return (T) this;
        }

        public T width(Integer width) {
            this.width = width;
            return (T) this;
        }

        public T height(Integer height) {
            this.height = height;
            return (T) this;
        }

        public T required(boolean required) {
            this.required = required;
            return (T) this;
        }

        public T required() {
            this.required = true;
            return (T) this;
        }

        public T defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return (T) this;
        }

        public T textToDisplay(String textToDisplay) {
            this.textToDisplay = textToDisplay;
            return (T) this;
        }

        public FormFieldOptions build() {
            return new FormFieldOptions(this);
        }

        /**
         * Subclass builders override this to return their own field class, for example
         * LinkedSelectFormField.
         */
        public FormField formField() {
            return new FormField(build());
        }
    }
}
