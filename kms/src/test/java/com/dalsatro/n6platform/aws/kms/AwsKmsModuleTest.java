/*
 * Starts a full server once for the whole class, with ServerModule, AwsKmsModule and a small
 * SecretModule, against a local KMS served by AwsStandIn, and then checks each KMS feature through
 * the injector. The start method orders the work: it creates the keys, starts KMS, points the AWS
 * SDK at it through system properties, encrypts a secret, writes config.properties and only then
 * starts the server. The server, the injector, the key ARNs and the error check text read at start
 * are static state that every test shares. Tests that change a live property or stop KMS restore
 * it in a finally block, so later tests still find the configured key and endpoint.
 */
package com.dalsatro.n6platform.aws.kms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.kmssdkv2.AwsKmsMrkAwareMasterKeyProvider;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsModuleDependency;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsStatusCheckJob;
import com.dalsatro.n6platform.aws.kms.internal.EncryptorProviderProvider;
import com.dalsatro.n6platform.aws.kms.internal.encrypt.KmsCryptoOutputStream;
import com.dalsatro.n6platform.aws.kms.internal.encrypt.KmsEncryptorProvider;
import com.dalsatro.n6platform.aws.kms.internal.encrypt.KmsSignerVerifier;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.ExceptionCategory;
import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.EncryptedStringConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.NOPEncryptor;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyState;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;
import com.dalsatro.n6platform.server.core.startup.Startup;
import com.dalsatro.n6platform.server.system.jobs.OkResult;
import com.dalsatro.n6platform.stubs.aws.AwsStandIn;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server with ServerModule and AwsKmsModule, as a configuration class joins them, against
 * the AWS stand-in of stubs/hosts.
 */
class AwsKmsModuleTest {

    /**
     * One KMS service shared by all tests; its keys are created before it starts, and it is
     * stopped and restarted on the same port by the status check test.
     */
    private static final AwsStandIn KMS = new AwsStandIn("us-east-1", "111122223333", null);
    private static String keyArn;
    private static String signKeyArn;
    private static ApplicationShutdownService server;
    private static Injector injector;
    private static String checkAfterStart;

    /** The configuration class the test starts. */
    public static class TestConfiguration implements ServerConfiguration {
        @Override
        public N6Module[] getModules() {
            // SecretModule is listed so that SecretUser is built eagerly at start, which forces
            // both encrypted properties to be decrypted while the server boots.
            return new N6Module[]{new ServerModule(), new AwsKmsModule(), new SecretModule()};
        }

        @Override
        public String getLogicalName() {
            return "AwsKmsTest";
        }
    }

    /** A module with an EncryptedStringConfig property (Test.password). */
    public static class SecretModule extends N6Module {
        @Override
        public void configureBindings() {
            // Eager binding makes the two EncryptedStringConfig values resolve during
            // Startup.start, so a failed decryption is logged before the error check is read.
            bind(SecretUser.class).asEagerSingleton();
        }
    }

    static class SecretUser {
        @Inject
        SecretUser(@ModuleProperty("Test.password") EncryptedStringConfig password,
                   @ModuleProperty("Test.broken") EncryptedStringConfig broken) {
        }
    }

    @BeforeAll
    static void start(@TempDir Path mioHome) throws Exception {
        // The symmetric key encrypts data and the RSA_2048 key signs URLs; both must exist before
        // the server reads their ARNs from the properties file written below.
        keyArn = KMS.createKey("alias/test", "SYMMETRIC_DEFAULT");
        signKeyArn = KMS.createKey("alias/test-sign", "RSA_2048");
        // Port 0 lets the service take a free port; getPort later returns it, so the service can
        // be restarted on the same endpoint.
        KMS.start(0);
        // Sends the AWS SDK's KMS calls to the local endpoint; the fixed credentials below only
        // give the SDK credential chain something to resolve.
        System.setProperty("aws.endpointUrlKms", KMS.getEndpoint());
        System.setProperty("aws.accessKeyId", "dummy");
        System.setProperty("aws.secretAccessKey", "dummy");
        // Stops the SDK from querying EC2 instance metadata while it looks for a region or
        // credentials.
        System.setProperty("aws.ec2MetadataDisabled", "true");
        // The server is expected to read config/config.properties under this temporary directory,
        // which is written next.
        System.setProperty("MIO_HOME", mioHome.toString());
        // cipher text made through the stand-in before the server starts, as an operator makes it
        String cipherText = AwsCrypto.standard()
                .encryptString(AwsKmsMrkAwareMasterKeyProvider.builder().buildStrict(keyArn), "s3cret").getResult();
        int port;
        // Binding port 0 and closing the socket at once frees a port for the web console, whose
        // check URL is read below.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(mioHome.resolve("config"));
        // Test.password holds real ciphertext made under keyArn, so it must decrypt. Test.broken
        // holds a value the test expects to fail decryption at start, and that failure gives the
        // single error the check reports.
        Files.writeString(mioHome.resolve("config/config.properties"), String.join("\n",
                "AwsKms.masterKeyIds=" + keyArn,
                "AwsKms.defaultRegion=us-east-1",
                "AwsKms.signVerify.masterKeyId=" + signKeyArn,
                "Server.webconsole.frontend.port=" + port,
                "Test.password=" + cipherText,
                "Test.broken=" + "QUJD".repeat(20)));
        server = Startup.start(TestConfiguration.class.getName(), List.of(), List.of());
        // read before any test can log errors of its own
        checkAfterStart = new String(URI.create("http://127.0.0.1:" + port + "/checks/" + AwsKmsModuleDependency.CHECK_NAME)
                .toURL().openStream().readAllBytes());
        injector = Startup.getInjector();
    }

