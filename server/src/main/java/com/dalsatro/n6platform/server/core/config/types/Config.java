package com.dalsatro.n6platform.server.core.config.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the typed config values. A value is set from its string form; validators see the parsed
 * value before it is stored, and listeners are told after; a refusal by either keeps the old value.
 */
public abstract class Config<T> {

    /**
     * Set by each subclass on every set(String): true when null or empty was given.
     */
    protected final AtomicBoolean noValueProvidedRef = new AtomicBoolean(false);

    private final List<ConfigChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ConfigChangeValidator<T>> validators = new CopyOnWriteArrayList<>();
    private volatile ConfigStateProvider configStateProvider;

    public abstract void set(String value);

    /**
     * A validator that throws stops the change, so the old value stays.
     */
    protected void notifyValidators(T value) {
        validators.forEach(validator -> validator.validate(value));
    }

    protected void notifyListeners() {
        listeners.forEach(ConfigChangedListener::configChanged);
    }

    /**
     * A listener that throws refuses the stored change: undo puts the old value back, the
     * listeners are told of it again, and the refusal is passed on.
     */
    protected void notifyListeners(Runnable undo) {
        try {
            notifyListeners();
        } catch (RuntimeException e) {
            undo.run();
            notifyListeners();
            throw e;
        }
    }

    /**
     * True when the given string stands for the current value. An empty string matches a config
     * that was given no value; null (nothing configured) matches nothing.
     */
    public boolean equalsTo(String value) {
        if (value == null) {
            return false;
        }
        return value.isEmpty() ? noValueProvidedRef.get() : value.equals(toString());
    }

    public void setConfigStateProvider(ConfigStateProvider configStateProvider) {
        this.configStateProvider = configStateProvider;
    }

    public void addListener(ConfigChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigChangedListener listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public <C extends Config<T>> C withListener(ConfigChangedListener listener) {
        addListener(listener);
        return (C) this;
    }

    public void addValidator(ConfigChangeValidator<T> validator) {
        validators.add(validator);
    }

    /**
     * A config no property or store owns is held in memory only, so it reports VOLATILE.
     */
    public ConfigState getConfigState() {
        ConfigStateProvider provider = configStateProvider;
        return provider == null ? ConfigState.VOLATILE : provider.getConfigState();
    }

    public String getStorage() {
        ConfigStateProvider provider = configStateProvider;
        return provider == null ? null : provider.getStorage();
    }
}
