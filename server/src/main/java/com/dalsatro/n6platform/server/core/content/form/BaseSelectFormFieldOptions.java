/*
 * Holds the settings shared by select-style fields on top of FormFieldOptions: whether the list
 * opens on focus, a placeholder text and a match mode. Values arrive either through the deprecated
 * constructors, which keep the field defaults, or through the generic Builder, whose copy
 * constructor takes all three from it. BaseSelectFormField reads them through the getters when
 * rendering.
 */
package com.dalsatro.n6platform.server.core.content.form;

import com.dalsatro.n6platform.util.basic.AssertionUtils;

public abstract class BaseSelectFormFieldOptions extends FormFieldOptions {
    protected boolean openOnFocus = false;
    protected String placeHolder;
    /**
     * Defaults to CONTAINS, which BaseSelectFormField writes as "contains".
     */
    protected SelectMatchOptions selectMatchOptions = SelectMatchOptions.CONTAINS;

    /**
     * @param name          name of the field
     * @param caption       caption of the field
     * @param formFieldType combo, list or enum
     * @param width         width in pixels, null for default
     * @param height        height in pixels, null for default
     * @param required      required field
     * @param defaultValue  initial value
     */
    @Deprecated(since = "4.0")
    public BaseSelectFormFieldOptions(String name, String caption, FormFieldType formFieldType, Integer width, Integer height, boolean required, Object defaultValue) {
        super(name, caption, formFieldType, width, height, required, defaultValue);
    }

    @Deprecated(since = "4.0")
    public BaseSelectFormFieldOptions(String name, String caption, FormFieldType formFieldType) {
        super(name, caption, formFieldType);
    }

    protected BaseSelectFormFieldOptions(BaseSelectFormFieldOptions.Builder builder) {
        super(builder);
        this.placeHolder = builder.placeHolder;
        this.selectMatchOptions = builder.selectMatchOptions;
        this.openOnFocus = builder.openOnFocus;
    }

    public boolean isOpenOnFocus() {
        return openOnFocus;
    }

    /**
     * The type check accepts only COMBO or ENUM fields, and it runs after the flag has been
     * stored.
     */
    public void setOpenOnFocus(boolean openOnFocus) {
        this.openOnFocus = openOnFocus;
        AssertionUtils.assertTrue(this.formFieldType == FormFieldType.COMBO || this.formFieldType == FormFieldType.ENUM,
            "Not valid Focus able type");
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectMatchOptions getSelectMatchOptions() {
        return selectMatchOptions;
    }

    public void setSelectMatchOptions(SelectMatchOptions selectMatchOptions) {
        this.selectMatchOptions = selectMatchOptions;
    }

    /**
     * T is the concrete builder type, so the unchecked cast in each setter returns the subclass
     * builder and chained calls keep its own methods, for example
     * LinkedSelectFormFieldOptions.Builder.keyField after placeHolder.
     */
    public static class Builder<T extends FormFieldOptions.Builder> extends FormFieldOptions.Builder<T> {
        protected String placeHolder;
        protected SelectMatchOptions selectMatchOptions = SelectMatchOptions.CONTAINS;
        protected boolean openOnFocus = false;

        public T placeHolder(String placeHolder) {
            this.placeHolder = placeHolder;
            return (T) this;
        }

        public T selectMatchOptions(SelectMatchOptions selectMatchOptions) {
            this.selectMatchOptions = selectMatchOptions;
            return (T) this;
        }

        public T formFieldType(FormFieldType formFieldType) {
            this.formFieldType = formFieldType;
            return (T) this;
        }

        /**
         * Sets the flag without the COMBO or ENUM check that setOpenOnFocus applies.
         */
        public T openOnFocus() {
            this.openOnFocus = true;
            return (T) this;
        }
    }
}
