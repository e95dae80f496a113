/*
 * Builds Kotlin source for one dictionary enum type in the constructor: package line, one wildcard
 * import, header doc, an optional @N6Type line and an enum class with one constant per value. A
 * value starting with a digit cannot be a Kotlin identifier, so it gets an "E_" prefix. When that
 * happens, the whole enum carries the original text in a value property.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator.kt;

import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryToBeanNameConverter;
import com.dalsatro.n6platform.datadictionary.beans.generator.GeneratorHelper;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;

import java.util.HashMap;
import java.util.stream.Stream;

class KtEnumGenerator {
    private final StringBuilder output = new StringBuilder();

    public KtEnumGenerator(
            String packageName, DictionaryToBeanNameConverter dictionaryToBeanNameConverter, EnumType type,
            DictionaryPrimitiveMapping dictionaryPrimitiveMapping,
            Dictionary dictionary
    ) {

        output.append("package ").append(packageName);
        newLine(2);

        GeneratorHelper generatorHelper = new GeneratorHelper(dictionaryToBeanNameConverter, dictionaryPrimitiveMapping, dictionary);

        KtBeanGenerator.addImport(output, N6Type.class.getPackage().getName() + ".*");
        newLine(1);

        generatorHelper.generateJavaDoc(dictionary, output);
        // The flags map starts empty, so @N6Type is written only when the type has a description,
        // an internal description or tags.
        generatorHelper.addAnnotation(output, type, new HashMap<>(), "@N6Type", "", KtBeanGenerator.OPEN_ANNOTATION_CHAR, KtBeanGenerator.CLOSE_ANNOTATION_CHAR);

        String beanName = dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName());

        // A single non-identifier value switches every constant to the string-carrying form. With
        // values A and 1M, the body is A("A"), E_1M("1M"), followed by a semicolon and a toString
        // override returning "A" or "1M".
        boolean requiresStringField = Stream.of(type.getValues()).anyMatch(this::isNotIdentifier);
        output.append("enum class ").append(beanName);

        if (requiresStringField) {
            output.append("(val value: String)");
        }

        output.append(" {");
        newLine(2);

        boolean first = true;
        // The first constant is indented here and each later one after its separating comma; an
        // empty value list leaves only this indent.
        appendTab(1);

        for (String value : type.getValues()) {
            if (first) {
                first = false;
            } else {
                output.append(",\n");
                appendTab(1);
            }
            if (isNotIdentifier(value)) {
                output.append("E_").append(value).append("(\"").append(value).append("\")");
            } else {
                output.append(value);
                if (requiresStringField) {
                    output.append("(\"").append(value).append("\")");
                }
            }
        }

        // The semicolon ends the constant list so the member declaration can follow.
        if (requiresStringField) {
            output.append(";");
            newLine(2);
            appendTab(1).append("override fun toString(): String = value");
        }

        newLine(1);
        output.append("}");
        newLine(1);
    }

    /**
     * Only the first character is checked, and an empty value makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    private boolean isNotIdentifier(String s) {
        // first char in identifiers is a letter or underscore, so if it's a digit then it's not an identifier
        return Character.isDigit(s.charAt(0));
    }

    private StringBuilder appendTab(int n) {
        for (int i = 0; i < n; i++) {
            output.append(KtBeanGenerator.INDENT);
        }
        return output;
    }

    private void newLine(int n) {
        for (int i = 0; i < n; i++) {
            output.append("\n");
        }
    }

    public String getOutput() {
        return output.toString();
    }
}
