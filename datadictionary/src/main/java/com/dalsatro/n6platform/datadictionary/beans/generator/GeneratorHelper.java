/*
 * Turns dictionary model elements into text fragments for generated sources: type names for
 * fields, annotation argument lists, @N6Annotation lines and a header doc comment.
 * fieldAnnotationFlags builds a sorted map of constraint flags for a field. addAnnotation adds the
 * element's descriptions and tags to that same map, and generate then renders it as
 * "annotation(key = value, ...)". All output is appended to a StringBuilder owned by the caller,
 * so the order of the caller's calls fixes the layout of the generated file. The three constructor
 * arguments are used only by getTypeName.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator;

import com.dalsatro.n6platform.datadictionary.beans.N6Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import org.unbescape.java.JavaEscape;

public final class GeneratorHelper {
    private final DictionaryToBeanNameConverter dictionaryToBeanNameConverter;
    private final DictionaryPrimitiveMapping dictionaryPrimitiveMapping;
    private final Dictionary dictionary;

    public GeneratorHelper(
            DictionaryToBeanNameConverter dictionaryToBeanNameConverter,
            DictionaryPrimitiveMapping dictionaryPrimitiveMapping,
            Dictionary dictionary) {
        this.dictionaryToBeanNameConverter = dictionaryToBeanNameConverter;
        this.dictionaryPrimitiveMapping = dictionaryPrimitiveMapping;
        this.dictionary = dictionary;
    }

    /**
     * Dictionary primitive names map to the simple class name configured in the mapping. Any other
     * name is resolved through the converter with the dictionary namespace, and entity types are
     * wrapped as references. With an identity converter, an entity named "Trade" yields
     * "N6Reference<Trade>", while a non-entity type "Leg" yields "Leg".
     */
    public String getTypeName(Type type) {
        return switch (type.getName()) {
            case "string" -> dictionaryPrimitiveMapping.getString().getSimpleName();
            case "boolean" -> dictionaryPrimitiveMapping.getBoolean().getSimpleName();
            case "long" -> dictionaryPrimitiveMapping.getLong().getSimpleName();
            case "decimal" -> dictionaryPrimitiveMapping.getDecimal().getSimpleName();
            case "date" -> dictionaryPrimitiveMapping.getDate().getSimpleName();
            case "dateTime" -> dictionaryPrimitiveMapping.getDateTime().getSimpleName();
            default -> {
                String beanName = dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName());
                yield type instanceof Entity ? "N6Reference<" + beanName + ">" : beanName;
            }
        };
    }

    /**
     * Returns a TreeMap, so flags are rendered in alphabetical key order, for example
     * "fromVersion" before "internal" before "maxLength". A flag is present only when the field's
     * value differs from its default, so an unconstrained optional field yields an empty map.
     */
    public Map<String, Object> fieldAnnotationFlags(Field n6Field) {
        Map<String, Object> flags = new TreeMap<>();

        if (n6Field.isInternal()) {
            flags.put("internal", true);
        }

        collectArrayLengthConstraint(n6Field, flags);
        collectCharLengthConstraint(n6Field, flags);
        collectLongConstraint(n6Field, flags);
        collectDecimalConstraint(n6Field, flags);

        // A version or revision of 0 is the default and is left out.
        if (n6Field.getFromVersion() != 0) {
            flags.put("fromVersion", n6Field.getFromVersion());
        }
        if (n6Field.getFromRevision() != 0) {
            flags.put("fromRevision", n6Field.getFromRevision());
        }
        return flags;
    }

    /**
     * Array fields describe cardinality by occurrence counts, where 0 and -1 are the unbounded
     * defaults and are skipped. "mandatory" is written only for singular fields, so a mandatory
     * array field gets no such key here.
     */
    private static void collectArrayLengthConstraint(Field n6Field, Map<String, Object> flags) {
        if (n6Field instanceof ArrayField arrayField) {
            if (arrayField.getMinOccurrences() != 0) {
                flags.put("minOccurrences", arrayField.getMinOccurrences());
            }
            if (arrayField.getMaxOccurrences() != -1) {
                flags.put("maxOccurrences", arrayField.getMaxOccurrences());
            }
        } else if (n6Field instanceof SingularField && n6Field.isMandatory()) {
            flags.put("mandatory", true);
        }
    }

    /**
     * Length bounds use the same sentinels as occurrences: 0 for no minimum and -1 for no maximum.
     */
    private static void collectCharLengthConstraint(Field n6Field, Map<String, Object> flags) {
        if (n6Field instanceof LengthConstraintField stringField) {
            if (stringField.getMinLength() != 0) {
                flags.put("minLength", stringField.getMinLength());
            }
            if (stringField.getMaxLength() != -1) {
                flags.put("maxLength", stringField.getMaxLength());
            }
        }
    }

    /**
     * The full long range is the default, so only a narrower bound is emitted.
     */
    private static void collectLongConstraint(Field n6Field, Map<String, Object> flags) {
        if (n6Field instanceof LongConstraintField longField) {
            if (longField.getMinValue() != Long.MIN_VALUE) {
                flags.put("minValue", longField.getMinValue());
            }
            if (longField.getMaxValue() != Long.MAX_VALUE) {
                flags.put("maxValue", longField.getMaxValue());
            }
        }
    }

    /**
     * Decimal bounds are compared with the class defaults and written as doubles, so the emitted
     * literal is the double nearest the BigDecimal. Precision and scale use Integer.MIN_VALUE to
     * mean unset.
     */
    private static void collectDecimalConstraint(Field n6Field, Map<String, Object> flags) {
        if (n6Field instanceof DecimalConstraintField decimalField) {
            if (!decimalField.minValue().equals(DecimalConstraintField.DEFAULT_MIN_VALUE)) {
                flags.put("minDecimalValue", decimalField.minValue().asBigDecimal().doubleValue());
            }
            if (!decimalField.maxValue().equals(DecimalConstraintField.DEFAULT_MAX_VALUE)) {
                flags.put("maxDecimalValue", decimalField.maxValue().asBigDecimal().doubleValue());
            }
            if (decimalField.precision() != Integer.MIN_VALUE) {
                flags.put("precision", decimalField.precision());
            }
            if (decimalField.scale() != Integer.MIN_VALUE) {
                flags.put("scale", decimalField.scale());
            }
        }
    }

    /**
     * Applies Java string-literal escaping, so quotes, backslashes and line breaks in descriptions
     * stay inside the quoted value that generate writes.
     */
    private static String escape(String text) {
        return JavaEscape.escapeJava(text);
    }

    public void addN6Annotations(StringBuilder output, Annotation[] annotations, String indent) {
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                output
                        .append(indent).append("@").append(N6Annotation.class.getSimpleName())
                        .append("(name=\"").append(annotation.getName())
                        .append("\",value=\"").append(annotation.getValue()).append("\")");
                newLine(output, 1);
            }
        }
    }

    /**
     * Negative counts are clamped to zero, because String.repeat throws on a negative count.
     */
    private void newLine(StringBuilder output, int n) {
        output.append("\n".repeat(Math.max(0, n)));
    }

    /**
     * The element's texts are put into the caller's flags map, so the map passed in is modified. A
     * null element writes the bare annotation name on its own line and ignores flags.
     */
    public void addAnnotation(
            StringBuilder output,
            ModelElement modelElement, Map<String, Object> flags,
            String annotation, String indent, char openAnnotationChar, char closeAnnotationChar
    ) {
        if (modelElement == null) {
            output
                    .append(indent)
                    .append(annotation).append("\n");
            return;
        } else {
            if (modelElement.getDescription() != null && !modelElement.getDescription().isEmpty()) {
                flags.put("description", escape(modelElement.getDescription()));
            }
            if (modelElement.getInternalDescription() != null && !modelElement.getInternalDescription().isEmpty()) {
                flags.put("internalDescription", escape(modelElement.getInternalDescription()));
            }
            if (modelElement.getTags() != null && modelElement.getTags().length > 0) {
                flags.put("tags", modelElement.getTags());
            }
        }
        // If flags is still empty here, generate writes nothing, so an element without
        // constraints, descriptions or tags gets no annotation line.
        generate(output, flags, annotation, indent, openAnnotationChar, closeAnnotationChar);
    }

    private static void generate(
            StringBuilder output, Map<String, Object> flags,
            String annotation, String indent, char openAnnotationChar, char closeAnnotationChar
    ) {
        if (!flags.isEmpty()) {
            output.append(indent);
            output.append(annotation).append("(");
            boolean first = true;
            for (Map.Entry<String, Object> entry : flags.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    output.append(", ");
                }
                output.append(entry.getKey()).append(" = ");
                Object value = entry.getValue();
                if (value instanceof String) {
                    output.append("\"").append(value).append("\"");
                } else if (value instanceof String[]) {
                    output.append(openAnnotationChar);
                    boolean firstElement = true;
                    for (String arrayVal : (String[]) value) {
                        if (firstElement) {
                            firstElement = false;
                        } else {
                            output.append(", ");
                        }
                        output.append("\"").append(arrayVal).append("\"");
                    }
                    output.append(closeAnnotationChar);
                } else {
                    output.append(value);
                }
            }
            output.append(")\n");
        }
    }

    public void generateJavaDoc(Dictionary dictionary, StringBuilder output) {
        output
                .append("/**\n * @author generated for dictionary ").append(dictionary.getNamespace())
                .append(" ").append(dictionary.getVersion())
                .append(".").append(dictionary.getRevision()).append("\n")
                .append(" * @since ").append(DateTimeFormatter.ofPattern("MM/dd/yyyy").format(LocalDate.now())).append("\n")
                .append(" */\n");
    }
}