    @AfterAll
    static void stop() {
        // The server goes down first, so no KMS call is left in flight when the KMS service stops.
        server.shutdown();
        KMS.stop();
    }

    /**
     * Looks the provider up on every call instead of caching it.
     */
    private static EncryptorProvider kms() {
        return injector.getInstance(EncryptorProvider.class);
    }

    private static AwsKmsModuleDependency dependency() {
        return injector.getInstance(AwsKmsModuleDependency.class);
    }

    /**
     * Returns the live Config object, so calling set on it changes the value the running module
     * sees.
     */
    private static Config<?> property(String name) {
        return injector.getInstance(ModuleConfiguration.class).getPropertyForName(name).getConfigValue();
    }

    @Test
    void encryptsTextBytesAndStreamsThroughKms() throws Exception {
        assertInstanceOf(KmsEncryptorProvider.class, kms());
        // Each KMS round trip raises the message count, so the delta below counts the calls this
        // test makes.
        long count = dependency().getMessageCount();

        String cipherText = kms().getTextEncryptor().encrypt("hello", Map.of("app", "test")).getResult();
        assertNotEquals("hello", cipherText);
        assertEquals("hello", kms().getTextEncryptor().decrypt(cipherText).getResult());

        byte[] bytes = {1, 2, 3};
        byte[] encrypted = kms().getBytesEncryptor().encrypt(bytes, Map.of()).getResult();
        assertArrayEquals(bytes, kms().getBytesEncryptor().decrypt(encrypted).getResult());

        byte[] data = "stream data".getBytes(StandardCharsets.UTF_8);
        InputStream in = kms().getStreamEncryptor().encrypt(new ByteArrayInputStream(data), Map.of()).getResult();
        byte[] streamed = in.readAllBytes();
        assertArrayEquals(data, kms().getStreamEncryptor().decrypt(new ByteArrayInputStream(streamed)).getResult().readAllBytes());

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = kms().getStreamEncryptor().encrypt(sink, Map.of()).getResult();
        out.write(data, 0, data.length);
        out.close();
        // The encrypted data key is only checked after close, which writes the end of the message.
        assertTrue(((KmsCryptoOutputStream) out).getEncryptedDataKey().get().value().length > 0);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // try-with-resources closes the decrypting stream, which makes sure all plaintext reaches
        // plain before it is compared.
        try (OutputStream decrypting = kms().getStreamEncryptor().decrypt(plain).getResult()) {
            decrypting.write(sink.toByteArray(), 0, sink.size());
        }
        assertArrayEquals(data, plain.toByteArray());

        // There are eight calls: encrypt and decrypt for text, for bytes, for an input stream and
        // for an output stream.
        assertEquals(count + 8, dependency().getMessageCount());
        assertEquals(ServerDependencyState.OK, dependency().getStateBasedOnLastMessage());
    }

    @Test
    void encryptedPropertyIsDecryptedAtStart() {
        EncryptedStringConfig password = (EncryptedStringConfig) property("Test.password");
        assertTrue(password.encrypted());
        assertEquals("s3cret", password.decryptValue());
    }

    @Test
    void undecryptablePropertyAtStartReachesTheErrorCheck() {
        // checkAfterStart was read before any test ran, so the one error comes from Test.broken
        // failing at start.
        assertTrue(checkAfterStart.startsWith("CRITICAL: 1 check_awskms_errors errors"), checkAfterStart);
    }

    @Test
    void statusCheckJobProbesKmsAndReportsOutage() throws Exception {
        AwsKmsStatusCheckJob job = injector.getInstance(AwsKmsStatusCheckJob.class);
        long count = dependency().getMessageCount();
        // run returns OkResult even while KMS is down, as the second run shows; the outcome is
        // reported through the dependency state instead.
        assertEquals(OkResult.INSTANCE, job.run());
        assertEquals(count + 1, dependency().getMessageCount());
        assertEquals(ServerDependencyState.OK, dependency().getStateBasedOnLastMessage());

        // The port is kept so the finally block can restart KMS at the endpoint already set in
        // aws.endpointUrlKms.
        int port = KMS.getPort();
        KMS.stop();
        try {
            assertEquals(OkResult.INSTANCE, job.run());
            assertEquals(ServerDependencyState.UNAVAILABLE, dependency().getStateBasedOnLastMessage());
        } finally {
            KMS.start(port);
        }
    }

