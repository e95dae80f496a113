/*
 * Turns an Instance's field values into a tree of iterators that is walked lazily.
 * CompoundIteratorImpl reads FieldValue entries, skips those lacking a field or a value, and on
 * each next() builds one child: a ListCompoundIterator for array fields, a nested
 * CompoundIteratorImpl for structured values, or a typed leaf. Leaves extend LeafIteratorImpl,
 * which returns text set eagerly or computes it through a supplier, while each typed getValue
 * converts the raw object itself. The caller's EpochTimestampFormatter is handed down to every
 * nested iterator for date leaves.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator.intenal;

import com.dalsatro.n6platform.datadictionary.instance.iterator.BooleanLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.CharsLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.CompoundIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;
import com.dalsatro.n6platform.datadictionary.instance.iterator.LeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.LongLeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.N6Decimal128LeafIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.StructureIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.StructureType;
import com.dalsatro.n6platform.datadictionary.instance.model.FieldValue;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Keeps one entry of lookahead: between calls, currentField and currentValue hold the next child
 * to return, and a null currentValue marks the end.
 */
public class CompoundIteratorImpl implements CompoundIterator {
    /**
     * May be null for a root instance; fieldName then names the current child instead.
     */
    private final Field field;
    private final Iterator<FieldValue> iterator;
    private final EpochTimestampFormatter dateTimeFormatter;
    private Field currentField;
    private Object currentValue;

    /**
     * Prefetches the first usable entry so that hasNext is correct before the first next call.
     */
    public CompoundIteratorImpl(Field field, Instance instance, EpochTimestampFormatter dateTimeFormatter) {
        this.field = field;
        this.dateTimeFormatter = dateTimeFormatter;
        this.iterator = instance.getFieldValueIterator();
        setupNext();
    }

    @Override
    public StructureIterator next() {
        // The child is built from the prefetched entry before setupNext overwrites it; a Throwable
        // from either step is rethrown with the field name, so nested failures show where they
        // happened.
        try {
            final var child = getStructureIterator(currentField, currentValue);
            setupNext();
            return child;
        } catch (Throwable t) {
            throw new RuntimeException("Failed to process field '" + fieldName() + "', error:" + t.getMessage(), t);
        }
    }

    /**
     * Array values may be a List used as is, a long[] boxed into a new list, or an Object[] viewed
     * through Arrays.asList; any other shape fails the Object[] cast. For example, long[]{3, 5}
     * becomes Long 3 and Long 5, and each later becomes its own leaf.
     */
    private StructureIterator getStructureIterator(Field currentField, Object currentValue) {
        if (currentField.isArray()) {
            final List<Object> values;
            if (currentValue instanceof List) {
                values = (List) currentValue;
            } else if (currentValue instanceof long[]) {
                values = Arrays.stream((long[]) currentValue).boxed().collect(Collectors.toList());
            } else {
                values = Arrays.asList((Object[]) currentValue);
            }
            return new ListCompoundIterator(currentField, values, dateTimeFormatter);
        } else {
            return createNonListFieldIterator(currentField, currentValue, dateTimeFormatter);
        }
    }

    /**
     * Prefers this iterator's own field, falls back to the child being read, and gives the text
     * "null" when neither is set.
     */
    private String fieldName() {
        final Field scope = field == null ? currentField : field;
        return scope == null ? "null" : scope.getName();
    }

    @Override
    public boolean hasNext() {
        return currentValue != null;
    }

    /**
     * Reads ahead to the next entry whose field and value are both non-null. Example: entries (a,
     * null), (null, 7), (b, 4) leave currentField b and currentValue 4. If the source runs out,
     * the final check clears a value that was read with a null field, so hasNext turns false.
     */
    private void setupNext() {
        currentValue = null;
        while ((currentValue == null || currentField == null) && iterator.hasNext()) {
            FieldValue fieldValue = iterator.next();
            this.currentField = fieldValue.getField();
            this.currentValue = fieldValue.getValue();
        }
        if (currentField == null) {
            currentValue = null;
        }
    }

