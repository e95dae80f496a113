/*
 * Builds the Kotlin source for one structured dictionary type entirely in the constructor: package
 * line, conditional imports, header doc, @N6Annotation and @N6Type lines, then a class with one
 * nullable property per field. Fields are sorted first, and addField renders each one using
 * GeneratorHelper for its flags and annotations. The class is either a data class with constructor
 * properties or an open class with body properties. getOutput returns the accumulated text.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator.kt;

import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryToBeanNameConverter;
import com.dalsatro.n6platform.datadictionary.beans.generator.GeneratorHelper;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

public class KtBeanGenerator {
    public static final String INDENT = "    ";
    /**
     * Kotlin annotation arrays use square brackets, so these are passed to GeneratorHelper for
     * String[] values such as tags.
     */
    public static final char OPEN_ANNOTATION_CHAR = '[';
    public static final char CLOSE_ANNOTATION_CHAR = ']';

    private final StringBuilder output = new StringBuilder();
    private final GeneratorHelper generatorHelper;
    private final boolean addJacksonAnnotations;

    /**
     * @param addJacksonAnnotations also add @JsonProperty for the mandatory fields
     */
    public KtBeanGenerator(
            String packageName,
            DictionaryToBeanNameConverter dictionaryToBeanNameConverter,
            StructuredType type,
            DictionaryPrimitiveMapping dictionaryPrimitiveMapping,
            boolean implementSerializable,
            Dictionary dictionary,
            boolean modelAsDataClass,
            boolean addJacksonAnnotations) {

        this.addJacksonAnnotations = addJacksonAnnotations;
        generatorHelper = new GeneratorHelper(dictionaryToBeanNameConverter, dictionaryPrimitiveMapping, dictionary);

        // key-like fields (id, name, asOf, time series) sort first
        Function<Field, Integer> customSort = new Function<>() {
            @Override
            public Integer apply(Field field) {
                String fieldName = field.getName();
                if (
                        "id".equals(fieldName) ||
                                "name".equals(fieldName) ||
                                "asOf".equals(fieldName) ||
                                field.isTimeSeries()
                ) {
                    return -1;
                }
                return 0;
            }
        };

        List<Field> fields = Arrays.asList(type.getFields());
        // Ties are broken by fromVersion, then by name. For fields amount (version 0), id (version
        // 1) and asOf (version 0), the order is asOf, id, amount. Arrays.asList is backed by the
        // array from getFields, so this sort reorders that array.
        fields.sort(Comparator.comparing(customSort).thenComparing(Field::getFromVersion).thenComparing(ModelElement::getName));

        // Date, date-time and decimal classes are imported only when some field uses that
        // category.
        boolean hasDateField = fields.stream().anyMatch(field -> field.getType().getTypeCategory() == TypeCategory.Date);
        boolean hasDateTimeField = fields.stream().anyMatch(field -> field.getType().getTypeCategory() == TypeCategory.DateTime);
        boolean hasDecimalField = fields.stream().anyMatch(field -> field.getType().getTypeCategory() == TypeCategory.Decimal);

        output.append("package ").append(packageName);
        newLine(2);
        // This wildcard imports the package of N6Type, which also holds N6Annotation used in the
        // generated annotations.
        addImport(true, output, N6Type.class.getPackage().getName() + ".*");
        addImport(hasDateField, output, dictionaryPrimitiveMapping.getDate().getName());
        addImport(hasDateTimeField, output, dictionaryPrimitiveMapping.getDateTime().getName());
        addImport(hasDecimalField, output, dictionaryPrimitiveMapping.getDecimal().getName());
        addImport(implementSerializable, output, Serializable.class.getName());
        addImport(addJacksonAnnotations, output, "com.fasterxml.jackson.annotation.JsonProperty");
        newLine(1);

        generatorHelper.generateJavaDoc(dictionary, output);

        Map<String, Object> flags = new TreeMap<>();
        // Entities with a time-series key extension carry its field names as a String array flag,
        // rendered as a bracketed list in @N6Type.
        if (type instanceof Entity) {
            Field[] timeseriesKeyExtension = ((Entity) type).getTimeSeriesKeyExtension();
            if (timeseriesKeyExtension != null && timeseriesKeyExtension.length > 0) {
                String[] value = Stream.of(timeseriesKeyExtension).map(ModelElement::getName).toArray(String[]::new);
                flags.put("timeseriesKeyExtension", value);
            }
        }

        generatorHelper.addN6Annotations(output, type.getAnnotations(), "");
        generatorHelper.addAnnotation(output, type, flags, "@N6Type", "", OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);

        if (modelAsDataClass) {
            // Kotlin data classes need at least one constructor parameter, so a type with no
            // fields falls back to a plain class.
            output
                    .append(fields.isEmpty() ? "class " : "data class ")
                    .append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName()))
                    .append("(");
            newLine(2);
            // Counts down so every field but the last gets a trailing comma; with three fields the
            // checks are 2 > 0, 1 > 0 and 0 > 0.
            int fCount = fields.size() - 1;
            for (Field n6Field : fields) {
                addField(n6Field, fCount-- > 0);
            }
            output.append(")");
            if (type.getSuperType() != null) {
                // The supertype is invoked with "()", so the parent needs a no-argument
                // constructor.
                output.append(" : ").append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getSuperType().getName())).append("()");
            }
            if (implementSerializable) {
                // With a supertype, Serializable joins the list after a comma; without one, it
                // starts the list with a colon.
                output.append(type.getSuperType() != null ? ", Serializable" : " : Serializable");
            }
        } else {
            output
                    .append("open class ")
                    .append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName()));
            if (type.getSuperType() != null) {
                output.append(" : ").append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getSuperType().getName())).append("()");
            }
            if (implementSerializable) {
                output.append(type.getSuperType() != null ? ", Serializable" : " : Serializable");
            }

            output.append(" {");
            newLine(2);

            if (implementSerializable) {
                // serialVersionUID is taken from the dictionary version.
                output
                        .append(INDENT).append("companion object {\n")
                        .append("   private const val serialVersionUID: Long = ").append(dictionary.getVersion()).append("L").append("\n")
                        .append("      }");
                newLine(2);
            }

            for (Field n6Field : fields) {
                addField(n6Field, false);
            }

            output.append(" }");
            newLine(1);
        }
    }

    /**
     * dataClass only controls the trailing comma; the open-class branch always passes false.
     */
    private void addField(Field n6Field, boolean dataClass) {
        Map<String, Object> flags = generatorHelper.fieldAnnotationFlags(n6Field);

        generatorHelper.addN6Annotations(output, n6Field.getAnnotations(), INDENT);
        generatorHelper.addAnnotation(output, n6Field, flags, "@N6Field", INDENT, OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);
        if (addJacksonAnnotations && n6Field.isMandatory()) {
            output
                    .append(INDENT).append("@JsonProperty(\"").append(n6Field.getName())
                    .append("\", access = JsonProperty.Access.READ_WRITE, required = true) ");
            newLine(1);
        }

        // Every property is a nullable var defaulting to null, so instances can be created without
        // arguments even when fields are mandatory.
        output
                .append(INDENT).append("var ").append(n6Field.getName()).append(": ").append(getFieldType(n6Field)).append("? = null");
        if (dataClass) {
            output.append(",");
        }
        newLine(2);
    }

    private String getFieldType(Field n6Field) {
        String typeName = generatorHelper.getTypeName(n6Field.getType());
        // Array fields become a List of the element type name.
        return n6Field.isArray() ? "List<" + typeName + ">" : typeName;
    }

    private void newLine(int n) {
        output.append("\n".repeat(Math.max(0, n)));
    }

    public String getOutput() {
        return output.toString();
    }

    /**
     * KtEnumGenerator also uses this for its unconditional import.
     */
    public static void addImport(StringBuilder output, String name) {
        addImport(true, output, name);
    }

    public static void addImport(boolean addImport, StringBuilder output, String name) {
        if (addImport) {
            output.append("import ").append(name).append("\n");
        }
    }
}
