/*
 * Signs a URL string with an AWS KMS asymmetric key and checks such signatures locally with the
 * JCA. Signing sends the URL's UTF-8 bytes to the KMS Sign call and returns the signature as
 * URL-safe Base64. Verifying decodes that Base64 and fetches the key's public key from KMS once
 * per key id. It then checks the URL with a JCA Signature whose algorithm is mapped from the KMS
 * signing-algorithm name. Every failure, a mismatch included, leaves as an AwsKmsException built
 * by AwsKmsExceptionAnalyzer.
 */
package com.dalsatro.n6platform.aws.kms.internal.encrypt;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;
import com.dalsatro.n6platform.aws.kms.internal.exception.IllegalSignatureStringException;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.function.MemoizingSupplier;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.GetPublicKeyRequest;
import software.amazon.awssdk.services.kms.model.GetPublicKeyResponse;
import software.amazon.awssdk.services.kms.model.SignRequest;

@Singleton
public class KmsSignerVerifier {

    /**
     * Verification builds the public key with this KeyFactory, so it only works for RSA keys; any
     * other key type makes generatePublic throw.
     */
    public static final String RSA = "RSA";
    
    /**
     * Defaults read from configuration once at construction; only the one-argument signUrl uses
     * them.
     */
    private final String masterKeyId;
    private final String signingAlgorithm;
    /**
     * Every KMS call goes through get(), so both constructors can share one code path.
     */
    private final Supplier<KmsClient> awsKms;
    private final AwsKmsExceptionAnalyzer exceptionAnalyzer;
    
    // public keys cached per key id
    private static final Map<String, GetPublicKeyResponse> keyMap = new ConcurrentHashMap<>();

    @Inject
    public KmsSignerVerifier(
            AwsKmsExceptionAnalyzer exceptionAnalyzer,
            @ModuleProperty("AwsKms.signVerify.masterKeyId") StringConfig masterKeyId,
            @ModuleProperty("AwsKms.defaultRegion") StringConfig region,
            @ModuleProperty("AwsKms.signingAlgorithm") StringConfig signingAlgorithm) {
        this.masterKeyId = masterKeyId.get();
        this.signingAlgorithm = signingAlgorithm.get();
        this.exceptionAnalyzer = exceptionAnalyzer;
        // region.get() sits inside the lambda, so the region setting is read when the client is
        // built, not when this constructor runs.
        this.awsKms = new MemoizingSupplier<>(
                () -> KmsClient.builder().region(Region.of(region.get())).build());
    }
    
    // takes a ready-made client instead of building one
    KmsSignerVerifier(
            AwsKmsExceptionAnalyzer exceptionAnalyzer,
            String masterKeyId,
            String region,
            String signingAlgorithm,
            KmsClient awsKms) {
        this.masterKeyId = masterKeyId;
        this.signingAlgorithm = signingAlgorithm;
        this.exceptionAnalyzer = exceptionAnalyzer;
        // The given client is returned by every get(); the region argument plays no part here.
        this.awsKms = () -> awsKms;
    }

    public String signUrl(String url) {
        return getSignature(url, masterKeyId, signingAlgorithm);
    }

    /**
     * Uses the passed key id and algorithm instead of the configured ones, so one instance can
     * sign with several keys.
     */
    public String signUrl(String url, String masterKeyId, String signingAlgorithm) {
        return getSignature(url, masterKeyId, signingAlgorithm);
    }

    /**
     * signingAlgorithm must be a KMS signing-algorithm name, because it goes straight into the
     * request; the catch below turns any failure, client building included, into an
     * AwsKmsException described as "Failed to Sign".
     */
    private String getSignature(String url, String masterKeyId, String signingAlgorithm) {
        try {
            SdkBytes message = SdkBytes.fromUtf8String(url);
            SignRequest request = SignRequest.builder()
                    .keyId(masterKeyId)
                    .message(message)
                    .signingAlgorithm(signingAlgorithm)
                    .build();

            SdkBytes signature = awsKms.get().sign(request).signature();
            return convertSignatureToString(signature);
        } catch (Exception e) {
            throw exceptionAnalyzer.analyze("Sign", e);
        }
    }

