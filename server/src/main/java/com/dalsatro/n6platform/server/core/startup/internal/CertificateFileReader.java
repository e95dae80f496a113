/*
 * Scans a directory for private key and certificate files and returns one map per matched pair,
 * holding both file texts. Any null or non-directory path yields an empty list. Otherwise, one
 * pass sorts file names by extension and a second pass reads each pair.
 */
package com.dalsatro.n6platform.server.core.startup.internal;

import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds one map per private key file with a matching certificate file in a directory, pairing
 * files by the name before the last dot.
 */
public class CertificateFileReader {


    /**
     * For a directory holding server.key, server.cert and client.key, the result has one map,
     * built from the server files. Entries come out in HashMap order, so their order is
     * unspecified. A read failure is passed through Guards.unchecked rather than being declared.
     */
    public static List<Map<String, Object>> extractCertificatesFromDir(String sslCertificatePath) {
        List<Map<String, Object>> certificateMaps = new ArrayList<>();
        if (sslCertificatePath == null) {
            return certificateMaps;
        }

        boolean directory = Files.isDirectory(Path.of(sslCertificatePath));
        if (!directory) {
            return certificateMaps;
        }

        List<Path> fileNames;
        // The try-with-resources closes the directory stream, which holds an open handle until
        // closed.
        try (Stream<Path> listing = Guards.unchecked((CheckedComputable<Stream<Path>>) () -> Files.list(Path.of(sslCertificatePath)))) {
            fileNames = listing.collect(Collectors.toList());
        }
        Map<String, String> keys = new HashMap<>();
        Map<String, String> certs = new HashMap<>();
        for (Path filePath : fileNames) {
            String fileName = filePath.getFileName().toString();
            // The last dot splits the name, so a.b.key pairs under a.b, and names without a dot
            // are skipped.
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                String name = fileName.substring(0, index);
                String extension = fileName.substring(index + 1);
                if ("key".equals(extension)) {
                    keys.put(name, fileName);
                } else if ("cert".equals(extension)) {
                    certs.put(name, fileName);
                }
            }
        }

        // Keys without a certificate are skipped, and certificates without a key are never looked
        // at.
        for (String k : keys.keySet()) {
            if (!certs.containsKey(k)) {
                continue;
            }
            String certificates = Guards.unchecked((CheckedComputable<String>) () -> Files.readString(Paths.get(sslCertificatePath + FileSystems.getDefault().getSeparator() + certs.get(k))));
            Map<String, Object> certMap = new HashMap<>();
            // Both texts are trimmed, dropping surrounding whitespace and trailing newlines.
            certMap.put("privateKey", Guards.unchecked((CheckedComputable<String>) () -> Files.readString(Paths.get(sslCertificatePath + FileSystems.getDefault().getSeparator() + keys.get(k)))).trim());
            certMap.put("certificate", certificates.trim());
            certMap.put("keystorePath", "");
            certificateMaps.add(certMap);
        }

        return certificateMaps;
    }


}
