/*
 * An int config kept in an AtomicInteger: the text is parsed, the validators run on the number,
 * then it is stored and the listeners are told, with the old value put back if a listener refuses.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;

import java.util.concurrent.atomic.AtomicInteger;

public class IntegerConfig extends Config<Integer> {

    private final AtomicInteger value = new AtomicInteger();

    public IntegerConfig(String value) {
        set(value);
    }

    public IntegerConfig(int value) {
        set(String.valueOf(value));
    }

    public Integer get() {
        return value.get();
    }

    /**
     * Takes a whole number; null or empty is no value and reads as 0.
     */
    @Override
    public void set(String string) {
        final boolean noValue = (string == null || string.isEmpty());
        final int number;
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; "4.2", or a number outside int
            // range such as 3000000000, throws and is reported as invalid input.
            number = noValue ? 0 : Integer.parseInt(string.trim());
        } catch (NumberFormatException e) {
            throw new InvalidUserInput("Invalid integer format: must be whole number", "integer", string);
        }
        notifyValidators(number);
        // The old flag and number are kept so that the undo can restore both together.
        final boolean oldNoValue = noValueProvidedRef.getAndSet(noValue);
        final int old = value.getAndSet(number);
        notifyListeners(() -> {
            noValueProvidedRef.set(oldNoValue);
            value.set(old);
        });
    }

    @Override
    public String toString() {
        return String.valueOf(value.get());
    }
}
