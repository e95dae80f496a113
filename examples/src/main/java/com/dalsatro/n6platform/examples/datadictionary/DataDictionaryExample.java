/*
 * Walks through the data dictionary library in six printed steps. It reads a dictionary from a
 * resource, parses and prints trade instances, makes a CBOR round trip, builds a dictionary from
 * the nested bean classes, generates Java and Kotlin sources from it, and validates a bean. Steps
 * four to six share the dictionary built from Account and Owner.
 */
package com.dalsatro.n6platform.examples.datadictionary;

import com.dalsatro.n6platform.datadictionary.Dictionaries;
import com.dalsatro.n6platform.datadictionary.beans.Beans;
import com.dalsatro.n6platform.datadictionary.beans.N6Field;
import com.dalsatro.n6platform.datadictionary.beans.N6Reference;
import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs each job of the data dictionary library once and prints what it gave.
 * Argument: the folder for generated bean sources (default: a new temporary folder).
 */
public class DataDictionaryExample {

    public static void main(String[] args) throws Exception {
        // Without an argument, a new folder with the prefix beans is created in the system
        // temporary folder.
        Path out = args.length > 0 ? Paths.get(args[0]) : Files.createTempDirectory("beans");

        // Resources are looked up relative to this class, so dictionary.json and trades.json sit
        // in its package folder.
        Dictionary dictionary = Dictionaries.fromJson(resource("dictionary.json"));
        System.out.println("1. dictionary " + dictionary.getName() + " v" + dictionary.getVersion() + ": "
                + Arrays.stream(dictionary.getTypes()).map(Type::getName).collect(Collectors.joining(", ")));

        List<Instance> trades = Instances.parse(dictionary.getEntity("Trade"), resource("trades.json"));
        System.out.println("2. " + trades.size() + " instances as JSON: " + Instances.serialize(trades));

        // The CBOR bytes are read back with the format named, then printed as JSON for comparison
        // with step 2.
        byte[] cbor = Instances.serializeToCbor(trades.stream());
        List<Instance> fromCbor = Instances.parse(dictionary.getEntity("Trade"), new ByteArrayInputStream(cbor),
                DeserializeOptions.defaults().dataFormat(Format.CBOR));
        System.out.println("3. CBOR " + cbor.length + " bytes, read back: " + Instances.serialize(fromCbor));

        Dictionary beans = Dictionaries.fromBeans("demo", "Accounts", 1, Account.class, Owner.class);
        // Prints each entity as its name followed by its field:type pairs in brackets.
        System.out.println("4. dictionary from beans: " + Arrays.stream(beans.getEntities())
                .map(e -> e.getName() + Arrays.stream(e.getFields()).map(f -> f.getName() + ":" + f.getType().getName())
                        .collect(Collectors.joining(", ", "(", ")")))
                .collect(Collectors.joining(", ")));

        // Java and Kotlin go to separate subfolders, so the walk lists both, with paths shown
        // relative to the output folder.
        Beans.createJavaBeanGenerator(out.resolve("java"), "demo.beans", beans).generate();
        Beans.createKotlinBeanGenerator(out.resolve("kotlin"), "demo.beans", beans).generate();
        // The walk stream holds open folder handles, and the try closes it.
        try (Stream<Path> files = Files.walk(out)) {
            System.out.println("5. generated: " + files.filter(Files::isRegularFile).map(out::relativize)
                    .map(Path::toString).sorted().collect(Collectors.joining(", ")) + " in " + out);
        }

        // The account has no id and a balance with three fraction digits against scale 2. These
        // are the inputs validatesBeans expects to give an occurrence error and an overflow.
        Account account = new Account();
        account.setBalance(new BigDecimal("12345.678"));
        account.setOwner(new N6Reference<>("O1"));
        System.out.println("6. validation: " + Beans.createDataValidator(beans, Account.class).validate(account));
    }

    private static String resource(String name) throws Exception {
        // getResourceAsStream gives null for a missing resource, so readAllBytes would then throw
        // a NullPointerException. The bytes are decoded as UTF-8.
        try (InputStream in = DataDictionaryExample.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @N6Type(description = "A bank account")
    public static class Account {
        private String id;
        private BigDecimal balance;
        private N6Reference<Owner> owner;

        @N6Field(mandatory = true)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @N6Field(mandatory = true, precision = 6, scale = 2)
        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }

        public N6Reference<Owner> getOwner() {
            return owner;
        }

        public void setOwner(N6Reference<Owner> owner) {
            this.owner = owner;
        }
    }

    @N6Type(description = "An account owner")
    public static class Owner {
        private String id;
        private String name;

        @N6Field(mandatory = true)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * name is limited by a maxLength of 40.
         */
        @N6Field(maxLength = 40)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
