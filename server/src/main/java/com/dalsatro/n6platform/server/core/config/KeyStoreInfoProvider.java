package com.dalsatro.n6platform.server.core.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

/**
 * Builds keystore info from module properties.
 */
@Singleton
public class KeyStoreInfoProvider {

    public static final String SERVER_CORE_SSL_KEY_STORE_PATH = "Server.core.ssl.keyStorePath";
    public static final String SERVER_CORE_SSL_TRUST_STORE_PATH = "Server.core.ssl.trustStorePath";
    public static final String SERVER_CORE_SSL_TRUST_STORE_PASSWORD = "Server.core.ssl.trustStorePassword";
    public static final String SERVER_CORE_SSL_CERTIFICATE_FILE_PATH = "Server.core.ssl.certificate.path";
    public static final String SERVER_CORE_SSL_KEY_STORE_PASSWORD = "Server.core.ssl.keyStorePassword";
    /**
     * The keystore password when SERVER_CORE_SSL_KEY_STORE_PASSWORD is not set.
     */
    public static final String SERVER_CORE_SSL_KEY_STORE_PASSWORD_VAL = "changeit";

    private final StringConfig keyStorePath;
    private final StringConfig keyStoreType;
    private final StringConfig keyStorePassword;

    /**
     * The path, password and type come from module properties. The keys named by the trust-store
     * and certificate constants are not read here.
     */
    @Inject
    public KeyStoreInfoProvider(@ModuleProperty(SERVER_CORE_SSL_KEY_STORE_PATH) StringConfig keyStorePath,
                                @ModuleProperty(SERVER_CORE_SSL_KEY_STORE_PASSWORD) StringConfig keyStorePassword,
                                @ModuleProperty("Server.core.ssl.keyStoreType") StringConfig keyStoreType) {
        this.keyStorePassword = keyStorePassword;
        this.keyStorePath = keyStorePath;
        this.keyStoreType = keyStoreType;
    }

    /**
     * Each call builds a new KeyStoreInfo around the same shared config objects.
     */
    public KeyStoreInfo getKeyStoreInfo() {
        return new KeyStoreInfo(keyStorePath, keyStorePassword, keyStoreType);
    }
}
