/*
 * Writes the Java source of one enum for a dictionary EnumType into an in-memory buffer, which
 * getOutput reads back. The constructor does all the work. It writes the package line and a
 * wildcard import of the annotation package. GeneratorHelper then adds the Javadoc and the @N6Type
 * annotation, and the constants follow. A value starting with a digit is not a Java identifier, so
 * its constant gets an E_ prefix. The enum then carries a String field with each raw value, which
 * value() and toString() return.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator;

import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;

import java.util.HashMap;
import java.util.stream.Stream;

/**
 * Helper class for generation of the enumerations
 * <p/>
 * See {@link  JavaBeanGenerator} documentation.
 * </p>
 */
class EnumGenerator {

    private final StringBuilder output = new StringBuilder();

    /**
     * @param packageName packageName Name
     * @param dictionaryToBeanNameConverter  is an instance  {@link DictionaryToBeanNameConverter}
     * @param enumType   enum Type
     * @param dictionaryPrimitiveMapping     mapping of primitve type
     * @param dictionary dictionary model
     */
    public EnumGenerator(String packageName, DictionaryToBeanNameConverter dictionaryToBeanNameConverter,
                         EnumType enumType, DictionaryPrimitiveMapping dictionaryPrimitiveMapping,
                         Dictionary dictionary) {
        output.append("package ").append(packageName).append(";");
        newLine(2);
        GeneratorHelper generatorHelper = new GeneratorHelper(dictionaryToBeanNameConverter, dictionaryPrimitiveMapping, dictionary);
        BeanGenerator.addImport(output, N6Type.class.getPackage().getName() + ".*");
        newLine(1);
        generatorHelper.generateJavaDoc(dictionary, output);
        // An empty flag map is passed, so no extra properties are added, unlike structured types,
        // which may add timeseriesKeyExtension.
        generatorHelper.addAnnotation(output, enumType, new HashMap<>(), "@N6Type", "", BeanGenerator.OPEN_ANNOTATION_CHAR, BeanGenerator.CLOSE_ANNOTATION_CHAR);
        // The same converted name serves the enum declaration and its constructor below.
        String beanName = dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), enumType.getName());
        output.append("public enum ").append(beanName).append(" {");
        newLine(1);
        // first suppresses the comma before the first constant, so the constants come out
        // comma-separated on one line.
        boolean first = true;
        appendTab(1);
        // Once the enum declares a String constructor, every constant must pass an argument. So if
        // any value starts with a digit, all constants get one. Example: values 1A and B give
        // E_1A("1A"), B("B"); values A and B give just A, B.
        boolean requiresStringField = Stream.of(enumType.getValues()).anyMatch(this::isNotIdentifier);
        for (String v : enumType.getValues()) {
            if (first) {
                first = false;
            } else {
                output.append(", ");
            }
            if (isNotIdentifier(v)) {
                output.append("E_").append(v).append("(\"").append(v).append("\")");
            } else {
                output.append(v);
                if (requiresStringField) {
                    output.append("(\"").append(v).append("\")");
                }
            }
        }
        if (requiresStringField) {
            // The semicolon ends the constant list; Java requires it only when members follow.
            output.append(";");
            newLine(2);
            appendTab(1).append("String value;");
            newLine(2);
            appendTab(1).append(beanName).append("(String value){");
            newLine(1);
            appendTab(2).append("this.value = value;");
            newLine(1);
            appendTab(1).append("}");
            newLine(2);
            appendTab(1).append("public String value() {");
            newLine(1);
            appendTab(2).append("return value;");
            newLine(1);
            appendTab(1).append("}");
            newLine(2);
            appendTab(1).append("@Override");
            newLine(1);
            appendTab(1).append("public String toString() {");
            newLine(1);
            appendTab(2).append("return value;");
            newLine(1);
            appendTab(1).append("}");
        }

        newLine(1);
        output.append("}");
        newLine(1);
    }


    /**
     * Method isNotIdentifier
     * value starts with a digit
     *
     * @param name enum value
     * @return whether the value starts with a digit
     */
    private boolean isNotIdentifier(String name) {
        // Precondition: name must be non-empty, since charAt(0) throws on an empty string. Only
        // the first character is checked.
        return Character.isDigit(name.charAt(0));
    }

    /**
     * Appends count indents and returns the shared buffer, so callers can chain the rest of the
     * line.
     */
    private StringBuilder appendTab(int count) {
        for (int i = 0; i < count; i++) {
            output.append(BeanGenerator.INDENT);
        }
        return output;
    }

    private void newLine(int count) {
        for (int i = 0; i < count; i++) {
            output.append("\n");
        }
    }

    public String getOutput() {
        return output.toString();
    }
}
