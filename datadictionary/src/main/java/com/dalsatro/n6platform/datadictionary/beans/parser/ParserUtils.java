/*
 * Reflects over bean classes to collect their readable properties and to classify a property's
 * declared type for the data dictionary. getBeanGetters and getBeanFields build maps keyed by
 * property name, placing members annotated with Order first, sorted by their order value, and the
 * rest after in reflection order. getFieldTypeInfo unwraps List and N6Reference wrappers and maps
 * the inner class to a dictionary primitive name through DictionaryPrimitiveMapping. It reports
 * unsupported shapes by adding to the caller's error list and returning null. The class holds no
 * state.
 */
package com.dalsatro.n6platform.datadictionary.beans.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dalsatro.n6platform.datadictionary.Order;
import com.dalsatro.n6platform.datadictionary.beans.N6Reference;
import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ParserUtils {

	private ParserUtils() {
		// do nothing
	}

	/**
	 * Uses getMethods, so public inherited getters are included. Names getFoo and isFoo both map
	 * to foo, and a later method replaces an earlier one under that key.
	 */
	public static Map<String, Method> getBeanGetters(Class<?> aClass) {
		Map<String, Method> map = new LinkedHashMap<>();
		ArrayList<Method> order = new ArrayList<>();
		for (Method method : aClass.getMethods()) {
			// Excluding the bare names get and is keeps getPropertyName from reading past the end
			// of the name.
			if (method.getAnnotation(JsonIgnore.class) == null &&
					(method.getName().startsWith("get") || method.getName().startsWith("is")) &&
					!method.getName().equals("getClass") && !method.getName().equals("get") && !method.getName().equals("is") &&
					filterExtends(aClass, method)) {
				if (method.isAnnotationPresent(Order.class)) {
					order.add(method);
				} else {
					map.put(getPropertyName(method), method);
				}
			}
		}


		// With no Order annotations the reflection order is returned as is.
		if(order.isEmpty()) {
			return map;
		}else{
			// Lowest order value comes first and the sort is stable: values 2, 1, 1 give the two
			// 1s in encounter order, then the 2.
			order.sort(Comparator.comparingInt(o -> o.getAnnotation(Order.class).order()));
			LinkedHashMap<String, Method> orderedMap = new LinkedHashMap<>();
			for (Method method : order) {
				orderedMap.put(getPropertyName(method), method);
			}
			// A name in both maps keeps its @Order position but takes the unordered method as its
			// value.
			orderedMap.putAll(map);
			return orderedMap;
		}
	}

	/**
	 * Only fields declared on this class itself are taken, never inherited ones. Transient and
	 * static fields are skipped, and ordering follows getBeanGetters.
	 */
	public static Map<String, Field> getBeanFields(Class<?> recordClass) {
		Map<String, Field> fields = new LinkedHashMap<>();

		final Class<?> c = recordClass;
		// JDK types are not broken into fields; a class with no package skips this check.
		if (c.getPackage() != null && c.getPackage().getName().startsWith("java.")) {
			return Collections.emptyMap();
		}

		ArrayList<Field> order = new ArrayList<>();

		for (Field field : c.getDeclaredFields()) {
			if (field.getAnnotation(JsonIgnore.class) == null) {
				// The mask is nonzero if either flag is set, so a field is kept only when it is
				// neither transient nor static.
				if((field.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) == 0) {
					if (field.isAnnotationPresent(Order.class)) {
						order.add(field);
					} else {
						// put returns the previous value, so a repeated name among unordered
						// fields throws rather than being overwritten.
						if (fields.put(field.getName(), field) != null) {
							throw new IllegalStateException(c + " contains two fields named: " + field);
						}
					}
				}
			}
		}

		if (order.isEmpty()) {
			return fields;
		} else {
			order.sort(Comparator.comparingInt(o -> o.getAnnotation(Order.class).order()));
			LinkedHashMap<String, Field> orderedMap = new LinkedHashMap<>();
			for (Field field : order) {
				orderedMap.put(field.getName(), field);
			}
			orderedMap.putAll(fields);
			return orderedMap;
		}
	}

	private static boolean filterExtends(Class<?> aClass, Method method) {
		// A method declared on aClass itself is always kept; an inherited one is dropped when its
		// declaring class carries N6Type.
		return method.getDeclaringClass() == aClass || method.getDeclaringClass().getAnnotation(N6Type.class) == null;
	}

	/**
	 * getFooBar gives fooBar and isActive gives active. Any name not starting with get is cut as
	 * if it had a two-letter prefix.
	 */
	private static String getPropertyName(Member method) {
		// For getFooBar the index is 3, giving fooBar; for isActive it is 2, giving active.
		int index = method.getName().startsWith("get") ? 3 : 2;
		return Character.toLowerCase(method.getName().charAt(index)) + method.getName().substring(index + 1);
	}

	/**
	 * Accepts T, List<T>, N6Reference<T> and List<N6Reference<T>>, reading only the first type
	 * argument. Any other shape, a referenced dictionary primitive or a Java primitive records an
	 * error and returns null.
	 */
	public static FieldTypeInfo getFieldTypeInfo(String context, Type type, List<DictionaryBeansError> errors, DictionaryPrimitiveMapping mapping) {
		boolean reference = false;
		boolean list = false;

		Type actualType = type;

		if (type instanceof ParameterizedType) {
			boolean valid = true;

			final ParameterizedType parameterizedType = (ParameterizedType) type;
			// For List<N6Reference<Foo>> this first yields N6Reference<Foo>, which the List branch
			// unwraps again to Foo with list and reference both set.
			actualType = parameterizedType.getActualTypeArguments()[0];
			Type rawType = parameterizedType.getRawType();
			if (rawType == List.class) {
				list = true;

				if (actualType instanceof ParameterizedType) {
					rawType = ((ParameterizedType) actualType).getRawType();
					actualType = ((ParameterizedType) actualType).getActualTypeArguments()[0];
					if (rawType == N6Reference.class) {
						reference = true;
					} else {
						valid = false;
					}
				}

			} else if (rawType == N6Reference.class) {
				reference = true;
			} else {
				// Any other generic wrapper, such as Map or Optional, is rejected here.
				valid = false;
			}

			if (!valid) {
				errors.add(DictionaryBeansError.unsupportedParameterizedType(context, type.toString()));
				return null;
			}
		}

		// Wildcards and type variables, as in List<? extends Foo>, are not Class instances and end
		// here.
		if (!(actualType instanceof Class)) {
			errors.add(DictionaryBeansError.unsupportedParameterizedType(context, type.toString()));
			return null;
		}

		final Class<?> actualClass = (Class<?>) actualType;
		String primitiveTypeName = getPrimitiveTypeName(actualClass, mapping);

		String typeName;
		// A referenced type is named by its simple class name and must not map to a dictionary
		// primitive.
		if (reference) {
			typeName = actualClass.getSimpleName();
			if (primitiveTypeName != null) {
				errors.add(DictionaryBeansError.primitiveShouldNotBeWrappedInReference(context, primitiveTypeName));
				return null;
			}
		} else {
			typeName = primitiveTypeName == null ? actualClass.getSimpleName() : primitiveTypeName;
		}

		// This check follows naming, so a Java primitive is rejected whether or not it is a
		// reference.
		if (actualClass.isPrimitive()) {
			errors.add(DictionaryBeansError.primitiveJavaTypesNotSupported(context));
			return null;
		}

		// The primitive flag is set only when the mapping matched the inner class.
		return new FieldTypeInfo(typeName, reference, list, primitiveTypeName != null, actualClass);
	}

	/**
	 * Entries are compared in fixed order and the first match wins, so if the mapping gives one
	 * class for two entries, the earlier name is returned.
	 */
	private static String getPrimitiveTypeName(Class<?> type, DictionaryPrimitiveMapping mapping) {

		if (type.equals(mapping.getString())) {
			return "string";
		}
		if (type.equals(mapping.getLong())) {
			return "long";
		}
		if (type.equals(mapping.getBoolean())) {
			return "boolean";
		}
		if (type.equals(mapping.getDecimal())) {
			return "decimal";
		}
		if (type.equals(mapping.getDate())) {
			return "date";
		}
		if (type.equals(mapping.getDateTime())) {
			return "dateTime";
		}
		return null;
	}
}
