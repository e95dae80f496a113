/*
 * Installs base64-encoded certificates into a key store or trust store through InstallCert, using
 * KmsCyptoUtils to decrypt store passwords and private keys when they are not plain text. The
 * constructor builds both helpers once per store, install handles a single entry, and
 * reduceCertificates trims a list to one certificate per alias before installation.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.dalsatro.n6platform.server.core.startup.internal.InstallCert;
import com.dalsatro.n6platform.server.core.startup.internal.KmsCyptoUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateInstaller {

	private final InstallCert installCert;

	private final KmsCyptoUtils kmsCyptoUtils;

	public CertificateInstaller(String customerMasterKey, String accessKey,
			String secretKey, String region,
			String keyStoreFile, String sslKeyStorePassword,
			String trustStoreFile, String sslTrustStorePassword) {

		this.kmsCyptoUtils = new KmsCyptoUtils(customerMasterKey, accessKey, secretKey,
				region);
		installCert = new InstallCert(keyStoreFile, decryptValue(sslKeyStorePassword),
				trustStoreFile,
				decryptValue(sslTrustStorePassword));
	}


	public void install(String base64EncodedCert, String base64EncodedPrivateKey)
			throws Exception {
		// An entry missing either part is treated as a trust certificate, and a null certificate
		// is ignored; only a full certificate-and-key pair goes to the key store.
		if (StringUtils.isBlank(base64EncodedCert) || StringUtils.isBlank(base64EncodedPrivateKey)) {
			//it is trustCert
			if (base64EncodedCert != null) {
				installCert.installCrtToTrustStore(decodeBase64(base64EncodedCert));
			}
		} else {
			byte[] x509Base64Cert = decodeBase64(base64EncodedCert);
			byte[] planPrivateKey = decodeBase64(base64EncodedPrivateKey);
			// The decoded private key passes through decryptValue before InstallCert pairs it with
			// the certificate.
			byte[] decryptPrivateKey = decryptValue(planPrivateKey);
			installCert.installCrtToKeyStore(x509Base64Cert, decryptPrivateKey);
		}
	}

	/**
	 * For each alias from InstallCert.getCertAlias, keeps the entry whose first certificate has
	 * the latest notAfter, and on a tie the earlier entry stays. Example: two entries for one
	 * alias with notAfter 100 and 200 leave only the 200 one. The result order follows the
	 * HashMap, not the input.
	 */
	public List<Map<String, Object>> reduceCertificates(List<Map<String, Object>> certificates)
			throws CertificateException {
		Map<String, Map<String, Object>> reducedCertificates = new HashMap<>();
		for (Map<String, Object> certificateConfig : certificates) {
			byte[] x509Base64Cert = decodeBase64((String)certificateConfig.get("certificate"));
			X509Certificate cert = (X509Certificate) InstallCert.parseCertificate(x509Base64Cert).iterator()
					.next();
			String certAlias = InstallCert.getCertAlias(cert);
			Map<String, Object> storedCert = reducedCertificates.get(certAlias);
			if (storedCert == null) {
				reducedCertificates.put(certAlias, certificateConfig);
			} else {
				byte[] certificate = decodeBase64((String)storedCert.get("certificate"));
				X509Certificate storedCertificate = (X509Certificate) InstallCert.parseCertificate(certificate)
						.iterator().next();
				if (storedCertificate.getNotAfter().getTime() >= cert.getNotAfter().getTime()) {
					reducedCertificates.put(certAlias, storedCert);
				} else {
					reducedCertificates.put(certAlias, certificateConfig);
				}
			}

		}
		return new ArrayList<>(reducedCertificates.values());
	}

	/**
	 * The raw UTF-8 bytes are handed to Guards.swallow as the fallback value for input that the
	 * JDK decoder rejects.
	 */
	private byte[] decodeBase64(String contents) {
		byte[] contentsBytes = contents.getBytes(StandardCharsets.UTF_8);
		return Guards.swallow(()-> Base64.getDecoder().decode(contentsBytes),contentsBytes);
	}

	private byte[] decryptValue(byte[] encryptText) {
		String encryptedText = new String(encryptText);
		return KmsCyptoUtils.notCipherText(encryptedText)? kmsCyptoUtils.decrypt(encryptText): kmsCyptoUtils.decrypt(encryptedText).getBytes();
	}

	/**
	 * Values that KmsCyptoUtils.notCipherText flags as plain are returned unchanged; all others
	 * are decrypted with kmsCyptoUtils.
	 */
	private String decryptValue(String encryptText){
		return KmsCyptoUtils.notCipherText(encryptText)? encryptText:kmsCyptoUtils.decrypt(encryptText);
	}
}
