/*
 * Carries optional replacements for category, menu text, content type and menu path; a null field
 * means no override for it.
 */
package com.dalsatro.n6platform.server.core.content;

/**
 *  Allows to override some metadata attributes, namely:
 *  <ul>
 *      <li>category</li>
 *      <li>menuText</li>
 *      <li>contentType</li>
 *      <li>menuPath</li>
 *  </ul>
 */
public class ContentMetaDataOverride {

    private final String category;

    private final String menuText;

    private final String contentType;

    private final String menuPath;

    /**
     * Leaves menuPath null, meaning no menu path override.
     */
    public ContentMetaDataOverride(String category, String menuText, String contentType) {
        this(category, menuText, contentType, null);
    }

    public ContentMetaDataOverride(String category, String menuText, String contentType, String menuPath) {
        this.category = category;
        this.menuText = menuText;
        this.contentType = contentType;
        this.menuPath = menuPath;
    }

    public String getCategory() {
        return category;
    }

    public String getMenuText() {
        return menuText;
    }

    public String getContentType() {
        return contentType;
    }

    public static <T> String getContentType(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride) {
        return (contentMetaDataOverride == null || contentMetaDataOverride.getContentType() == null ? contentClass.getAnnotation(Content.class).contentType() : contentMetaDataOverride.getContentType());
    }

    public String getMenuPath() {
        return menuPath;
    }
}
