/*
 * Holds the settings for a TLS listener as config objects that can change at runtime, assembled
 * through a Builder whose setters each store one value and whose build() calls the private
 * constructor. The constructor copies every builder field, rejects a config that is enabled but
 * has neither a key store nor key store info, and hooks the port, enabled and protocol configs so
 * that a change to any of them notifies every listener added with addListener. Getters return the
 * config objects themselves, so callers read the current value when they use it rather than a
 * snapshot taken at build time.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.google.common.collect.Lists;
import com.dalsatro.n6platform.server.core.config.KeyStoreInfo;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import java.security.KeyStore;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SslConfig {

    private final IntegerConfig port;
    private final BooleanConfig enabled;
    private final StringConfig protocol;
    private final KeyStore keyStore;
    private final KeyStoreInfo keyStoreInfo;
    private final BooleanConfig stsIncludeSubdomains;
    private final DurationConfig stsMaxAgeDuration;
    private final StringConfig includeCipherSuites;
    private final StringConfig excludeCipherSuites;
    private final StringConfig includeProtocols;
    private final StringConfig excludeProtocols;
    private final BooleanConfig enableSessionCaching;
    private final IntegerConfig sslSessionCacheSize;
    private final IntegerConfig sslSessionTimeout;
    private final BooleanConfig enableSNIHostCheck;

    /**
     * Only changes to port, enabled or protocol reach these listeners; edits to cipher suites,
     * session or STS configs raise no notification here. A CopyOnWriteArrayList lets listeners be
     * added while a notification is iterating, and each notification walks the list as it stands
     * at that moment, so listeners added after construction still hear later changes.
     */
    private final List<ConfigChangedListener> listeners = new CopyOnWriteArrayList<>();

    private SslConfig(Builder builder) {
        this.port = builder.port;
        this.enabled = builder.enabled;
        this.protocol = builder.protocol;
        this.keyStore = builder.keyStore;
        this.keyStoreInfo = builder.keyStoreInfo;
        this.stsIncludeSubdomains = builder.stsIncludeSubdomains;
        this.stsMaxAgeDuration = builder.stsMaxAgeDuration;
        this.includeCipherSuites = builder.includeCipherSuites;
        this.excludeCipherSuites = builder.excludeCipherSuites;
        this.enableSessionCaching = builder.enableSessionCaching;
        this.sslSessionCacheSize = builder.sslSessionCacheSize;
        this.sslSessionTimeout = builder.sslSessionTimeout;
        this.enableSNIHostCheck = builder.enableSNIHostCheck;
        this.includeProtocols = builder.includeProtocols;
        this.excludeProtocols = builder.excludeProtocols;
        // Enabled must be non-null, since get() is called on it; the builder defaults it to false,
        // but enabled(null) would fail here. The value is read only once, so if enabled later
        // turns true with no key store, this check does not run again.
        if (enabled.get() && keyStoreInfo == null && keyStore == null)
            throw new IllegalArgumentException("Keystore not configured");

        // Port and protocol have no builder default and may be null, hence the filter; each of
        // these configs gets one callback that fans out to all registered listeners.
        Lists.<Config> newArrayList(port, enabled, protocol).stream()
                .filter(Objects::nonNull)
                .forEach(config -> config.addListener(() -> listeners.forEach(ConfigChangedListener::configChanged)));
    }

    public static Builder builder() {
        return new Builder();
    }

    public IntegerConfig getPort() {
        return port;
    }

    public BooleanConfig getEnabled() {
        return enabled;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyStoreInfo getKeyStoreInfo() {
        return keyStoreInfo;
    }

    /**
     * Stricter than the constructor check: key store info counts only if its own isValid() passes,
     * while a raw KeyStore counts just by being present.
     */
    public boolean hasValidKeyStore() {
        return keyStore != null || (keyStoreInfo != null && keyStoreInfo.isValid());
    }

    public BooleanConfig getStsIncludeSubdomains() {
        return stsIncludeSubdomains;
    }

    public DurationConfig getStsMaxAgeDuration() {
        return stsMaxAgeDuration;
    }

    public StringConfig getProtocol() {
        return protocol;
    }

    public void addListener(ConfigChangedListener configChangedListener) {
        this.listeners.add(configChangedListener);
    }

    public StringConfig getExcludeCipherSuites() {
        return excludeCipherSuites;
    }

    public StringConfig getIncludeCipherSuites() {
        return includeCipherSuites;
    }

    public StringConfig getIncludeProtocols() {
        return includeProtocols;
    }

    public StringConfig getExcludeProtocols() {
        return excludeProtocols;
    }

    public BooleanConfig getEnableSessionCaching() {
        return enableSessionCaching;
    }

    public IntegerConfig getSslSessionCacheSize() {
        return sslSessionCacheSize;
    }

    public IntegerConfig getSslSessionTimeout() {
        return sslSessionTimeout;
    }

    /**
     * A missing port config or a value of 0 both fall back to the caller's port. Example: with
     * defaultPort 8443, a port config of 0 gives 8443, a port config of 9443 gives 9443, and no
     * port config gives 8443.
     */
    public int resolvedSslPort(int defaultPort) {
        IntegerConfig  portConfig = getPort();
        return portConfig == null || portConfig.get() == 0? defaultPort: portConfig.get();
    }

    public BooleanConfig getEnableSNIHostCheck() {
        return enableSNIHostCheck;
    }

    /**
     * Starts with enabled false, session caching true, cache size and timeout -1 and SNI host
     * check false; every other field stays null unless set, and passing null to a setter replaces
     * a default with null.
     */
    public static class Builder {

        private IntegerConfig port;
        private BooleanConfig enabled = new BooleanConfig(false);
        private StringConfig protocol;
        private KeyStore keyStore;
        private KeyStoreInfo keyStoreInfo;
        private DurationConfig stsMaxAgeDuration;
        private BooleanConfig stsIncludeSubdomains;
        private StringConfig includeCipherSuites;
        private StringConfig excludeCipherSuites;
        private StringConfig includeProtocols;
        private StringConfig excludeProtocols;
        private BooleanConfig enableSessionCaching = new BooleanConfig(true);
        private IntegerConfig sslSessionCacheSize = new IntegerConfig(-1);
        private IntegerConfig sslSessionTimeout = new IntegerConfig(-1);
        private BooleanConfig enableSNIHostCheck = new BooleanConfig(false);

        private Builder() {

        }

        public Builder port(IntegerConfig port) {
            this.port = port;
            return this;
        }

        public Builder enabled(BooleanConfig enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder keyStoreInfo(KeyStoreInfo keyStoreInfo) {
            this.keyStoreInfo = keyStoreInfo;
            return this;
        }

        public Builder protocol(StringConfig protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder stsMaxAgeDuration(DurationConfig stsMaxAgeDuration) {
            this.stsMaxAgeDuration = stsMaxAgeDuration;
            return this;
        }

        public Builder stsIncludeSubdomains(BooleanConfig stsIncludeSubdomains) {
            this.stsIncludeSubdomains = stsIncludeSubdomains;
            return this;
        }

        public Builder keyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
            return this;
        }

        public Builder includeCipherSuites(StringConfig includeCipherSuites) {
            this.includeCipherSuites = includeCipherSuites;
            return this;
        }

        public Builder excludeCipherSuites(StringConfig excludeCipherSuites) {
            this.excludeCipherSuites = excludeCipherSuites;
            return this;
        }

        public Builder includeProtocols(StringConfig includeProtocols) {
            this.includeProtocols = includeProtocols;
            return this;
        }

        public Builder excludeProtocols(StringConfig excludeProtocols) {
            this.excludeProtocols = excludeProtocols;
            return this;
        }

        public Builder sslSessionCacheSize(IntegerConfig sslSessionCacheSize) {
            this.sslSessionCacheSize = sslSessionCacheSize;
            return this;
        }

        public Builder sslSessionTimeout(IntegerConfig sslSessionTimeout) {
            this.sslSessionTimeout = sslSessionTimeout;
            return this;
        }

        public Builder enableSNIHostCheck(BooleanConfig enableSNIHostCheck) {
            this.enableSNIHostCheck = enableSNIHostCheck;
            return this;
        }

        public Builder enableSessionCaching(BooleanConfig enableSessionCaching) {
            this.enableSessionCaching = enableSessionCaching;
            return this;
        }

        /**
         * Throws IllegalArgumentException from the constructor when enabled is true but neither
         * keyStore nor keyStoreInfo was set.
         */
        public SslConfig build() {
            return new SslConfig(this);
        }

    }


}
