/*
 * Builds the readable messages for problems found while turning annotated Java bean classes into a
 * dictionary. Each static factory formats one kind of problem around a context string, usually a
 * dictionary name or a "Type.field" name. The parser collects these errors, sorts them by message
 * and joins them into a single exception.
 */
package com.dalsatro.n6platform.datadictionary.beans.parser;

public class DictionaryBeansError {
	/**
	 * Fixed at construction; it is the only state and also the key used to sort errors before they
	 * are reported.
	 */
	private String message;

	/**
	 * Package-private, so code outside the parser package gets errors only through the factories;
	 * the parser itself also builds its precision and scale errors directly.
	 */
	DictionaryBeansError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public static DictionaryBeansError undefinedType(String context, String typeName) {
		return new DictionaryBeansError("Field type '" + typeName + "' does not exist at " + context + ".");
	}

	public static DictionaryBeansError undefinedSuper(String context, String typeName) {
		return new DictionaryBeansError("Super type '" + typeName + "' does not exist at " + context + ".");
	}

	public static DictionaryBeansError undefinedTimeseriesField(String context, String key) {
		return new DictionaryBeansError("TimeseriesKey field '" + key + "' does not exist at " + context + ".");
	}

	public static DictionaryBeansError unsupportedParameterizedType(String context, String type) {
		return new DictionaryBeansError(
				"Unsupported parameterized type '" + type + "' at " + context + "." +
						" Only List and N6Reference are allowed.");
	}

	public static DictionaryBeansError expectListField(String context) {
		return new DictionaryBeansError(
				"Method return type should be List with maxOccurrences > 1 at " + context + ".");
	}

	public static DictionaryBeansError didNotExpectListField(String context) {
		return new DictionaryBeansError(
				"Method return type should not be List with maxOccurrences = 1 at " + context + ".");
	}

	public static DictionaryBeansError primitiveShouldNotBeWrappedInReference(String context,
																			  String primitiveTypeName) {
		return new DictionaryBeansError(
				"Primitive type " + primitiveTypeName + " should not be wrapped in Reference<> at " + context + ".");
	}

	public static DictionaryBeansError primitiveJavaTypesNotSupported(String context) {
		return new DictionaryBeansError("Primitive Java types must be boxed at " + context + ".");
	}

	public static DictionaryBeansError incorrectIdField(String context) {
		return new DictionaryBeansError(
				"Id field must be mandatory non-array field at " + context + ".");
	}
}