    /**
     * The field type's category chooses the iterator, and the runtime type of the value must
     * match: the Boolean, Entity and default branches cast directly and throw ClassCastException
     * on a mismatch.
     */
    private static StructureIterator createNonListFieldIterator(Field currentField, Object currentValue, EpochTimestampFormatter dateTimeFormatter) {
        final StructureIterator iterator;
        if (currentValue == null) {
            iterator = new NullValueIterator(currentField);
        } else {
            switch (currentField.getType().getTypeCategory()) {
                case String:
                case Enum:
                    // String.valueOf calls toString, so an enum constant yields its toString text.
                    iterator = new CharsLeafIteratorImpl(currentField, String.valueOf(currentValue));
                    break;
                case Decimal:
                    // Decimal and Long leaves keep the raw object and convert it only when
                    // getValue is called.
                    iterator = new N6Decimal128LeafIteratorImpl(currentField, currentValue);
                    break;
                case Long:
                    iterator = new LongLeafIteratorImpl(currentField, currentValue);
                    break;
                case Boolean:
                    iterator = new BooleanLeafIteratorImpl(currentField, (Boolean) currentValue);
                    break;
                case Date:
                    // readMillis runs now for the numeric value and again inside the supplier for
                    // the text, so an unsupported value type already fails here.
                    iterator = new DateTimeLeafIteratorImpl(currentField, readMillis(currentValue), () -> dateTimeFormatter.formatDate(readMillis(currentValue)));
                    break;
                case DateTime:
                    iterator = new DateTimeLeafIteratorImpl(currentField, readMillis(currentValue), () -> dateTimeFormatter.formatDateTime(readMillis(currentValue)));
                    break;
                case Entity:
                    iterator = new CharsLeafIteratorImpl(currentField, (String)currentValue);
                    break;
                default:
                    // Any other category is taken to be a nested Instance and is walked
                    // recursively with the same formatter.
                    iterator = new CompoundIteratorImpl(currentField, (Instance) currentValue, dateTimeFormatter);
            }
        }
        return iterator;
    }