    @Test
    void signsAndVerifiesUrls() {
        KmsSignerVerifier signer = injector.getInstance(KmsSignerVerifier.class);
        String url = "https://example.invalid/data?id=1";
        // The one-argument signUrl uses the key from AwsKms.signVerify.masterKeyId; isValidUrl is
        // given that ARN and SHA256withRSA explicitly.
        String signature = signer.signUrl(url);
        assertTrue(signer.isValidUrl(url, signature, signKeyArn, "SHA256withRSA"));

        // A changed URL fails verification with NOT_CLASSIFIED, while signing with the symmetric
        // key is rejected by KMS as CLIENT_REQUEST_ERROR.
        AwsKmsException tampered = assertThrows(AwsKmsException.class,
                () -> signer.isValidUrl(url + "2", signature, signKeyArn, "SHA256withRSA"));
        assertEquals(ExceptionCategory.NOT_CLASSIFIED, tampered.getExceptionCategory());
        assertThrows(AwsKmsException.class, () -> signer.isValidUrl(url, "not base64!", signKeyArn, "SHA256withRSA"));
        AwsKmsException symmetric = assertThrows(AwsKmsException.class,
                () -> signer.signUrl(url, keyArn, "RSASSA_PKCS1_V1_5_SHA_256"));
        assertEquals(ExceptionCategory.CLIENT_REQUEST_ERROR, symmetric.getExceptionCategory());
    }

    @Test
    void providerFollowsMasterKeyIds() {
        StringConfig masterKeyIds = (StringConfig) property("AwsKms.masterKeyIds");
        Config<?> keyCache = property("AwsKms.keyCacheEnabled");
        EncryptorProviderProvider providers = injector.getInstance(EncryptorProviderProvider.class);
        try {
            // A blank key list makes the provider fall back to NOPEncryptor.
            masterKeyIds.set(" ");
            assertEquals(NOPEncryptor.INSTANCE, providers.get());

            // Two ARNs joined by ", ", so the stored value is keyArn + ", " + newArn.
            masterKeyIds.set(keyArn + ", " + KMS.createKey(null, "SYMMETRIC_DEFAULT"));
            keyCache.set("true");
            EncryptorProvider cached = providers.get();
            byte[] key = cached.getTextEncryptor().encrypt("a", Map.of()).getEncryptionKey().value();
            // With the key cache on, two encryptions reuse one data key, so both report the same
            // encrypted key bytes.
            assertArrayEquals(key, cached.getTextEncryptor().encrypt("b", Map.of()).getEncryptionKey().value());
            // a message made under two keys decrypts with either key alone, the first named by its alias
            String cipherText = cached.getTextEncryptor().encrypt("both", Map.of()).getResult();
            keyCache.set("false");
            // Skipping keyArn.length() + 2 characters drops the first ARN and the ", " after it,
            // leaving only the second ARN.
            String secondKey = masterKeyIds.get().substring(keyArn.length() + 2);
            for (String keyId : new String[]{secondKey, "alias/test"}) {
                masterKeyIds.set(keyId);
                assertEquals("both", providers.get().getTextEncryptor().decrypt(cipherText).getResult());
            }

            // Keeps the region and account of keyArn but names a key id KMS does not know.
            masterKeyIds.set(keyArn.replaceAll("key/.*", "key/unknown"));
            AwsKmsException unknown = assertThrows(AwsKmsException.class,
                    () -> providers.get().getTextEncryptor().encrypt("x", Map.of()));
            assertEquals(ExceptionCategory.CLIENT_REQUEST_ERROR, unknown.getExceptionCategory());
            // The failed call leaves the dependency marked MAL_FUNCTIONAL.
            assertEquals(ServerDependencyState.MAL_FUNCTIONAL, dependency().getStateBasedOnLastMessage());
        } finally {
            // Restores the start configuration for the other tests, which share the same server.
            masterKeyIds.set(keyArn);
            keyCache.set("false");
        }
    }

    @Test
    void rejectsBadInput() {
        long count = dependency().getMessageCount();
        // Blank text is rejected before any KMS call, so the message count stays the same.
        assertThrows(IllegalArgumentException.class, () -> kms().getTextEncryptor().encrypt(" ", Map.of()));
        assertEquals(count, dependency().getMessageCount());

        AwsKmsException corrupt = assertThrows(AwsKmsException.class,
                () -> kms().getTextEncryptor().decrypt("AYAD" + "A".repeat(80)));
        assertEquals(ExceptionCategory.ENCRYPTION_ERROR, corrupt.getExceptionCategory());
        assertFalse(corrupt.hasExternalCause());
    }
}
