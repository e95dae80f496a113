/*
 * A boolean config kept in an AtomicBoolean, with the same rules as the other typed configs:
 * parse, run the validators, store, then notify the listeners, and put the old value back if a
 * listener refuses.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;

import java.util.concurrent.atomic.AtomicBoolean;

public class BooleanConfig extends Config<Boolean> {

    private final AtomicBoolean value = new AtomicBoolean();

    public BooleanConfig(String value) {
        set(value);
    }

    public BooleanConfig(boolean value) {
        set(value);
    }

    public Boolean get() {
        return value.get();
    }

    /**
     * Accepts "true" or "false" in any case; null or empty is no value and reads as false.
     */
    @Override
    public void set(String string) {
        final boolean noValue = (string == null || string.isEmpty());
        final String text = noValue ? "false" : string.trim();
        // The text is trimmed first, so " TRUE " is accepted; anything else, such as "yes", throws
        // and reports the original string.
        if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
            throw new InvalidUserInput("Invalid boolean format: must be true or false", "boolean", string);
        }
        final boolean parsed = Boolean.parseBoolean(text);
        // Validators see the parsed value before anything is stored, so a refusal leaves both
        // value and flag untouched.
        notifyValidators(parsed);
        // Both the no-value flag and the value are swapped for the new ones, and the old ones are
        // kept so the undo can restore them if a listener throws.
        final boolean oldNoValue = noValueProvidedRef.getAndSet(noValue);
        final boolean old = value.getAndSet(parsed);
        notifyListeners(() -> {
            noValueProvidedRef.set(oldNoValue);
            value.set(old);
        });
    }

    public void set(boolean value) {
        set(String.valueOf(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value.get());
    }
}
