/*
 * Writes one Java source file per structured or enum type of a dictionary into a directory.
 * Structured types go to BeanGenerator, enums go to EnumGenerator, and all other types are
 * skipped. Options are set through chained setters before generate is called, which reads them
 * when it builds each generator.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator;

import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JavaBeanGenerator {
    private final Path path;
    private final String packageName;
    private final Dictionary dictionary;

    /**
     * The defaults are DefaultDictionaryToJavaMapping for primitives and a converter that returns
     * the type name unchanged and ignores the namespace.
     */
    private DictionaryPrimitiveMapping dictionaryPrimitiveMapping = new DefaultDictionaryToJavaMapping();
    private DictionaryToBeanNameConverter dictionaryToBeanNameConverter = (namespace, type) -> type;
    private boolean implementSerializable;
    private boolean useLombok;

    public JavaBeanGenerator(Path path, String packageName, Dictionary dictionary) {
        this.path = path;
        this.packageName = packageName;
        this.dictionary = dictionary;
    }

    public JavaBeanGenerator dictionaryPrimitiveMapping(DictionaryPrimitiveMapping dictionaryPrimitiveMapping) {
        this.dictionaryPrimitiveMapping = dictionaryPrimitiveMapping;
        return this;
    }

    public JavaBeanGenerator dictionaryToBeanNameConverter(DictionaryToBeanNameConverter dictionaryToBeanNameConverter) {
        this.dictionaryToBeanNameConverter = dictionaryToBeanNameConverter;
        return this;
    }

    public JavaBeanGenerator implementSerializable(boolean implementSerializable) {
        this.implementSerializable = implementSerializable;
        return this;
    }

    public JavaBeanGenerator useLombok(boolean useLombok) {
        this.useLombok = useLombok;
        return this;
    }

    public void generate() throws IOException {
        for (Type type : dictionary.getTypes()) {
            if (type instanceof StructuredType || type instanceof EnumType) {
                String program;
                if (type instanceof StructuredType) {
                    program = new BeanGenerator(
                            packageName, dictionaryToBeanNameConverter, (StructuredType) type,
                            dictionaryPrimitiveMapping, implementSerializable, dictionary, useLombok
                    ).getOutput();
                } else {
                    program = new EnumGenerator(
                            packageName, dictionaryToBeanNameConverter, (EnumType) type,
                            dictionaryPrimitiveMapping, dictionary
                    ).getOutput();
                }

                // The file name comes from the same converter call that names the class. Two types
                // that convert to the same name overwrite each other, and the later type wins.
                Path file = Paths.get(this.path.toString(), dictionaryToBeanNameConverter.getBeanName(dictionary.getNamespace(), type.getName()) + ".java");
                // Creating a directory that already exists succeeds, so this can run for every
                // type. Files.write then creates the file or truncates an existing one.
                Files.createDirectories(this.path);
                Files.write(file, program.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
