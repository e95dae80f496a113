package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.iterator.CompoundIterator;
import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;
import com.dalsatro.n6platform.datadictionary.instance.iterator.intenal.CompoundIteratorImpl;
import com.dalsatro.n6platform.datadictionary.instance.serialization.JsonSerializer;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.util.internal.DateParser;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A record of named field values shaped by a StructuredType. Only get, getType and
 * getFieldValueIterator must be implemented. Every setter and size method throws
 * UnsupportedOperationException unless overridden, so a read-only implementation needs nothing
 * more.
 */
public interface Instance {

    /**
     * Field name used by getId and setId.
     */
    String ID_FIELD = "id";

    /**
     * Get a field value.
     *
     * @param field name of the field to retrieve
     */
    Object get(String field);

    /**
     * Get a field value into an object of the given type.
     *
     * @param field name of the field to retrieve
     * @param tClass type of the field to return
     */
    default <T> T get(String field, Class<T> tClass) {
        Object o = get(field);

        // Instant is checked before the type test because getDate converts a stored Long or Date.
        // Any other stored type then fails with ClassCastException in getDate, not
        // InvalidFieldValueException.
        if (tClass == Instant.class) {
            return (T) getDate(field);
        } else if (tClass == null || o == null || tClass.isAssignableFrom(o.getClass())) {
            // A null class returns null even when the field holds a value. A null value returns
            // null for any class.
            return tClass == null ? null : tClass.cast(o);
        } else {
            throw new InvalidFieldValueException(String.format("At field %s, the value of type %s is not of expected type %s", field, o.getClass(), tClass));
        }
    }
    
    default Object get(Field field) {
    	if (field == null) {
    		return null;
    	}
    	
    	return get(field.getName());
    }
    
    default <T> T get(Field field, Class<T> tClass) {
    	if (field == null) {
    		return null;
    	}
    	
    	return get(field.getName(), tClass);
    }

    /**
     * Get a field whose value is a list
     */
    default <T> List<T> getList(Field field, Class<T> tClass) {
        if (field == null) {
            return null;
        }

        return getList(field.getName(), tClass);
    }

    default <T> List<T> getList(String field, Class<T> tClass) {
        // Each element is checked against tClass, so a wrong element fails here with its index
        // rather than later at a cast. A null element throws NullPointerException on getClass.
        List<?> value = get(field, List.class);

        if (value == null) {
            return null;
        }

        for (int i = 0; i < value.size(); i++) {
            Object item = value.get(i);
            Class<?> aClass = item.getClass();
            if (!tClass.isAssignableFrom(aClass)) {
                throw new InvalidFieldValueException(String.format("List value (%s) at index %d cannot be cast to %s", aClass.getSimpleName(), i, tClass.getName()));
            }
        }

        return (List<T>) value;
    }
    
    default String getId() {
    	return get(ID_FIELD, String.class);
    }
    
    default Long getLong(String field) {
    	return get(field, Long.class);
    }
    
    default N6Decimal128 getDecimal(String field) {
    	return get(field, N6Decimal128.class);
    }
    
    default Boolean getBoolean(String field) {
    	return get(field, Boolean.class);
    }
    
    default String getString(String field) {
    	return get(field, String.class);
    }

    /**
     * Get a nested instance's field.
     *
     * @param field field of the instance to retrieve
     */
    default Instance getInstance(String field) {
		return get(field, Instance.class);
	}

	/**
	 * Returns null when the field is absent. Any type other than Long, Date or Instant throws
	 * ClassCastException.
	 */
	default Instant getDate(String field) {
        Object epocMillis = get(field);

		// the stored value may be epoch millis, a Date or already an Instant
		if (epocMillis instanceof Long) {
			return Instant.ofEpochMilli((Long) epocMillis);
		} else if (epocMillis instanceof Date) {
			return ((Date) epocMillis).toInstant();
		} else {
			return (Instant) epocMillis;
		}
    }

    /**
     * Stored as epoch millis, so sub-millisecond precision is dropped. A null Instant leaves the
     * field as it was rather than clearing it.
     */
    default void setDate(String field, Instant o) {
    	if (o != null) {
    		set(field, o.toEpochMilli());
    	}
    }
    
