/*
 * Tests reading and writing dictionary instances as JSON and CBOR against a small Trading
 * dictionary. It covers round trips that must give back the exact input text, boolean arrays,
 * projections of nested structs, decimal arrays in CBOR, and rejection of bad values with and
 * without validation. DictionaryAndBeansTest also uses the DICTIONARY text.
 */
package com.dalsatro.n6platform.datadictionary;

import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeException;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.instance.serialization.cbor.CBORDecimalFormat;
import com.dalsatro.n6platform.datadictionary.instance.serialization.cbor.CBOROptions;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InstancesTest {

    /**
     * Side is an enum, Party and Trade are entities, and counterparty refers to Party. price
     * allows 30 digits, 4 of them after the point.
     */
    static final String DICTIONARY = """
            {"name": "Trading", "namespace": "demo", "version": 3, "types": [
              {"name": "Side", "type": "Enum", "constants": [{"name": "BUY"}, {"name": "SELL"}]},
              {"name": "Party", "type": "Entity", "fields": [{"name": "id", "type": "string", "mandatory": true}]},
              {"name": "Trade", "type": "Entity", "fields": [
                {"name": "id", "type": "string", "mandatory": true},
                {"name": "side", "type": "Side"},
                {"name": "price", "type": "decimal", "precision": 30, "scale": 4},
                {"name": "quantity", "type": "long"},
                {"name": "checks", "type": "boolean", "isArray": true},
                {"name": "counterparty", "type": "Party"},
                {"name": "tradeDate", "type": "date"}]}]}""";

    /**
     * The first record has an id with an escaped quote and newline, a price too large for a long,
     * a reference and a date given as a number. The second leaves out quantity, counterparty and
     * tradeDate, and has an empty array and a price with a trailing zero.
     */
    static final String TRADES = "[{\"id\":\"T\\\"1\\n\",\"side\":\"BUY\",\"price\":123456789012345678901.5000,\"quantity\":300,"
            + "\"checks\":[true,false,false],\"counterparty\":{\"id\":\"P1\"},\"tradeDate\":1715904000000},"
            + "{\"id\":\"T2\",\"side\":\"SELL\",\"price\":0.40,\"checks\":[]}]";

    /**
     * JUnit creates a new test object for each test by default, so each test gets its own parsed
     * entity.
     */
    private final Entity trade = Dictionaries.fromJson(DICTIONARY).getEntity("Trade");

    @Test
    void jsonRoundTrip() {
        List<Instance> instances = Instances.parse(trade, TRADES);
        // Serializing back must reproduce the text exactly, so field order, decimal scale, escapes
        // and the empty array all have to survive.
        assertEquals(TRADES, Instances.serialize(instances));
        assertEquals("T\"1\n", instances.get(0).getId());
        // For a reference field, getString gives the referenced id, P1.
        assertEquals("P1", instances.get(0).getString("counterparty"));
        assertEquals("0.40", instances.get(1).getDecimal("price").asString());
    }

    @Test
    void booleanArrayKeepsTrailingFalseValues() {
        Instance instance = Instances.parseOne(trade, "{\"id\":\"T\",\"checks\":[true,false,false]}");
        assertEquals(List.of(true, false, false), instance.getList("checks", Boolean.class));
        // Trailing false values are kept, so the list stays at length 3 and a lone false is not
        // dropped.
        assertEquals(List.of(false), Instances.parseOne(trade, "{\"id\":\"T\",\"checks\":[false]}").getList("checks", Boolean.class));
    }

    @Test
    void projectsNestedStructFields() {
        Entity t = Dictionaries.fromJson("""
                {"name": "P", "namespace": "demo", "version": 1, "types": [
                  {"name": "C", "type": "Struct", "fields": [{"name": "x", "type": "long"}, {"name": "y", "type": "long"}]},
                  {"name": "B", "type": "Struct", "fields": [{"name": "c", "type": "C"}, {"name": "z", "type": "long"}]},
                  {"name": "T", "type": "Entity", "fields": [
                    {"name": "id", "type": "string", "mandatory": true}, {"name": "b", "type": "B"}]}]}""").getEntity("T");
        String json = "[{\"id\":\"A\",\"b\":{\"c\":{\"x\":1,\"y\":2},\"z\":3}}]";
        // Projecting b.c.x keeps only the path down to x and drops y and z. Projecting b keeps the
        // whole struct, so the output equals the input.
        assertEquals("[{\"id\":\"A\",\"b\":{\"c\":{\"x\":1}}}]", Instances.serialize(
                Instances.parse(t, json, DeserializeOptions.defaults().projections(List.of("b.c.x")))));
        assertEquals(json, Instances.serialize(Instances.parse(t, json, DeserializeOptions.defaults().projections(List.of("b")))));
    }

    @Test
    void cborRoundTrip() {
        List<Instance> instances = Instances.parse(trade, TRADES);
        // Every decimal format is tried, and the format name is the failure message so a failing
        // format is named.
        for (CBORDecimalFormat format : CBORDecimalFormat.values()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Instances.serializeToCbor(instances.stream(), CBOROptions.defaults().decimalFormat(format), out);
            // The bytes are CBOR, so the data format must be set to read them back.
            List<Instance> read = Instances.parse(trade, new ByteArrayInputStream(out.toByteArray()),
                    DeserializeOptions.defaults().dataFormat(Format.CBOR));
            assertEquals(TRADES, Instances.serialize(read), format.name());
        }
    }

    @Test
    void cborRoundTripOfDecimalArray() {
        Entity p = Dictionaries.fromJson("""
                {"name": "P", "namespace": "demo", "version": 1, "types": [{"name": "P", "type": "Entity", "fields": [
                  {"name": "id", "type": "string", "mandatory": true},
                  {"name": "ps", "type": "decimal", "isArray": true}]}]}""").getEntity("P");
        // The array mixes a scale of 2, a negative integer and a scale of 3, and it is read back
        // with validation on.
        String json = "[{\"id\":\"A\",\"ps\":[1.25,-3,0.001]}]";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Instances.serializeToCbor(Instances.parse(p, json).stream(), CBOROptions.defaults(), out);
        assertEquals(json, Instances.serialize(Instances.parse(p, new ByteArrayInputStream(out.toByteArray()),
                DeserializeOptions.defaults().dataFormat(Format.CBOR).validate(true))));
    }

    @Test
    void rejectsInvalidInstances() {
        // A malformed decimal and a value that is no Side constant fail even without validation.
        assertThrows(DeserializeException.class, () -> Instances.parseOne(trade, "{\"id\":\"T\",\"price\":\"1.2.3\"}"));
        assertThrows(DeserializeException.class, () -> Instances.parseOne(trade, "{\"id\":\"T\",\"side\":\"HOLD\"}"));
        DeserializeOptions validate = DeserializeOptions.defaults().validate(true);
        // With validation on, a missing mandatory id fails, and 0.12345 fails because it has five
        // fraction digits against scale 4.
        assertThrows(DeserializeException.class, () -> Instances.parseOne(trade, "{\"side\":\"BUY\"}", validate));
        assertThrows(DeserializeException.class, () -> Instances.parseOne(trade, "{\"id\":\"T\",\"price\":0.12345}", validate));
    }
}
