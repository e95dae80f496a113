/*
 * Provides the file and comparison operations of CloudPropertiesService on top of readProperties
 * and writeProperties, which concrete subclasses supply. Export writes an escaped key=value file
 * and import loads one back before passing it to writeProperties. Copy reads one directory path
 * and writes its contents to another. Diff and common use Guava's Maps.difference on two loaded
 * Properties and render the result as plain text. The config path comes from the CONFIG_PATH
 * environment variable when it is set, otherwise from the constructor argument, and is checked
 * only when getConfigPath is called.
 */
package com.dalsatro.n6platform.cloud.properties;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCloudPropertiesService implements CloudPropertiesService {

    private static final String CONFIG_PATH_FROM_ENV = "CONFIG_PATH";
    private final String configPath;

    /**
     * The environment variable wins over the argument. A null or blank argument is accepted here
     * and only rejected later by getConfigPath.
     */
    public AbstractCloudPropertiesService(String configPath) {
        this.configPath = System.getenv(CONFIG_PATH_FROM_ENV) != null ? System.getenv(CONFIG_PATH_FROM_ENV) : configPath;
    }

    /**
     * Fails at construction when CONFIG_PATH is unset, unlike the one-argument constructor.
     */
    public AbstractCloudPropertiesService() {
        if (System.getenv(CONFIG_PATH_FROM_ENV) == null) {
            throw new IllegalArgumentException("Required system variable not set: CONFIG_PATH");
        }
        this.configPath = System.getenv(CONFIG_PATH_FROM_ENV);
    }

    /**
     * The extension check runs before the file is opened, so a wrong name creates no file.
     * newBufferedWriter writes UTF-8 and truncates an existing file.
     */
    @Override
    public final void exportProperties(String dirPath, Path exportFile) {
        if (!exportFile.getFileName().toString().endsWith(".properties")) {
            throw new IllegalArgumentException("File extension is invalid or missing: " + exportFile.getFileName());
        }
        try (BufferedWriter writer = Files.newBufferedWriter(exportFile)) {
            Properties properties = readProperties(dirPath);
            StringBuilder sb = new StringBuilder();
            // Pairs are written in hash order, with keys and values escaped so that they load
            // back the same way through importProperties.
            properties.forEach((k, v) -> {
                sb.append(escape(k, true)).append("=").append(escape(v, false)).append("\n");
            });
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException e) {
            // I/O failures from either reading or writing are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loading completes and the reader closes before writeProperties is called, so a file that
     * fails to parse writes nothing to the directory.
     */
    @Override
    public final void importProperties(String dirPath, Path importFile) {
        Properties properties = new Properties();
        // The file is read as UTF-8, matching Files.newBufferedWriter used by export.
        try (BufferedReader reader = Files.newBufferedReader(importFile)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        writeProperties(dirPath, properties);
    }

    /**
     * Unlike diff and common, this does not check the paths for blank values; they go straight to
     * readProperties and writeProperties.
     */
    @Override
    public final void copyProperties(String sourceDirPath, String targetDirPath) {
        Properties sourceProperties = readProperties(sourceDirPath);
        writeProperties(targetDirPath, sourceProperties);
    }

    @Override
    public final String diffProperties(String sourceDirPath, String targetDirPath) {
        // Blank paths are rejected before either directory is read.
        validateDirPaths(sourceDirPath, targetDirPath);
        Properties sourceProperties = readProperties(sourceDirPath);
        Properties targetProperties = readProperties(targetDirPath);
        return findDiff(sourceProperties, targetProperties, sourceDirPath, targetDirPath);
    }

    @Override
    public final void exportDiffProperties(String sourceDirPath, String targetDirPath,  Path outputDiffFile) {
        validateDirPaths(sourceDirPath, targetDirPath);
        // The output file is opened before the properties are read and receives exactly the text
        // diffProperties would return.
        try (BufferedWriter writer = Files.newBufferedWriter(outputDiffFile)) {
            Properties sourceProperties = readProperties(sourceDirPath);
            Properties targetProperties = readProperties(targetDirPath);
            String result = findDiff(sourceProperties, targetProperties, sourceDirPath,  targetDirPath);
            writer.write(result);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String commonProperties(String sourceDirPath, String targetDirPath) {
        validateDirPaths(sourceDirPath, targetDirPath);
        Properties sourceProperties = readProperties(sourceDirPath);
        Properties targetProperties = readProperties(targetDirPath);
        return findCommon(sourceProperties, targetProperties);
    }

    /**
     * Keeps only keys present in both maps with equal values. Source {a=1, b=2} and target {a=1,
     * b=3} give "Common properties: \na=1\n". The raw MapDifference assumes every value is a
     * String.
     */
    private String findCommon(Properties sourceProperties, Properties targetProperties) {
        StringBuilder resultDiff = new StringBuilder();
        MapDifference difference = Maps.difference(sourceProperties, targetProperties);
        Map<String, String> kvMap = difference.entriesInCommon();
        resultDiff.append("Common properties: ").append("\n");
        kvMap.forEach((k, v) -> {
            resultDiff.append(k).append("=").append(v).append("\n");
        });
        return resultDiff.toString();
    }

    /**
     * Builds three groups in this order: keys with different values, keys only in the source, then
     * keys only in the target. A missing side is shown as a single space. Source {a=1, c=5} and
     * target {a=2, d=7} give "a=1<==>a=2", "c=5<==>c= " and "d= <==>d=7" after the two header
     * lines.
     */
    private String findDiff(Properties sourceProperties, Properties targetProperties, String sourceDir, String targetDir) {
        StringBuilder resultDiff = new StringBuilder();
        MapDifference difference = Maps.difference(sourceProperties, targetProperties);
        Map<String, MapDifference.ValueDifference<String>> kvDifference = difference.entriesDiffering();
        resultDiff.append("Difference :").append("\n");
        resultDiff.append("sourceDir(").append(sourceDir).append(")").append("<-->").append("targetDir(").append(targetDir).append(")").append("\n");
        kvDifference.entrySet().forEach(kvd -> {
            String key = kvd.getKey(), left, right;
            MapDifference.ValueDifference<String> value = kvd.getValue();
            left = value.leftValue();
            right = value.rightValue();
            resultDiff.append(key).append("=").append(left)
                    .append("<==>")
                    .append(key).append("=").append(right).append("\n");
        });
        difference.entriesOnlyOnLeft().forEach((key, value) -> {
            resultDiff.append(key).append("=").append(value)
                    .append("<==>")
                    .append(key).append("=").append(" ").append("\n");
        });
        difference.entriesOnlyOnRight().forEach((key, value) -> {
            resultDiff.append(key).append("=").append(" ")
                    .append("<==>")
                    .append(key).append("=").append(value).append("\n");
        });
        return resultDiff.toString();
    }

    /**
     * Escapes what Properties.load would otherwise read as separators, comment markers or line
     * breaks. Characters outside ASCII pass through unchanged and rely on the UTF-8 writer and
     * reader.
     */
    private static String escape(Object o, boolean isKey) {
        String s = String.valueOf(o);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\f': out.append("\\f"); break;
                case '=': case ':': case '#': case '!': out.append('\\').append(c); break;
                // Keys escape every space, because an unescaped space ends the key. Values escape
                // only a leading space, because load strips leading whitespace from values. Key "a
                // b" becomes "a\ b" and value " x y" becomes "\ x y".
                case ' ': out.append(i == 0 || isKey ? "\\ " : " "); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Null or blank paths throw IllegalStateException, naming which side is empty.
     */
    private void validateDirPaths(String sourceDirPath, String targetDirPath) {
        if (StringUtils.isBlank(sourceDirPath)) {
            throw new IllegalStateException("Source directory path is empty.");
        }
        if (StringUtils.isBlank(targetDirPath)) {
            throw new IllegalStateException("Target directory path is empty.");
        }
    }

    /**
     * Meant for subclasses. The check happens here rather than at construction, so a missing path
     * is reported on first use.
     */
    protected String getConfigPath() {
        if (configPath == null || StringUtils.isBlank(configPath)) {
            throw new IllegalStateException("Config path not defined. Please set using property or environment variable.");
        }
        return configPath;
    }

}
