/*
 * Holds the limits of a file upload field, a maximum file count and a maximum file size in bytes,
 * on top of the common field options. Both public constructors go through the Builder and the
 * protected constructor, which fixes the type to FILE and keeps the defaults of one file and
 * MB_100 for any limit left null.
 */
package com.dalsatro.n6platform.server.core.content.form;

public class FileUploadOptions extends FormFieldOptions {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which fits in an int.
     */
    static final int MB_100 = 100 * 1024 * 1024;
    private int maxFiles = 1;
    private int maxFileSize = MB_100;

    /**
     * @param name    - name of the field
     * @param caption - caption for the field
     */
    public FileUploadOptions(String name, String caption) {
        // Passing null for both limits keeps the field defaults.
        this(name, caption, null, null, false);
    }

    /**
     * @param name        - name of the field
     * @param caption     - caption for the field
     * @param maxFiles    - maximum number of files
     * @param maxFileSize - maximal file size in bytes
     * @param required    - if field value required
     */
    public FileUploadOptions(String name, String caption, Integer maxFiles, Integer maxFileSize, boolean required) {
        this(new FileUploadOptions.Builder()
            .name(name)
            .caption(caption)
            .formFieldType(FormFieldType.FILE)
            .required(required)
            .maxFiles(maxFiles)
            .maxFileSize(maxFileSize));
    }

    protected FileUploadOptions(FileUploadOptions.Builder builder) {
        // The type is forced to FILE on the builder before the superclass copies it, so any type
        // set earlier on the builder is replaced.
        super(builder.formFieldType(FormFieldType.FILE));
        // The field initializers have already run once super returns, so a null limit leaves 1 or
        // MB_100 in place.
        if (builder.maxFiles != null) {
            this.maxFiles = builder.maxFiles;
        }
        if (builder.maxFileSize != null) {
            this.maxFileSize = builder.maxFileSize;
        }

    }

    public int getMaxFiles() {
        return maxFiles;
    }

    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public static class Builder extends FormFieldOptions.Builder<FileUploadOptions.Builder> {
        private Integer maxFiles;
        private Integer maxFileSize;

        public FileUploadOptions.Builder maxFiles(Integer maxFiles) {
            this.maxFiles = maxFiles;
            return this;
        }

        public FileUploadOptions.Builder maxFileSize(Integer maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public FileUploadOptions build() {
            return new FileUploadOptions(this);
        }

        public FileUploadFormField formField() {
            return new FileUploadFormField(build());
        }
    }
}
