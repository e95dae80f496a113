/*
 * Serves configuration from a local properties file instead of a remote service, and needs no
 * login or resources.
 */
package com.dalsatro.n6platform.server.core.startup.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class FileConfigProvider implements ConfigProvider {
    private static final String CONFIG_PROPERTIES = "CONFIG_PROPERTIES";
    private static final String MIO_HOME = "MIO_HOME";

    private static final String CERTIFICATE_KEY = "Server.core.ssl.certificate.path";


    @Override
    public Map<String, Object> getConfig(Map<String, Object> accessMap, String pkg, String module, String version, String filter) throws Exception {
        String separator = FileSystems.getDefault().getSeparator();

        String mioHomeProperties = Environment.resolveEnvVal(MIO_HOME, ".") + separator + "config" + separator + "config.properties";
        String propertiesFilePath = Environment.resolveEnvVal(FileConfigProvider.CONFIG_PROPERTIES, mioHomeProperties);

        Path path = Paths.get(propertiesFilePath).toAbsolutePath();

        try (FileInputStream inStream = new FileInputStream(path.toFile())) {
            Properties properties = new Properties();
            properties.load(inStream);
            Map<String, Object> retMap = new HashMap<>();
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Keys are converted to strings, and values are kept as the loaded strings.
                retMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            // Certificates are read from /ssl unless the properties name another directory; a path
            // that is not a directory gives an empty list.
            String certificatePath = (String) Optional.ofNullable(properties.get(CERTIFICATE_KEY)).orElse("/ssl");
            retMap.put("certificates", CertificateFileReader.extractCertificatesFromDir(certificatePath));
            // The launcher writes this text to <MIO_HOME>/config/config.properties, where the server reads it.
            retMap.put("configProperties", new String(java.nio.file.Files.readAllBytes(path)));

            return retMap;
        }
    }

    @Override
    public void close() throws IOException {
        //Do nothing
    }

    @Override
    public Map<String, Object> login() {
        // There are no credentials, so this returns an empty, mutable access map.
        return new HashMap<>();
    }
}
