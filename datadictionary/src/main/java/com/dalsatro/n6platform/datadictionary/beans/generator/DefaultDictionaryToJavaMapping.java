/*
 * Supplies the default Java classes for dictionary primitives: boxed Boolean and Long, String,
 * BigDecimal, LocalDate and ZonedDateTime.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;

/**
 * Defaults dictionary to java mapping
 */
public class DefaultDictionaryToJavaMapping  implements DictionaryPrimitiveMapping  {

    @Override
    public Class<?> getBoolean() {
        return Boolean.class;
    }

    @Override
    public Class<?> getString() {
        return String.class;
    }

    @Override
    public Class<?> getDecimal() {
        return BigDecimal.class;
    }

    @Override
    public Class<?> getLong() {
        return Long.class;
    }

    /**
     * BeanGenerator writes the date, date-time and decimal classes as imports into every generated
     * bean.
     */
    @Override
    public Class<?> getDate() {
        return LocalDate.class;
    }

    @Override
    public Class<?> getDateTime() {
        return ZonedDateTime.class;
    }
}
