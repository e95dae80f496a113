/*
 * Supplies one generated value per call for a given field, with one method per kind of value.
 * DataGeneratorImpl chooses the method from the field's type category and casts the field to the
 * constraint type that method takes. Implementations decide ranges, lengths, dates and collection
 * sizes.
 */
package com.dalsatro.n6platform.datadictionary.instance.generator;

import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

public interface DataGeneratorContext {

    boolean nextBoolean(Field field);

    String nextString(LengthConstraintField field);

    long nextLong(LongConstraintField field);

    N6Decimal128 nextBigDecimal(DecimalConstraintField field);

    long nextDate(Field field);

    long nextDateTime(Field field);

    String nextEnum(Field field);

    String nextId(StringField id);

    int nextCollectionSize(Field field);

}
