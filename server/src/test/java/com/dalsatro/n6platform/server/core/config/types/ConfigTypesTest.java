/*
 * Checks how BooleanConfig and IntegerConfig parse text, and what a failed validation does to the
 * value and the listeners.
 */
package com.dalsatro.n6platform.server.core.config.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConfigTypesTest {

    @Test
    void booleanAndIntegerParseRules() {
        assertTrue(new BooleanConfig("TRUE").get());
        // Empty text counts as false rather than as an error, while yes is rejected.
        assertFalse(new BooleanConfig("").get());
        assertThrows(InvalidUserInput.class, () -> new BooleanConfig("yes"));
        // Surrounding spaces are ignored.
        assertEquals(-3, new IntegerConfig(" -3").get());
        assertThrows(InvalidUserInput.class, () -> new IntegerConfig("1.5"));

        IntegerConfig noValue = new IntegerConfig("");
        // An empty IntegerConfig reads 0 yet still equals "", while one set to "0" does not, so
        // having no value is kept apart from zero.
        assertEquals(0, noValue.get());
        assertTrue(noValue.equalsTo(""));
        assertFalse(new IntegerConfig("0").equalsTo(""));
    }

    @Test
    void rejectedValueKeepsOldValueAndNotifiesNoListener() {
        AtomicInteger changes = new AtomicInteger();
        IntegerConfig config = new IntegerConfig(5).withListener(changes::incrementAndGet);
        config.addValidator(value -> {
            if (value < 0) throw new IllegalArgumentException("negative");
        });

        // The validator throws, so 5 stays and the listener does not run.
        assertThrows(IllegalArgumentException.class, () -> config.set("-1"));
        assertEquals(5, config.get());
        config.set("6");
        // Only the accepted set to 6 counted, and it leaves the config VOLATILE.
        assertEquals(1, changes.get());
        assertEquals(ConfigState.VOLATILE, config.getConfigState());
    }
}