    private String convertSignatureToString(SdkBytes signature) {
        byte[] array = signature.asByteArray();
        // Uses the URL-safe alphabet with padding; convertSignature decodes with the matching URL
        // decoder, so the two must change together.
        return Base64.getUrlEncoder().encodeToString(array);
    }

    /**
     * Returns true or throws; a signature that does not match never yields false.
     */
    public boolean isValidUrl(String url, String signature, String masterKeyId, String signingAlgorithm) {
        return validate(url, signature, masterKeyId, signingAlgorithm);
    }

    private boolean validate(String url, String signature, String masterKeyId, String signingAlgorithm) {
        try {
            // Decoding happens first, so malformed Base64 fails before any call to KMS.
            ByteBuffer signatureBuffer = convertSignature(signature);

            // The static map is shared by all instances; computeIfAbsent calls GetPublicKey only
            // for a key id not yet cached, and if that call throws nothing is stored, so the next
            // verification retries.
            GetPublicKeyResponse publicKeyResult = keyMap
                    .computeIfAbsent(masterKeyId, keyId -> {
                        GetPublicKeyRequest getKeyRequest = GetPublicKeyRequest.builder().keyId(masterKeyId).build();
                        return awsKms.get().getPublicKey(getKeyRequest);
                    });

            // KMS returns the public key DER-encoded as SubjectPublicKeyInfo, which is the form
            // X509EncodedKeySpec expects.
            byte[] publicKeyArray = publicKeyResult.publicKey().asByteArray();

            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyArray);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);

            Signature sig = createSignature(signingAlgorithm);
            sig.initVerify(publicKey);
            sig.update(url.getBytes(StandardCharsets.UTF_8));
            boolean valid = sig.verify(signatureBuffer.array());
            // A false result is turned into an exception, which the catch below hands to the
            // analyzer as a "Verify" failure.
            if (!valid) {
                throw new IllegalSignatureStringException("Signature doesn't match requested resource.");
            }
            return true;
        } catch (Exception e) {
            throw exceptionAnalyzer.analyze("Verify", e);
        }
    }

    /**
     * Maps KMS algorithm names to JCA ones: "RSASSA_PKCS1_V1_5_SHA_256" becomes "SHA256withRSA",
     * while "RSASSA_PSS_SHA_384" becomes RSASSA-PSS with SHA-384 for both digest and MGF1.
     */
    private static Signature createSignature(String algorithm) throws GeneralSecurityException {
        String pkcs1 = "RSASSA_PKCS1_V1_5_SHA_";
        String pss = "RSASSA_PSS_SHA_";
        if (algorithm.startsWith(pkcs1)) {
            return Signature.getInstance("SHA" + algorithm.substring(pkcs1.length()) + "withRSA");
        }
        if (algorithm.startsWith(pss)) {
            String digest = "SHA-" + algorithm.substring(pss.length());
            // The salt length equals the digest length, 48 bytes for SHA-384 or 32 for SHA-256,
            // and the trailer field is 1.
            int saltLength = MessageDigest.getInstance(digest).getDigestLength();
            Signature sig = Signature.getInstance("RSASSA-PSS");
            sig.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), saltLength, 1));
            return sig;
        }
        // Any other name is passed through unchanged, so it must already be a JCA signature name.
        return Signature.getInstance(algorithm);
    }

    public ByteBuffer convertSignature(String signature) {
        try {
            // Bad Base64 raises IllegalArgumentException and is converted here; a null signature
            // raises NullPointerException, which only validate's own catch converts.
            byte[] decode = Base64.getUrlDecoder().decode(signature.getBytes());
            return ByteBuffer.wrap(decode);
        } catch(IllegalArgumentException e) {
            throw exceptionAnalyzer.analyze("Verify", e);
        }
    }

}
