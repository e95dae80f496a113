/*
 * Match modes for select fields, written lowercased as options "match".
 */
package com.dalsatro.n6platform.server.core.content.form;

public enum SelectMatchOptions {
    CONTAINS,
    IS,
    BEGINS,
    ENDS,
}
