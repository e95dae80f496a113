/*
 * Turns a set of annotated Java bean classes and enums into a Dictionary model of enum types,
 * entities and structs. Configuration is set through chained builder calls before parse. Parsing
 * runs in passes. First every class becomes a type, and each field is queued with the type name it
 * refers to. Then super classes are linked, queued type names are looked up among the built-in
 * primitive types and the parsed types, and finally each type is marked resolved. Problems are
 * gathered into one list instead of failing fast, and are reported together as a single exception
 * at the end.
 */
package com.dalsatro.n6platform.datadictionary.beans.parser;

import com.dalsatro.n6platform.datadictionary.beans.N6Annotation;
import com.dalsatro.n6platform.datadictionary.beans.N6EnumConstant;
import com.dalsatro.n6platform.datadictionary.beans.N6Field;
import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.beans.generator.DefaultDictionaryToJavaMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;
import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LongArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongField;
import com.dalsatro.n6platform.datadictionary.meta.model.PrimitiveType;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Parse an array of java beans and return Dictionary
 */
public class JavaBeansParser {
	/**
	 * Identity passed to the Dictionary; name is also the context string in super-type and
	 * field-type errors.
	 */
	private final String namespace;
	private final String name;
	private final int version;
	/**
	 * Revision stays 0 and the optional metadata fields stay null unless their builder method is
	 * called; all of them are passed to Dictionary unchanged.
	 */
	private int revision;
	private String[] taxonomy;
	private String description;
	private String internalDescription;
	private String[] tags;
	private Annotation[] annotations;

	/**
	 * Passed to ParserUtils.getFieldTypeInfo to map Java property types to dictionary type names;
	 * it can be replaced through the builder.
	 */
	private DictionaryPrimitiveMapping dictionaryPrimitiveMapping = new DefaultDictionaryToJavaMapping();
	/**
	 * False, the default, reads properties from getters and true reads them from fields; entity
	 * detection still looks at public methods either way.
	 */
	private boolean scanUsingFields;

	public JavaBeansParser(String namespace, String name, int version) {
		this.namespace = namespace;
		this.name = name;
		this.version = version;
	}

	public JavaBeansParser taxonomy(String[] taxonomy) {
		this.taxonomy = taxonomy;
		return this;
	}

	public JavaBeansParser revision(int revision) {
		this.revision = revision;
		return this;
	}

	public JavaBeansParser description(String description) {
		this.description = description;
		return this;
	}

	public JavaBeansParser internalDescription(String internalDescription) {
		this.internalDescription = internalDescription;
		return this;
	}

	public JavaBeansParser tags(String[] tags) {
		this.tags = tags;
		return this;
	}

	public JavaBeansParser annotations(Annotation[] annotations) {
		this.annotations = annotations;
		return this;
	}

	public JavaBeansParser scanUsingFields(boolean scanUsingFields) {
		this.scanUsingFields = scanUsingFields;
		return this;
	}

	public JavaBeansParser dictionaryPrimitiveMapping(DictionaryPrimitiveMapping dictionaryPrimitiveMapping) {
		this.dictionaryPrimitiveMapping = dictionaryPrimitiveMapping;
		return this;
	}

