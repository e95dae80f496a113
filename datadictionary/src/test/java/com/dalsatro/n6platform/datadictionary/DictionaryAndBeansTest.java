/*
 * Tests the dictionary library through its public entry points: reading, writing and copying
 * dictionaries as JSON, shard key extension tags, dictionaries built from annotated bean classes,
 * conversion between beans and instances, Java and Kotlin bean generation, and bean validation
 * against field limits. Three tests build the same Accounts dictionary from the nested Account and
 * Owner classes, so those classes' annotations fix the expected types, precisions and mandatory
 * flags.
 */
package com.dalsatro.n6platform.datadictionary;

import com.dalsatro.n6platform.datadictionary.beans.Beans;
import com.dalsatro.n6platform.datadictionary.beans.N6Annotation;
import com.dalsatro.n6platform.datadictionary.beans.N6Field;
import com.dalsatro.n6platform.datadictionary.beans.N6Reference;
import com.dalsatro.n6platform.datadictionary.beans.N6Type;
import com.dalsatro.n6platform.datadictionary.data.ValidationError;
import com.dalsatro.n6platform.datadictionary.data.ValidationErrorType;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.json.InvalidDictionaryJson;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DictionaryAndBeansTest {

    @Test
    void readsDictionaryJson() {
        Dictionary dictionary = Dictionaries.fromJson(InstancesTest.DICTIONARY);
        DecimalField price = (DecimalField) dictionary.getEntity("Trade").getField("price");
        assertEquals(30, price.precision());
        assertEquals("Party", dictionary.getEntity("Trade").getField("counterparty").getType().getName());
        // Writes the dictionary to JSON, reads it back and copies it with version 4 and revision
        // 1. The expected list checks that the copy takes the new version and revision while
        // keeping namespace demo and the price scale of 4.
        Dictionary copy = Dictionaries.copy(Dictionaries.fromJson(Dictionaries.toJson(dictionary)), 4, 1);
        assertEquals(List.of("demo", 4, 1, 4), List.of(copy.getNamespace(), copy.getVersion(), copy.getRevision(),
                ((DecimalField) copy.getEntity("Trade").getField("price")).scale()));

        // The JSON names an undeclared field type, Nope. The reader is expected to report all
        // problems in one exception whose message starts with their count, four here.
        InvalidDictionaryJson error = assertThrows(InvalidDictionaryJson.class, () -> Dictionaries.fromJson(
                "{\"name\":\"D\",\"namespace\":\"n\",\"version\":1,\"types\":[{\"name\":\"t\",\"fields\":"
                        + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"Bad\",\"type\":\"Nope\"}]}]}"));
        assertTrue(error.getMessage().startsWith("4 errors found"), error.getMessage());
    }

    @Test
    void readsShardKeyExtensionTags() {
        Entity entity = Dictionaries.fromJson("{\"name\":\"D\",\"namespace\":\"n\",\"version\":1,\"types\":[{\"name\":\"T\","
                + "\"fields\":[{\"name\":\"id\",\"type\":\"string\",\"mandatory\":true},"
                + "{\"name\":\"region\",\"type\":\"string\",\"tags\":[\"shardKeyExtension\"]},"
                + "{\"name\":\"desk\",\"type\":\"string\",\"tags\":[\"shardKeyExtension\"]}]}]}").getEntity("T");
        // Both tagged fields come back in declaration order, region then desk. The null check in
        // the mapping shows a null entry as null instead of throwing.
        assertEquals(List.of("region", "desk"),
                Arrays.stream(entity.getShardKeyExtension()).map(f -> f == null ? null : f.getName()).collect(Collectors.toList()));
    }

    @Test
    void buildsDictionaryFromBeansAndConvertsInstances() throws Exception {
        // Owner has no N6Type annotation but is passed in, and Account's N6Reference<Owner>
        // property becomes a field typed Owner. The class-level N6Annotation becomes an entity
        // annotation, and the N6Field precision of 6 carries over.
        Dictionary dictionary = Dictionaries.fromBeans("demo", "Accounts", 1, Account.class, Owner.class);
        Entity account = dictionary.getEntity("Account");
        assertEquals("Owner", account.getField("owner").getType().getName());
        assertEquals("retail", account.getAnnotationValue("segment"));
        assertEquals(6, ((DecimalField) account.getField("balance")).precision());

        // The expected JSON lists fields as balance, id, owner and keeps the scale of 12.50. It
        // writes the reference as an object holding only the owner id, and converting back gives a
        // bean whose reference still carries O1.
        Instance instance = Instances.fromBean(account, Account.of("A1", "12.50", "O1"));
        assertEquals("{\"balance\":12.50,\"id\":\"A1\",\"owner\":{\"id\":\"O1\"}}", instance.toJson());
        assertEquals("O1", Beans.fromInstance(instance, Account.class).getOwner().getId());
    }

    @Test
    void generatesJavaAndKotlinBeans(@TempDir Path dir) throws Exception {
        Dictionary dictionary = Dictionaries.fromBeans("demo", "Accounts", 1, Account.class, Owner.class);
        // Both generators write into the same folder, one file per type and language, so four
        // files are expected. The names are sorted because a folder listing has no fixed order.
        Beans.createJavaBeanGenerator(dir, "demo.beans", dictionary).generate();
        Beans.createKotlinBeanGenerator(dir, "demo.beans", dictionary).generate();
        try (var files = Files.list(dir)) {
            assertEquals(List.of("Account.java", "Account.kt", "Owner.java", "Owner.kt"),
                    files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        String java = Files.readString(dir.resolve("Account.java"));
        // The Java source keeps the reference wrapper type for owner and repeats the class
        // annotation, and the Kotlin source declares balance as a nullable BigDecimal.
        assertTrue(java.contains("private N6Reference<Owner> owner;")
                && java.contains("@N6Annotation(name=\"segment\",value=\"retail\")"), java);
        assertTrue(Files.readString(dir.resolve("Account.kt")).contains("var balance: BigDecimal? = null"));
    }

    @Test
    void validatesBeans() {
        Dictionary dictionary = Dictionaries.fromBeans("demo", "Accounts", 1, Account.class, Owner.class);
        var validator = Beans.createDataValidator(dictionary, Account.class);
        // 1234.50 has six digits with scale 2, within balance's precision 6 and scale 2, and owner
        // is optional, so no errors are expected.
        assertEquals(List.of(), validator.validate(Account.of("A1", "1234.50", null)));
        // A null mandatory id and 12345.678, which has three fraction digits against scale 2, each
        // give one error type. A set is used so the count and order of errors do not matter.
        Set<ValidationErrorType> errors = validator.validate(Account.of(null, "12345.678", null)).stream()
                .map(ValidationError::getValidationErrorType).collect(Collectors.toSet());
        assertEquals(Set.of(ValidationErrorType.OVERFLOW, ValidationErrorType.INCORRECT_NUMBER_OF_OCCURRENCES), errors);
    }

    @Test
    void validatesDecimalLimitsOfBeans() {
        Dictionary dictionary = Dictionaries.fromJson("{\"name\":\"P\",\"namespace\":\"n\",\"version\":1,\"types\":"
                + "[{\"name\":\"Payment\",\"fields\":[{\"name\":\"fee\",\"type\":\"decimal\",\"mandatory\":true,"
                + "\"minDecimalValue\":0},{\"name\":\"tip\",\"type\":\"decimal\",\"precision\":5,\"scale\":2},"
                + "{\"name\":\"qty\",\"type\":\"long\",\"maxValue\":10},"
                + "{\"name\":\"qtys\",\"type\":\"long\",\"isArray\":true,\"maxValue\":10}]}]}");
        Payment payment = new Payment();
        payment.fee = new BigDecimal("-5");
        payment.tip = new BigDecimal("1234.567");
        payment.qty = 50L;
        payment.qtys = Arrays.asList(5L, null, 50L, 60L);
        // -5 is below fee's minimum of 0, 1234.567 does not fit precision 5 and scale 2, and qty
        // 50 is above 10. In qtys, 50 and 60 are above 10 while 5 and the null element pass. That
        // makes four range errors and one overflow, sorted so the order in which fields are
        // checked does not matter.
        assertEquals(List.of(ValidationErrorType.EXCEED_NUMBER_RANGE, ValidationErrorType.EXCEED_NUMBER_RANGE,
                        ValidationErrorType.EXCEED_NUMBER_RANGE, ValidationErrorType.EXCEED_NUMBER_RANGE,
                        ValidationErrorType.OVERFLOW),
                Beans.createDataValidator(dictionary, Payment.class).validate(payment).stream()
                        .map(ValidationError::getValidationErrorType).sorted().collect(Collectors.toList()));
    }

    /**
     * Payment has only getters, named like the dictionary fields, and the test sets its fields
     * directly.
     */
    public static class Payment {
        private BigDecimal fee;
        private BigDecimal tip;
        private Long qty;
        private List<Long> qtys;

        public BigDecimal getFee() {
            return fee;
        }

        public BigDecimal getTip() {
            return tip;
        }

        public Long getQty() {
            return qty;
        }

        public List<Long> getQtys() {
            return qtys;
        }
    }

    @N6Type
    @N6Annotation(name = "segment", value = "retail")
    public static class Account {
        private String id;
        private BigDecimal balance;
        private N6Reference<Owner> owner;

        /**
         * Builds an Account from text. The balance text must parse as a BigDecimal, and a null
         * owner id leaves the reference null.
         */
        static Account of(String id, String balance, String owner) {
            Account account = new Account();
            account.id = id;
            account.balance = new BigDecimal(balance);
            account.owner = owner == null ? null : new N6Reference<>(owner);
            return account;
        }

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

    public static class Owner {
        private String id;

        @N6Field(mandatory = true)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
