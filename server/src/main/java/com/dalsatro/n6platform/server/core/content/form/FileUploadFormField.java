package com.dalsatro.n6platform.server.core.content.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a FILE field whose upload limits come from its options.
 */
public class FileUploadFormField extends FormField {
    private final FileUploadOptions fileUploadOptions;

    public FileUploadFormField(FileUploadOptions fileUploadOptions) {
        super(fileUploadOptions);
        this.fileUploadOptions = fileUploadOptions;
    }

    /**
     * @param name     - name of the field
     * @param caption  - caption for the field
     * @param required - if field value required
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public FileUploadFormField(String name, String caption, boolean required) {
        // 1024 * 1024 * 100 = 104857600 bytes, the same 100 MiB as FileUploadOptions.MB_100.
        this(name, caption, 1, FileUploadOptions.MB_100, required);
    }

    /**
     * @param name        - name of the field
     * @param caption     - caption for the field
     * @param maxFiles    - maximum number of files
     * @param maxFileSize - maximal file size in bytes
     * @param required    - if field value required
     */
    @Deprecated(since = "3.0", forRemoval = true)
    public FileUploadFormField(String name, String caption, Integer maxFiles, Integer maxFileSize, boolean required) {
        this(new FileUploadOptions(name, caption, maxFiles, maxFileSize, required));
    }

    /**
     * Limits go under "options": "max" is the file count and "maxFileSize" is in bytes. The
     * placeholder text and silent=false are the same for every upload field.
     */
    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = super.jsonObjectAsMap();
        Map<String, Object> options = new HashMap<>();
        map.put("options", options);
        options.put("placeholder", "Drag and drop or click and select file");
        //for display purposes
        options.put("maxWidth", 150);
        options.put("max", fileUploadOptions.getMaxFiles());
        options.put("silent", false);
        options.put("maxFileSize", fileUploadOptions.getMaxFileSize());
        return map;
    }
}
