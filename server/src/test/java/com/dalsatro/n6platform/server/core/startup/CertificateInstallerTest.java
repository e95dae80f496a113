package com.dalsatro.n6platform.server.core.startup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateInstallerTest {

    private static final String KEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgt96o3MMY5bgfhOqk\n" +
            "Otknu3CwvK93Nm9Z4vP9pLewbAehRANCAAQYNc3vp/bt3eEj+DRoBs2WtaLvBREl\n" +
            "DI0EaH0hgElDJDJdOynE2/xPWY0vNkOCz7nQAGFixbct1vH/pUQS7hYo\n" +
            "-----END PRIVATE KEY-----\n";

    private static final String CERT =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBmzCCAUGgAwIBAgIUfSd9jsVhQkQfrr/W2RWRNQkXkw4wCgYIKoZIzj0EAwIw\n" +
            "IjEUMBIGA1UEAwwLVGVzdC5TZXJ2ZXIxCjAIBgNVBAoMAVQwIBcNMjYxMjE3MDQx\n" +
            "NzAwWhgPMjEyNjExMjMwNDE3MDBaMCIxFDASBgNVBAMMC1Rlc3QuU2VydmVyMQow\n" +
            "CAYDVQQKDAFUMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEGDXN76f27d3hI/g0\n" +
            "aAbNlrWi7wURJQyNBGh9IYBJQyQyXTspxNv8T1mNLzZDgs+50ABhYsW3Ldbx/6VE\n" +
            "Eu4WKKNTMFEwHQYDVR0OBBYEFApUJ3HCiKx8F4PAgFKNdXwh2fGAMB8GA1UdIwQY\n" +
            "MBaAFApUJ3HCiKx8F4PAgFKNdXwh2fGAMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZI\n" +
            "zj0EAwIDSAAwRQIhAK/Kp1dOIowI7U+FwmiLwq73o8NXgdlFOmwQasjYt1sDAiA/\n" +
            "EURC16ISNQqn0Cfeg71GI+jpaXHmbVm4H9NtTt30WA==\n" +
            "-----END CERTIFICATE-----\n";

    @Test
    void plainPemPairGoesToKeyStoreAndLoneCertificateToTrustStore(@TempDir Path dir) throws Exception {
        String keyStore = dir.resolve("server.p12").toString();
        String trustStore = dir.resolve("trust.jks").toString();
        CertificateInstaller installer = new CertificateInstaller(null, null, null, null, keyStore, "changeit", trustStore, "secret");
        String base64Cert = Base64.getEncoder().encodeToString(CERT.getBytes(StandardCharsets.US_ASCII));

        // The key as a certificate folder gives it: PEM text, not Base64.
        installer.install(base64Cert, KEY);
        installer.install(base64Cert, null);

        assertTrue(KeyStore.getInstance(new File(keyStore), "changeit".toCharArray()).isKeyEntry("test.server"));
        assertTrue(KeyStore.getInstance(new File(trustStore), "secret".toCharArray()).isCertificateEntry("test.server"));
    }
}
