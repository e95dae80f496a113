/*
 * Walks the dictionary's types and writes one .kt file per structured or enum type into the target
 * directory. Structured types are built by KtBeanGenerator and enums by KtEnumGenerator. Settings
 * come from chained setters, each returning this, which must be called before generate because
 * generate reads the fields while constructing each generator. Types that are neither structured
 * nor enum produce no file.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator.kt;

import com.dalsatro.n6platform.datadictionary.beans.generator.DefaultDictionaryToJavaMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryToBeanNameConverter;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Code generator for N6 beans to the destination package <code>packageName</code> using types from <code>dictionary</code>.
 */
public class KotlinBeanGenerator {
    private final Path path;
    private final String packageName;
    private final Dictionary dictionary;

    /**
     * The defaults are DefaultDictionaryToJavaMapping for primitive types and a converter that
     * keeps the type name and ignores the namespace, so class and file names equal dictionary type
     * names.
     */
    private DictionaryPrimitiveMapping dictionaryPrimitiveMapping = new DefaultDictionaryToJavaMapping();
    private DictionaryToBeanNameConverter dictionaryToBeanNameConverter = (namespace, type) -> type;
    private boolean implementSerializable;
    /**
     * When true, structured types become Kotlin data classes with constructor properties;
     * otherwise they become open classes with properties in the body.
     */
    private boolean modelAsDataClass;
    private boolean addSwaggerAnnotations;

    public KotlinBeanGenerator(Path path, String packageName, Dictionary dictionary) {
        this.path = path;
        this.packageName = packageName;
        this.dictionary = dictionary;
    }

    public KotlinBeanGenerator dictionaryPrimitiveMapping(DictionaryPrimitiveMapping dictionaryPrimitiveMapping) {
        this.dictionaryPrimitiveMapping = dictionaryPrimitiveMapping;
        return this;
    }

    public KotlinBeanGenerator dictionaryToBeanNameConverter(DictionaryToBeanNameConverter dictionaryToBeanNameConverter) {
        this.dictionaryToBeanNameConverter = dictionaryToBeanNameConverter;
        return this;
    }

    public KotlinBeanGenerator implementSerializable(boolean implementSerializable) {
        this.implementSerializable = implementSerializable;
        return this;
    }

    public KotlinBeanGenerator modelAsDataClass(boolean modelAsDataClass) {
        this.modelAsDataClass = modelAsDataClass;
        return this;
    }

    public KotlinBeanGenerator addSwaggerAnnotations(boolean addSwaggerAnnotations) {
        this.addSwaggerAnnotations = addSwaggerAnnotations;
        return this;
    }

    public void generate() throws IOException {
        for (Type type : dictionary.getTypes()) {
            if (type instanceof StructuredType || type instanceof EnumType) {
                String program;

                // Each generator builds its whole program text in its constructor; getOutput only
                // returns it.
                if (type instanceof StructuredType) {
                    program = new KtBeanGenerator(
                            packageName,
                            dictionaryToBeanNameConverter,
                            (StructuredType) type,
                            dictionaryPrimitiveMapping,
                            implementSerializable,
                            dictionary,
                            modelAsDataClass,
                            addSwaggerAnnotations
                    ).getOutput();
                } else {
                    program = new KtEnumGenerator(
                            packageName,
                            dictionaryToBeanNameConverter,
                            (EnumType) type,
                            dictionaryPrimitiveMapping,
                            dictionary
                    ).getOutput();
                }

                // One .kt file per type, named by the converter from dictionary.getNamespace() and
                // the type name. Two types that map to the same name overwrite each other, and the
                // later one wins.
                Path file = Paths.get(this.path.toString(), dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName()) + ".kt");
                // Creates the target directory if needed before each write; an existing directory
                // is accepted.
                Files.createDirectories(this.path);
                Files.write(file, program.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
