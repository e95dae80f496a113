/*
 * Field types a form can declare; FormField writes the name lowercased, such as "xdatetime".
 */
package com.dalsatro.n6platform.server.core.content.form;

public enum FormFieldType {
    TEXT,
    TEXTAREA,
    EMAIL,
    INT,
    FLOAT,
    MONEY,
    PERCENT,
    HEX,
    COLOR,
    LIST,
    COMBO,
    ENUM,
    FILE,
    RADIO,
    CHECKBOX,
    TOGGLE,
    PASSWORD,
    XDATETIME,
}
