/*
 * Holds the keystore file, password and type settings and checks whether the keystore file can be
 * found.
 */
package com.dalsatro.n6platform.server.core.config;

import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.File;

public class KeyStoreInfo {
    private final StringConfig keyStoreFile;
    private final StringConfig keyStoreType;
    private final StringConfig keyStorePass;

    public KeyStoreInfo(StringConfig keyStoreFile, StringConfig keyStorePass, StringConfig keyStoreType) {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePass = keyStorePass;
        this.keyStoreType = keyStoreType;
    }

    public StringConfig getKeyStoreFile() {
        return keyStoreFile;
    }

    public StringConfig getKeyStorePass() {
        return keyStorePass;
    }

    public StringConfig getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * Only the file setting is checked: the path must be non-blank and exist on disk, and the
     * password and type are not looked at. Because the path is read each call, the result can
     * change if the file appears or disappears.
     */
    public boolean isValid() {
        String filePath = getKeyStoreFile().get();

        return !StringUtils.isBlank(filePath) && new File(filePath).exists();
    }
}