    /**
     * Accepts a Date, an Instant or any Number: Instant.ofEpochSecond(2) gives 2000, and a Double
     * of 1.9 truncates to 1 through longValue.
     */
    private static long readMillis(Object currentValue) {
        if (currentValue instanceof Date) {
            return ((Date)currentValue).getTime();
        } else if (currentValue instanceof Instant) {
            return ((Instant)currentValue).toEpochMilli();
        } else if (currentValue instanceof Number) {
            return ((Number)currentValue).longValue();
        } else {
            throw new IllegalArgumentException("Unsupported type for currentValue: " + currentValue.getClass().getName());
        }
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public StructureType getStructureType() {
        return StructureType.STRUCTURED;
    }

    /**
     * Walks the elements of one array field; every element is reported under the array's own
     * Field, with no index.
     */
    public static class ListCompoundIterator implements CompoundIterator {
        private final Iterator<Object> iterator;
        private final EpochTimestampFormatter dateTimeFormatter;
        private final Field field;

        ListCompoundIterator(Field field, List<Object> values, EpochTimestampFormatter dateTimeFormatter) {
            this.field = field;
            this.iterator = values.iterator();
            this.dateTimeFormatter = dateTimeFormatter;
        }

        @Override
        public StructureIterator next() {
            // A null element, or a next call past the end, yields a NullValueIterator instead of
            // throwing; other elements go through the ordinary type switch, which never treats an
            // element as an array.
            final Object currentValue = iterator.hasNext() ? iterator.next() : null;
            return currentValue == null ? new NullValueIterator(field) : createNonListFieldIterator(field, currentValue, dateTimeFormatter);
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Field getField() {
            return this.field;
        }

        @Override
        public StructureType getStructureType() {
            return StructureType.LIST;
        }
    }

    /**
     * Holds the millisecond value eagerly; its text comes only from the formatter supplier,
     * because the eager string passed up is null.
     */
    public static class DateTimeLeafIteratorImpl extends LeafIteratorImpl implements LongLeafIterator {

        private final long value;
        DateTimeLeafIteratorImpl(Field currentField, long value, Supplier<String> formatTime) {
            super(currentField, null, formatTime);
            this.value = value;
        }


        @Override
        public long getValue() {
            return value;
        }
    }

    public static class LongLeafIteratorImpl extends LeafIteratorImpl implements LongLeafIterator {

        private final Object currentValue;
        /**
         * Long.MIN_VALUE means not yet computed, so a value that really is Long.MIN_VALUE is
         * computed again on each call, with the same result.
         */
        private long longValue = Long.MIN_VALUE;

        LongLeafIteratorImpl(Field currentField, Object currentValue) {
            super(currentField, null, () -> String.valueOf(currentValue));
            this.currentValue = currentValue;
        }

        @Override
        public long getValue() {
            if (longValue == Long.MIN_VALUE) {
                // A Number is narrowed with longValue; anything else is parsed from its
                // String.valueOf text, so "42" yields 42 and text that is not a number throws
                // NumberFormatException.
                longValue = currentValue instanceof Number ? ((Number) currentValue).longValue() : Long.parseLong(getValueAsString());
            }
            return longValue;
        }
    }

    /**
     * The text is stored eagerly and also passed to LeafIteratorImpl, so no supplier is needed.
     */
    public static class CharsLeafIteratorImpl extends LeafIteratorImpl implements CharsLeafIterator {

        private final String value;

        CharsLeafIteratorImpl(Field currentField, String value) {
            super(currentField, value, null);
            this.value = value;
        }

        @Override
        public CharBuffer getValue() {
            // toCharArray copies the string, so each call wraps a fresh array and changes to that
            // buffer leave the stored text untouched.
            return CharBuffer.wrap(value.toCharArray());
        }

        @Override
        public String getValueAsString() {
            return value;
        }
    }

    public static class BooleanLeafIteratorImpl extends LeafIteratorImpl implements BooleanLeafIterator {
        private final boolean value;
        private static final String TRUE = "true";
        private static final String FALSE = "false";

        BooleanLeafIteratorImpl(Field currentField, boolean value) {
            super(currentField, value ? TRUE : FALSE, null);
            this.value = value;
        }

        @Override
        public boolean getValue() {
            return value;
        }
    }

    /**
     * getValue reuses an existing N6Decimal128 or parses the String.valueOf text once, then keeps
     * the result in n6Decimal128.
     */
    public static class N6Decimal128LeafIteratorImpl extends LeafIteratorImpl implements N6Decimal128LeafIterator {

        private final Object original;
        private N6Decimal128 n6Decimal128;

        N6Decimal128LeafIteratorImpl(Field currentField, Object original) {
            super(currentField, null, () -> String.valueOf(original));
            this.original = original;
        }

        @Override
        public N6Decimal128 getValue() {
            if (n6Decimal128 == null) {
                n6Decimal128 = original instanceof N6Decimal128 ? (N6Decimal128) original : N6Decimal128Utils.fromString(getValueAsString());
            }
            return n6Decimal128;
        }
    }

    /**
     * The base of every leaf: its text comes either from an eager string or from a supplier that
     * runs only when text is requested.
     */
    public static class LeafIteratorImpl implements LeafIterator {

        private final Field currentField;
        private final String value;
        private final Supplier<String> valueSup;


        LeafIteratorImpl(Field currentField, String value, Supplier<String> valueSup) {
            this.currentField = currentField;
            this.value = value;
            // A null supplier stays null so that getValueAsString can tell whether any text source
            // exists.
            this.valueSup = valueSup == null ? null : new MemoizingSupplier<>(valueSup);
        }

        @Override
        public void writeValue(Writer w) throws IOException {
            w.write(getValueAsString());
        }

        /**
         * Checks the eager string first, then the supplier, and returns null when neither is set,
         * as for NullValueIterator.
         */
        public String getValueAsString() {
            if (value != null) {
                return value;
            } else if (valueSup != null) {
                return valueSup.get();
            }
            return null;
        }

        @Override
        public Field getField() {
            return this.currentField;
        }

        @Override
        public StructureType getStructureType() {
            return StructureType.SINGLE;
        }
    }

    /**
     * Marks a missing value: it has neither text nor supplier, and only its structure type differs
     * from a plain leaf.
     */
    public static class NullValueIterator extends LeafIteratorImpl {
        NullValueIterator(Field n6Field) {
            super(n6Field, null, null);
        }

        @Override
        public StructureType getStructureType() {
            return StructureType.NULL;
        }
    }
}