	/**
	 * Classes may come in any order because type names are only looked up after every class has
	 * been parsed. Types are keyed by simple name, so if two classes share a simple name only the
	 * later one stays in the lookup map, while both stay in the result.
	 */
	public Dictionary parse(Class... classes) {
		List<DictionaryBeansError> errors = new ArrayList<>();
		List<Type> types = new ArrayList<>();
		// Seeded with the built-in primitive types, so primitive field type names resolve through
		// the same lookup as parsed classes.
		Map<String, Type> typeMap = PrimitiveType.createPrimitiveTypeMap();
		// Every parsed field is queued here with the type name it refers to, for lookup once all
		// classes exist.
		List<UnresolvedField> toResolve = new ArrayList<>();
		boolean hasBatch = false;
		boolean hasBatchRun = false;
		// A dictionary counts as a batch dictionary only when it holds classes named both Batch
		// and BatchRun; the flag is then passed to every Entity built.
		for (Class<?> aClass : classes) {
			if ("Batch".equals(aClass.getSimpleName()))
				hasBatch = true;
			else if ("BatchRun".equals(aClass.getSimpleName()))
				hasBatchRun = true;
		}

		boolean batchDictionary = hasBatch && hasBatchRun;
		for (Class<?> aClass : classes) {
			Type type = parseType(aClass, toResolve, errors, dictionaryPrimitiveMapping, batchDictionary);
			types.add(type);
			typeMap.put(type.getName(), type);
		}

		// Second pass links each class to its parsed super class. A super class outside the set is
		// reported only when it carries N6Type, so plain parents such as Object or Enum pass
		// silently.
		for (Class<?> aClass : classes) {
			String typeName = aClass.getSimpleName();
			Class<?> superClass = aClass.getSuperclass();
			if (superClass != null) {
				Type parentType = typeMap.get(superClass.getSimpleName());
				if (parentType instanceof StructuredType) {
					((StructuredType) typeMap.get(typeName)).resolveSuper(((StructuredType) parentType));
				} else {
					if (superClass.getAnnotation(N6Type.class) != null) {
						errors.add(DictionaryBeansError.undefinedSuper(name, superClass.getName()));
					}
				}
			}
		}

		// Third pass resolves queued field type names against the primitives and all parsed types;
		// entries with no type name are skipped.
		for (UnresolvedField unresolvedField : toResolve) {
			Field field = unresolvedField.getField();
			if (unresolvedField.getTypeName() != null) {
				Type type = typeMap.get(unresolvedField.getTypeName());
				// An unknown name is recorded with "dictionaryName.fieldName" as context, and
				// resolution goes on so that every missing type is reported at once.
				if (type == null) {
					errors.add(DictionaryBeansError.undefinedType(name + "." + field.getName(),
							unresolvedField.getTypeName()));
				}
				field.resolve(type);
			}
		}
		// Runs only after all super links and field types have been set.
		types.forEach(Type::resolved);

		// Messages are sorted so the report does not depend on class order; for example, two
		// errors produce "2 errors found while parsing Java Beans." followed by each message on
		// its own line.
		if (!errors.isEmpty()) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(errors.size()).append(" errors found while parsing Java Beans.\n");
			for (DictionaryBeansError error : errors.stream()
					.sorted(Comparator.comparing(DictionaryBeansError::getMessage))
					.collect(Collectors.toList())) {
				errorMessage.append(error.getMessage()).append("\n");
			}
			throw new InvalidDictionaryBeans(errorMessage.toString());
		}
		return new Dictionary(taxonomy, name, tags, annotations, description, internalDescription, namespace,
				version, revision, types.toArray(new Type[0]), Dictionary.CURRENT_META_VERSION);
	}

	/**
	 * Builds one type from a class: enums become EnumType, classes with a public getId or id
	 * method become Entity, and all others become Struct. Empty description strings in N6Type mean
	 * unset and become null; without the annotation, both versions default to 0.
	 */
	private Type parseType(Class<?> aClass, List<UnresolvedField> toResolve, List<DictionaryBeansError> errors,
						   DictionaryPrimitiveMapping dictionaryPrimitiveMapping, boolean batchDictionary) {
		N6Type typeAnnotation = aClass.getAnnotation(N6Type.class);
		N6Annotation[] n6Annotations = aClass.getAnnotationsByType(N6Annotation.class);
		String description = typeAnnotation != null && !typeAnnotation.description().isEmpty() ?
				typeAnnotation.description() :
				null;
		String internalDescription = typeAnnotation != null && !typeAnnotation.internalDescription().isEmpty() ?
				typeAnnotation.internalDescription() :
				null;
		int fromVersion = typeAnnotation == null ? 0 : typeAnnotation.fromVersion();
		int fromRevision = typeAnnotation == null ? 0 : typeAnnotation.fromRevision();
		String[] tags = getTags(typeAnnotation);
		Annotation[] annotations = getAnnotation(n6Annotations);
		String name = aClass.getSimpleName();
		// Enum constants keep declaration order. An N6EnumConstant replaces the stored name and
		// supplies a description; otherwise the constant's toString is used with no description.
		// Two constants mapped to the same name leave one entry holding the later description.
		if (aClass.isEnum()) {
			Map<String, String> values = new LinkedHashMap<>();
			for (Object enumValue : aClass.getEnumConstants()) {
				java.lang.reflect.Field field = DictUtils
						.unchecked(() -> aClass.getDeclaredField(((Enum<?>) enumValue).name()));
				N6EnumConstant enumConstant = field.getAnnotation(N6EnumConstant.class);
				if (enumConstant != null) {
					values.put(enumConstant.name(), enumConstant.description());
				} else {
					values.put(enumValue.toString(), null);
				}
			}
			return new EnumType(name, tags, annotations, description, internalDescription, values, fromVersion,
					fromRevision);
		}

		List<Field> fields = new ArrayList<>();
		Map<String, Field> fieldMap = new LinkedHashMap<>();

		Map<String, ? extends AccessibleObject> beanMap =
				scanUsingFields ?
						ParserUtils.getBeanFields(aClass) :
						ParserUtils.getBeanGetters(aClass);

		// Properties are parsed in bean-map order; fieldMap lets timeseries key names be looked up
		// by field name below.
		for (Map.Entry<String, ? extends AccessibleObject> entry : beanMap.entrySet()) {
			Field field = parseField(aClass.getSimpleName(), entry.getKey(), entry.getValue(), toResolve,
							errors, dictionaryPrimitiveMapping);
			fields.add(field);
			fieldMap.put(field.getName(), field);
			if (field.isId()) {
				// check ID field is mandatory and not a list
				if (field.isArray() || (field instanceof SingularField && !field.isMandatory())) {
					errors.add(DictionaryBeansError.incorrectIdField(aClass.getSimpleName()));
				}
			}
		}

		// getMethods includes inherited public methods, so a getId defined on a parent class also
		// makes the class an entity.
		boolean isEntity = Arrays.stream(aClass.getMethods()).anyMatch(method -> method.getName().equals("getId")
				|| method.getName().equals("id"));
		Field[] fieldArray = fields.toArray(new Field[0]);
		if (isEntity) {
			List<Field> keys = new ArrayList<>();
			if (typeAnnotation != null) {
				// Empty key strings are skipped, and names that match no field of this class are
				// errors. With no valid keys the entity gets null rather than an empty array.
				for (String key : typeAnnotation.timeseriesKeyExtension()) {
					if (!key.isEmpty()) {
						Field field = fieldMap.get(key);
						if (field == null) {
							errors.add(DictionaryBeansError.undefinedTimeseriesField(name, key));
						} else {
							keys.add(field);
						}
					}
				}
			}
			return new Entity(name, tags, annotations, description, internalDescription, fieldArray,
					keys.isEmpty() ? null : keys.toArray(new Field[0]), fromVersion, fromRevision,
					namespace, batchDictionary);
		} else {
			return new Struct(name, tags, annotations, description, internalDescription, fieldArray, fromVersion,
					fromRevision, namespace);
		}
	}

	/**
	 * Copies each N6Annotation's name and value in order; no annotations give an empty array, not
	 * null.
	 */
	private Annotation[] getAnnotation(N6Annotation[] n6Annotations) {
		Annotation[] result = new Annotation[n6Annotations.length];
		for (int i = 0; i < n6Annotations.length; i++) {
			result[i] = new Annotation(n6Annotations[i].name(), n6Annotations[i].value());
		}
		return result;
	}

	/**
	 * No annotation, an empty tags array or an empty first tag all yield null, so an array such as
	 * {""} counts as no tags.
	 */
	private String[] getTags(N6Type typeAnnotation) {
		return typeAnnotation == null ||
				typeAnnotation.tags().length == 0 ||
				typeAnnotation.tags()[0].isEmpty() ?
				null :
				typeAnnotation.tags();
	}

	/**
	 * Builds the model field for one property. It reads the N6Field constraints, asks ParserUtils
	 * for the dictionary type, checks the occurrence and decimal settings, picks the Field
	 * subclass from list-ness and type name, and queues the field for type resolution.
	 */
	private Field parseField(String context, String name, AccessibleObject object,
							 List<UnresolvedField> toResolve, List<DictionaryBeansError> errors,
							 DictionaryPrimitiveMapping mapping) {
		String description = null;
		String internalDescription = null;
		String[] tags = null;
		// Array-ness comes from the raw type being exactly List; ArrayList or other collection
		// types do not count.
		boolean isArray = (typeOf(object) == List.class);
		boolean mandatory = false;
		int minOccurrences = 0;
		// Defaults used when N6Field is absent: -1 for maxOccurrences and maxLength, the full long
		// range, and Integer.MIN_VALUE for precision and scale, which skips the decimal checks
		// below.
		int maxOccurrences = -1;
		int minLength = 0;
		int maxLength = -1;
		int fromVersion = 0;
		int fromRevision = 0;
		long minLongValue = Long.MIN_VALUE;
		long maxLongValue = Long.MAX_VALUE;
		int precision = Integer.MIN_VALUE;
		int scale = Integer.MIN_VALUE;
		N6Decimal128 minDecimalValue = DecimalConstraintField.DEFAULT_MIN_VALUE;
		N6Decimal128 maxDecimalValue = DecimalConstraintField.DEFAULT_MAX_VALUE;

		N6Field fieldAnnotation = object.getAnnotation(N6Field.class);
		if (fieldAnnotation != null) {
			// Tags are collected in a fixed order: timeSeries, internal, the user tags, then
			// uniqueKey; for example, timeseries=true with tags {"a"} gives [timeSeries, a]. User
			// tags are added only when the first one is non-empty.
			List<String> tagsList = new ArrayList<>();
			if (fieldAnnotation.timeseries()) {
				tagsList.add("timeSeries");
			}
			if (fieldAnnotation.internal()) {
				tagsList.add("internal");
			}
			if (fieldAnnotation.tags().length > 0 && !fieldAnnotation.tags()[0].isEmpty()) {
				tagsList.addAll(Arrays.asList(fieldAnnotation.tags()));
			}
			if(fieldAnnotation.uniqueKey()){
				tagsList.add("uniqueKey");
			}
			tags = tagsList.isEmpty() ? null : tagsList.toArray(new String[0]);
			description =
					fieldAnnotation.description().isEmpty() ? null : fieldAnnotation.description();
			internalDescription = fieldAnnotation.internalDescription().isEmpty() ?
					null :
					fieldAnnotation.internalDescription();
			minOccurrences = fieldAnnotation.minOccurrences();
			maxOccurrences = fieldAnnotation.maxOccurrences();
			mandatory = fieldAnnotation.mandatory();
			minLength = fieldAnnotation.minLength();
			maxLength = fieldAnnotation.maxLength();
			fromVersion = fieldAnnotation.fromVersion();
			fromRevision = fieldAnnotation.fromRevision();
			minLongValue = fieldAnnotation.minValue();
			maxLongValue = fieldAnnotation.maxValue();
			// Decimal bounds are converted into N6Decimal128 through the annotation value's string
			// form.
			minDecimalValue = N6Decimal128Utils.fromString(String.valueOf(fieldAnnotation.minDecimalValue()));
			maxDecimalValue = N6Decimal128Utils.fromString(String.valueOf(fieldAnnotation.maxDecimalValue()));
			precision = fieldAnnotation.precision();
			scale = fieldAnnotation.scale();
		}
		String contextName = context + "." + name;
		FieldTypeInfo fieldTypeInfo = ParserUtils.getFieldTypeInfo(
				contextName, genericTypeOf(object), errors, mapping);
		// When fieldTypeInfo is null, none of these flags is true and the field is built as a
		// plain ArrayField or SingularField.
		boolean isString = fieldTypeInfo != null && "string".equals(fieldTypeInfo.getType());
		boolean isLong = fieldTypeInfo != null && "long".equals(fieldTypeInfo.getType());
		boolean isDecimal = fieldTypeInfo != null && "decimal".equals(fieldTypeInfo.getType());
		// maxOccurrences above 1 needs a List type, and a List type must not have maxOccurrences
		// of exactly 1; the default of -1 passes both checks.
		if (maxOccurrences > 1 && fieldTypeInfo != null && !fieldTypeInfo.isList()) {
			errors.add(DictionaryBeansError.expectListField(contextName));
		}
		if (fieldTypeInfo != null && fieldTypeInfo.isList() && maxOccurrences == 1) {
			errors.add(DictionaryBeansError.didNotExpectListField(contextName));
		}

		// Decimal checks apply only for a positive precision: precision 10 with scale 12 fails
		// with "Scale must be between 0 and 10", precision 35 breaks the 34 limit, and a scale
		// left below zero also fails.
		if (precision > 0) {
			if (precision > 34) {
				errors.add(
						new DictionaryBeansError("Precision must be between 0 and 34 (inclusive) at "
								+ contextName + "."));
			}
			if (scale < 0 || scale > precision) {
				errors.add(
						new DictionaryBeansError("Scale must be between 0 and " + precision
								+ " (inclusive) at " + contextName + "."));
			}
		}

		Annotation[] annotations = getAnnotation(object.getAnnotationsByType(N6Annotation.class));
		Field field;
		// String, long and decimal types get constrained field classes, and any other type gets a
		// generic field whose type parse fills in later. Array variants take occurrence bounds;
		// singular variants take the mandatory flag.
		if (isArray) {
			if (isString) {
				field = new StringArrayField(tags, annotations, description, internalDescription,
						name, minLength, maxLength, minOccurrences, maxOccurrences, fromVersion,
						fromRevision);
			} else if (isLong) {
				field = new LongArrayField(tags, annotations, description, internalDescription,
						name, minLongValue, maxLongValue, minOccurrences, maxOccurrences,
						fromVersion, fromRevision);
			} else if (isDecimal) {
				field = new DecimalArrayField(tags, annotations, description, internalDescription,
						name, minDecimalValue, maxDecimalValue, minOccurrences, maxOccurrences,
						precision, scale, fromVersion, fromRevision);
			} else {
				field = new ArrayField(tags, annotations, description, internalDescription, name,
						minOccurrences, maxOccurrences, fromVersion, fromRevision);
			}
		} else {
			if (isString) {
				field = new StringField(tags, annotations, description, internalDescription, name,
						minLength, maxLength, mandatory, fromVersion, fromRevision);
			} else if (isLong) {
				field =
						new LongField(tags, annotations, description, internalDescription, name,
								minLongValue, maxLongValue, mandatory, fromVersion, fromRevision);
			} else if (isDecimal) {
				field = new DecimalField(tags, annotations, description, internalDescription, name,
						minDecimalValue, maxDecimalValue, precision, scale, mandatory, fromVersion,
						fromRevision);
			} else {
				field =
						new SingularField(tags, annotations, description, internalDescription, name,
								mandatory, fromVersion, fromRevision);
			}
		}
		// A null type name is queued too, but parse skips it when resolving fields.
		toResolve.add(new UnresolvedField(field, fieldTypeInfo == null ? null :
				fieldTypeInfo.getType()));
		return field;
	}

	/**
	 * Get the type of a field annotated AccessibleObject
	 *
	 * @param object Field or method
	 * @return The type of the field
	 */
	java.lang.reflect.Type typeOf(AccessibleObject object) {
		if (object instanceof Method) {
			return ((Method) object).getReturnType();

		} else if (object instanceof java.lang.reflect.Field) {
			return ((java.lang.reflect.Field) object).getType();
		} else {
			// Constructors and any other AccessibleObject kinds are rejected, with the class name
			// as the message.
			throw new UnsupportedOperationException(object.getClass().getName());
		}
	}

	/**
	 * Get the generic type of a field annotated AccessibleObject
	 *
	 * @param object Field or method
	 * @return The generic type of the field
	 */
	java.lang.reflect.Type genericTypeOf(AccessibleObject object) {
		if (object instanceof Method) {
			return ((Method) object).getGenericReturnType();

		} else if (object instanceof java.lang.reflect.Field) {
			return ((java.lang.reflect.Field) object).getGenericType();
		} else {
			throw new UnsupportedOperationException(object.getClass().getName());
		}
	}

	/**
	 * A utility class to help resolve custom type fields
	 */
	private static class UnresolvedField {
		private final Field field;
		/**
		 * Type name that parse looks up; it is null when no type info was found, and such entries
		 * are skipped.
		 */
		private final String typeName;

		UnresolvedField(Field field, String typeName) {
			this.field = field;
			this.typeName = typeName;
		}

		Field getField() {
			return field;
		}

		String getTypeName() {
			return typeName;
		}
	}
}
