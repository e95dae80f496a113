/*
 * Holds a single string setting with validation, change notification with rollback, comma
 * splitting and environment substitution.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.util.basic.StringUtils;
import lombok.val;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class StringConfig extends Config<String> implements EnvSubstitutable {

    private final AtomicReference<String> stringValue = new AtomicReference<>();

    public StringConfig(String value) {
        set(value);
    }

    @Override
    public void set(String string) {
        // Validators run before anything changes; the rollback callback given to listeners
        // restores both the previous value and the previous no-value flag.
        notifyValidators(string);
        final boolean oldNoValue = noValueProvidedRef.getAndSet(string == null || string.isEmpty());
        final String old = this.stringValue.getAndSet(string);
        notifyListeners(() -> {
            noValueProvidedRef.set(oldNoValue);
            this.stringValue.set(old);
        });
    }

    public String get() {
        return stringValue.get();
    }

    @Override
    public String toString() {
        return get();
    }

    /** Split string into parts separated by comma; blank string, empty string and null value return an empty list */
    public List<String> split() {
        val s = get();
        // Parts are not trimmed ("a, b" gives "a" and " b"), trailing empty parts are dropped by
        // String.split, and the returned list is fixed-size.
        return StringUtils.isBlank(s) ? Collections.emptyList() : Arrays.asList(s.split(","));
    }

    /** Split and return set, remove duplications */
    public Set<String> splitAsSet() {
        return new HashSet<>(split());
    }

    @Override
    public void initEnv(String environment) {
        // Writes the substituted value directly, without running validators or notifying
        // listeners.
        final String value = substituteEnv(stringValue.get(), environment);
        stringValue.set(value);
    }
}
