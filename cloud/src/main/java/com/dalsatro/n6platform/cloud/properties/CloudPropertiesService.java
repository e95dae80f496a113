/*
 * Contract for reading, writing, copying and comparing sets of properties addressed by a directory
 * path string, extending ConfiguredPropertiesProvider. AbstractCloudPropertiesService implements
 * the export, import, copy, diff and common operations by combining readProperties and
 * writeProperties.
 */
package com.dalsatro.n6platform.cloud.properties;

import com.dalsatro.n6platform.server.core.config.ConfiguredPropertiesProvider;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;

public interface CloudPropertiesService extends ConfiguredPropertiesProvider {

    /**
     * Called by every comparison and export operation in AbstractCloudPropertiesService, once for
     * each directory involved.
     */
    Properties readProperties(String dirPath);

    void exportProperties(String dirPath, Path exportFile);

    String readValue(String dirPath, String key);

    void writeProperties(String dirPath, Properties properties);

    void importProperties(String dirPath, Path importFile);

    void writeValue(String dirPath, String key, String value);

    void deleteKeys(String dirPath, Collection<String> keys);

    void copyProperties(String sourceDirPath, String targetDirPath);

    String diffProperties(String sourceDirPath, String targetDirPath);

    void exportDiffProperties(String sourceDir, String targetDir, Path tmpDiffFile);

    String commonProperties(String sourceDir, String targetDir);

}