    /**
     * A null string leaves the field as it was. The parsed result is stored as epoch millis.
     */
    default void setDate(String field, String date) {
    	if (date != null) {
    		set(field, DateParser.dateToEpochMilli(date, true));
    	}
    }
    
    /**
     * Same null rule as setDate. The string goes through DateParser.toEpochMilli and is stored as
     * epoch millis.
     */
    default void setDateTime(String field, String date) {
    	if (date != null) {
    		set(field, DateParser.toEpochMilli(date));
    	}
    }
    
    default <T> T getEmbedded(List<String> fields) {
    	// The cast to Class<T> selects the two-argument overload, which then returns the final
    	// value unchecked.
    	return getEmbedded(fields, (Class<T>)null);    	
    }
    
    /**
     * Follows the path one field at a time. For ["a","b"] it reads get("a"), then get("b") on that
     * nested instance. A null at any step returns null, as does an empty list. A non-Instance
     * before the last name throws InvalidFieldValueException.
     */
    default <T> T getEmbedded(List<String> fields, Class<T> tClass) {
    	Object value = null;
    	Instance instance = this;
    	Iterator<String> itr = fields.iterator();
    	
    	while (itr.hasNext()) {
    		String field = itr.next();
    		value = instance.get(field);
    	
	    	if (!(value instanceof Instance)) {
	    		if (value == null) {
	    			return null;
	    		} else if (itr.hasNext()) {
	    			throw new InvalidFieldValueException(String.format("At field %s, the value is not a Instance (%s)", field, value.getClass().getName()));
	    		}
	    	} else {
	    		instance = (Instance) value;
	    	}
    	}
    	
    	return (T) (tClass != null? tClass.cast(value) : value);
    }

    /**
     * Set a field value. If the instance is immutable, a UnsupportedOperationException will be thrown.
     */
    default void set(String field, Object o) {
        unsupported();
    }
    
    default void set(Field field, Object o) {
    	if (field != null) {
    		set(field.getName(), o);
    	}
    }
    
    default void setId(String id) {
    	set(ID_FIELD, id);
    }

    /**
     * Set a field value skipping any validation on the field name and value.  If the instance is immutable, a UnsupportedOperationException will be thrown.
     */
    default void uncheckSet(String field, Object o) {
        unsupported();
    }

    /**
     * Each entry goes through set, so an immutable instance throws on the first entry. An empty
     * map changes nothing and does not throw.
     */
    default void setAll(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    default boolean contains(String field) {
        // A field that holds null counts as absent.
        return get(field) != null;
    }

    /**
     * A Type instance defines the set of fields this instance can contain for get() or set().
     *
     * @return the type of this instance.
     */
    StructuredType getType();

    /**
     * The iterator of field values over this instance.
     *
     * @return the value iterator.
     */
    Iterator<FieldValue> getFieldValueIterator();

    /**
     * Throw an UnsupportedOperationException.
     */
    default void unsupported() {
        throw new UnsupportedOperationException("Unsupported: Instance implementation should implement method if needed.");
    }

    default CompoundIterator getStructureIterator(EpochTimestampFormatter dateTimeFormatter, Field field) {
        return new CompoundIteratorImpl(field, this, dateTimeFormatter);
    }

    default String toJson() {
        return toJson(EpochTimestampFormatter.MILLIS);
    }

    default String toJson(EpochTimestampFormatter dateTimeFormatter) {
        StringWriter writer = new StringWriter();
        DictUtils.swallowIO(() -> new JsonSerializer(dateTimeFormatter).serialize(writer, this));
        return writer.toString();
    }

    default void instanceSizeBytes(long instanceSize) {
        unsupported();
    }

    default long instanceSizeBytes() {
        // Never reached, because unsupported always throws. It exists only to satisfy the long
        // return type.
        unsupported();
        return 0;
    }

    default void serialize(@Nonnull Entity entity, @Nonnull DataConsumer dataConsumer) throws IOException {
        unsupported();
    }
}
