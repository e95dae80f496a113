package com.dalsatro.n6platform.server.core.startup.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Writes certificates into a key store or a trust store. Certificates may be PEM or DER, a chain
 * included; private keys PKCS#8, PEM or DER. A store file that exists is added to, else it is
 * created: JKS when its name ends in ".jks", else PKCS12. A store without a path is left alone.
 */
public class InstallCert {

    private final String keyStoreFile;
    private final char[] keyStorePwd;
    private final String trustStoreFile;
    private final char[] trustStorePwd;

    public InstallCert(String keyStoreFile, String keyStorePwd, String trustStoreFile, String trustStorePwd) {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePwd = keyStorePwd == null ? new char[0] : keyStorePwd.toCharArray();
        this.trustStoreFile = trustStoreFile;
        this.trustStorePwd = trustStorePwd == null ? new char[0] : trustStorePwd.toCharArray();
    }

    /**
     * Each certificate of the chain becomes a trusted entry under its own alias.
     */
    public void installCrtToTrustStore(byte[] cert) throws Exception {
        if (trustStoreFile == null) {
            return;
        }
        KeyStore trustStore = load(trustStoreFile, trustStorePwd);
        for (Certificate certificate : parseCertificate(cert)) {
            trustStore.setCertificateEntry(getCertAlias((X509Certificate) certificate), certificate);
        }
        store(trustStore, trustStoreFile, trustStorePwd);
    }

    /**
     * The key and its chain go under the alias of the first certificate, protected by the key store
     * password.
     */
    public void installCrtToKeyStore(byte[] cert, byte[] privateKey) throws Exception {
        if (keyStoreFile == null) {
            return;
        }
        Certificate[] chain = parseCertificate(cert).toArray(new Certificate[0]);
        KeyStore keyStore = load(keyStoreFile, keyStorePwd);
        keyStore.setKeyEntry(getCertAlias((X509Certificate) chain[0]), parsePrivateKey(privateKey, chain[0]), keyStorePwd, chain);
        store(keyStore, keyStoreFile, keyStorePwd);
    }

    public static Collection<? extends Certificate> parseCertificate(byte[] cert) throws CertificateException {
        Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(cert));
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificate found");
        }
        return certificates;
    }

    /**
     * The subject's common name in lower case, or the whole subject name when it has none. Renewed
     * certificates of one subject share the alias.
     */
    public static String getCertAlias(X509Certificate cert) {
        String subject = cert.getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString().toLowerCase(Locale.ROOT);
                }
            }
        } catch (Exception e) {
            // not a parsable name, the whole subject serves
        }
        return subject.toLowerCase(Locale.ROOT);
    }

    private static PrivateKey parsePrivateKey(byte[] privateKey, Certificate certificate) throws Exception {
        byte[] der = privateKey;
        String text = new String(privateKey, StandardCharsets.US_ASCII);
        if (text.contains("-----BEGIN")) {
            List<String> body = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                if (!line.startsWith("-----") && !line.isBlank()) {
                    body.add(line.trim());
                }
            }
            der = Base64.getDecoder().decode(String.join("", body));
        }
        // The key has the algorithm of the certificate's public key, e.g. RSA or EC.
        return KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static KeyStore load(String file, char[] password) throws Exception {
        File storeFile = new File(file);
        if (storeFile.exists()) {
            return KeyStore.getInstance(storeFile, password);
        }
        KeyStore keyStore = KeyStore.getInstance(file.toLowerCase(Locale.ROOT).endsWith(".jks") ? "JKS" : "PKCS12");
        keyStore.load(null, password);
        return keyStore;
    }

    private static void store(KeyStore keyStore, String file, char[] password) throws Exception {
        File storeFile = new File(file);
        if (storeFile.getParentFile() != null) {
            storeFile.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(storeFile)) {
            keyStore.store(out, password);
        }
    }
}
