package com.dalsatro.n6platform.datadictionary.beans.generator;

import com.dalsatro.n6platform.datadictionary.beans.N6Annotation;
import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Helper class for generation of the java bean
 * <p/>
 * See {@link  JavaBeanGenerator} documentation.
 * </p>
 */
class BeanGenerator {

    /**
     * Indentation used in the generated code
     */
    public static final String INDENT = "    ";
    /**
     * Definition of the open Annotation char
     */
    public static final char OPEN_ANNOTATION_CHAR = '{';
    /**
     * Definition of the close Annotation char
     */
    public static final char CLOSE_ANNOTATION_CHAR = '}';
    /**
     * Generated source code for  structured type
     */
    private final StringBuilder output = new StringBuilder();

    private final GeneratorHelper generatorHelper;

    /**
     * @param packageName package Name
     * @param dictionaryToBeanNameConverter dictionary To BeanName Converter
     * @param type structured type
     * @param dictionaryPrimitiveMapping mapping
     * @param implementSerializable implementSerializable
     * @param dictionary dictionary
     * @param useLombok use Lombok
     */
    public BeanGenerator(String packageName, DictionaryToBeanNameConverter dictionaryToBeanNameConverter, StructuredType type
            , DictionaryPrimitiveMapping dictionaryPrimitiveMapping, boolean implementSerializable, Dictionary dictionary, boolean useLombok) {

        // The helper must exist before the javadoc and annotation calls below use it.
        generatorHelper = new GeneratorHelper(dictionaryToBeanNameConverter, dictionaryPrimitiveMapping, dictionary);
        //Generate imports, javadocs and annotations for structured
        output.append("package ").append(packageName).append(";");
        newLine(2);
        // A wildcard import of the annotation package covers N6Type, N6Field and N6Annotation in
        // the generated source.
        addImport(output, N6Type.class.getPackage().getName() + ".*");
        addImport(output, dictionaryPrimitiveMapping.getDate().getName());
        addImport(output, dictionaryPrimitiveMapping.getDateTime().getName());
        addImport(output, dictionaryPrimitiveMapping.getDecimal().getName());
        // List is always imported because array fields are declared as List<...>.
        addImport(output, List.class.getName());
        if (useLombok) {
            addImport(output, "lombok.Data");
        }
        if (implementSerializable) {
            addImport(output, Serializable.class.getName());
        }
        newLine(1);
        generatorHelper.generateJavaDoc(dictionary, output);
        // TreeMap iterates keys in sorted order, so the flag order does not depend on insertion.
        Map<String, Object> flags = new TreeMap<>();
        if (type instanceof Entity) {
            Field[] timeseriesKeyExtension = ((Entity) type).getTimeSeriesKeyExtension();
            if (timeseriesKeyExtension != null) {
                // Each key extension field contributes its name. For example, fields a and b give
                // {"a", "b"}.
                String[] value = Stream.of(timeseriesKeyExtension)
                        .map(ModelElement::getName)
                        .toArray(size -> new String[timeseriesKeyExtension.length]);

                flags.put("timeseriesKeyExtension", value);
            }
        }
        // Order of output: N6Annotation lines, then @N6Type, then @Data, all ahead of the class
        // declaration.
        addN6Annotations(type.getAnnotations(), "");
        generatorHelper.addAnnotation(output, type, flags, "@N6Type", "", OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);
        if (useLombok) {
            //Lombok Annotations
            generatorHelper.addAnnotation(output, null, Collections.emptyMap(), "@Data", "", OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);
        }
        output.append("public class ").append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName()));
        if (type.getSuperType() != null) {
            // The supertype is written by its bean name, passed through getBeanName like the class name.
            output.append(" extends ").append(dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getSuperType().getName()));
        }
        if (implementSerializable) {
            output.append(" implements Serializable");
        }
        output.append(" {");
        newLine(2);
        if (implementSerializable) {
            // The UID is the dictionary version, so version 3 gives 3L and every bean of one
            // version shares that value.
            output.append(INDENT).append("private static final long serialVersionUID = ").append(dictionary.getVersion()).append("L;");
            newLine(2);
        }
        // Arrays.asList is backed by the array getFields returns, so the sort reorders that array
        // in place. A null array throws NullPointerException.
        List<Field> fields = Arrays.asList(type.getFields());
        fields.sort(Comparator.comparing(ModelElement::getName));
        for (Field n6Field : fields) {
            addField(n6Field, useLombok);
        }
        // With Lombok, @Data supplies the accessors. Setters and getters are only written without
        // it, and @N6Field then goes on each getter.
        if (!useLombok) {
            newLine(1);
            for (Field n6Field : fields) {
                addSetter(n6Field);
                addGetter(n6Field);
            }
        }
        output.append(" }");
        newLine(1);
    }

    /**
     * Generate Annotation for some structured type
     *
     * @param annotations annotations to generate
     * @param indent      indentation prefix
     */
    private void addN6Annotations(Annotation[] annotations, String indent) {
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                output.append(indent).append("@").append(N6Annotation.class.getSimpleName())
                        .append("(name=\"").append(annotation.getName()).append("\"").append(',').append("value=\"")
                        .append(annotation.getValue()).append("\")");
                newLine(1);
            }
        }
    }

    /**
     * Generate Setter for some structured type
     *
     * @param n6Field A structured field
     */
    private void addSetter(Field n6Field) {
        // A field named price gives setPrice.
        output.append(INDENT).append("public void set").append(toUpperCaseFirst(n6Field.getName())).append("(");
        output.append(getFieldType(n6Field)).append(" ").append(n6Field.getName());
        output.append("){");
        newLine(1);
        output.append(INDENT + INDENT).append("this.").append(n6Field.getName()).append(" = ").append(n6Field.getName()).append(";");
        newLine(1);
        output.append(INDENT).append("}");
        newLine(2);
    }

    /**
     * Generate Getter for some structured type
     *
     * @param n6Field A structured field
     */
    private void addGetter(Field n6Field) {
        // Annotations go on the getter, so they sit on a method rather than a field when Lombok is
        // off.
        Map<String, Object> flags = generatorHelper.fieldAnnotationFlags(n6Field);
        addN6Annotations(n6Field.getAnnotations(), INDENT);
        generatorHelper.addAnnotation(output, n6Field, flags, "@N6Field", INDENT, OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);
        output.append(INDENT).append("public ").append(getFieldType(n6Field)).append(" get").append(toUpperCaseFirst(n6Field.getName())).append("() {");
        newLine(1);
        output.append(INDENT + INDENT).append("return ").append(n6Field.getName()).append(";");
        newLine(1);
        output.append(INDENT).append("}");
        newLine(2);
    }

    /**
     * Adds the field to the java bean, with its annotations when lombok is used
     *
     * @param n6Field    field to add
     * @param useLombok  whether lombok is used
     */
    private void addField(Field n6Field, boolean useLombok) {
        // With Lombok no getter is generated, so the field itself carries the N6Annotation and
        // @N6Field lines, with a blank line before each field.
        if (useLombok) {
            newLine(1);
            Map<String, Object> flags = generatorHelper.fieldAnnotationFlags(n6Field);
            addN6Annotations(n6Field.getAnnotations(), INDENT);
            generatorHelper.addAnnotation(output, n6Field, flags, "@N6Field", INDENT, OPEN_ANNOTATION_CHAR, CLOSE_ANNOTATION_CHAR);
        }
        output.append(INDENT).append("private ").append(getFieldType(n6Field)).append(" ").append(n6Field.getName()).append(";");
        newLine(1);
    }

    /**
     * Evaluate native type for java
     *
     * @param n6Field A structured field
     * @return type in native java
     */
    private String getFieldType(Field n6Field) {
        String typeName = generatorHelper.getTypeName(n6Field.getType());
        // Array fields become a List of the mapped type, e.g. List<BigDecimal> for decimals under
        // the default mapping.
        return n6Field.isArray() ? "List<" + typeName + ">" : typeName;
    }

    /**
     * Method newLine
     *
     * @param n number of NewLine
     */
    private void newLine(int n) {
        // Math.max guards negative counts, which String.repeat would reject with
        // IllegalArgumentException.
        output.append("\n".repeat(Math.max(0, n)));
    }

    public String getOutput() {
        return output.toString();
    }

    /**
     * Converts the first character to upper case
     *
     * @param text text to convert
     * @return text with upper case first character
     */
    private String toUpperCaseFirst(String text) {
        // Null or empty text is returned unchanged. For example, "price" becomes "Price".
        return text != null && !text.isEmpty() ? Character.toUpperCase(text.charAt(0)) + text.substring(1) : text;
    }

    /**
     * Adds an import to a StringBuilder
     *
     * @param output StringBuilder
     * @param name   name of the import
     */
    public static void addImport(StringBuilder output, String name) {
        output.append("import ").append(name).append(";\n");
    }
}
