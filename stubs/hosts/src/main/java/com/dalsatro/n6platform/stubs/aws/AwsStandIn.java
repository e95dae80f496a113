/*
 * Serves KMS, Secrets Manager and S3 GetObject calls over the JDK HTTP server. handle sends
 * requests without X-Amz-Target to the S3 path, and call dispatches the rest to one method per
 * operation. An AwsError becomes the JSON error body and its status. Keys, aliases, secrets and
 * rotation times sit in concurrent maps, shared by the four handler threads and the secrets-file
 * watcher.
 */
package com.dalsatro.n6platform.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * STAND-IN for AWS KMS, AWS Secrets Manager and Amazon S3 (GetObject only), for running and testing
 * on a machine without AWS. It listens on 127.0.0.1 only and ignores request signatures.
 * <ul>
 *   <li>KMS (AWS JSON 1.1, X-Amz-Target TrentService.*): GenerateDataKey, Encrypt, Decrypt,
 *   DescribeKey, Sign, GetPublicKey. Keys are real AES-256 and RSA-2048 keys made at start and kept
 *   in memory; a ciphertext blob carries the id of the key that made it.</li>
 *   <li>Secrets Manager (secretsmanager.*): GetSecretValue, DescribeSecret for the secrets given at
 *   start. A secret given a new value (putSecret, or an edit of the --secrets file, read again each
 *   second once it changed) counts as rotated then: DescribeSecret answers RotationEnabled and
 *   LastRotatedDate, and no NextRotationDate, since the stand-in can't know one.</li>
 *   <li>S3 GetObject: GET /{bucket}/{key} (path style) or Host {bucket}.host (virtual host style),
 *   read from {folder}/{bucket}/{key}.</li>
 * </ul>
 * Usage: {@code AwsStandIn <port> [--region us-east-1] [--account 111122223333]
 * [--key alias/name=SYMMETRIC_DEFAULT|RSA_2048]... [--secret name=value]... [--secrets file.properties]
 * [--s3 folder]}. Without --key it makes alias/n6-standin (AES) and alias/n6-standin-sign (RSA).
 */
public class AwsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    private final String region;
    private final String account;
    private final Path s3Folder;
    private final Map<String, KmsKey> keys = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, Long> rotated = new ConcurrentHashMap<>();
    private final long started = System.currentTimeMillis() / 1000;
    private HttpServer server;

    private record KmsKey(String id, String arn, String spec, SecretKey aes, KeyPair rsa) { }

    private static class AwsError extends RuntimeException {
        final int status;
        final String type;

        AwsError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    public AwsStandIn(String region, String account, Path s3Folder) {
        this.region = region;
        this.account = account;
        this.s3Folder = s3Folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: AwsStandIn <port> [--region r] [--account a] [--key alias/x=SYMMETRIC_DEFAULT|RSA_2048]"
                    + " [--secret name=value] [--secrets file.properties] [--s3 folder]");
            System.exit(1);
        }
        Map<String, String> options = new TreeMap<>();
        Map<String, String> keySpecs = new LinkedHashMap<>();
        Properties secrets = new Properties();
        Path secretsFile = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--key" -> keySpecs.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                case "--secret" -> secrets.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                case "--secrets" -> secretsFile = Path.of(value);
                default -> options.put(args[i].substring(2), value);
            }
        }
        if (keySpecs.isEmpty()) {
            keySpecs.put("alias/n6-standin", "SYMMETRIC_DEFAULT");
            keySpecs.put("alias/n6-standin-sign", "RSA_2048");
        }
        AwsStandIn standIn = new AwsStandIn(options.getOrDefault("region", "us-east-1"),
                options.getOrDefault("account", "111122223333"),
                options.containsKey("s3") ? Path.of(options.get("s3")) : null);
        keySpecs.forEach((alias, spec) -> System.out.println("KMS key " + standIn.createKey(alias, spec) + " " + spec + " " + alias));
        secrets.forEach((name, value) -> System.out.println("Secret " + standIn.putSecret((String) name, (String) value)));
        standIn.start(Integer.parseInt(args[0]));
        if (secretsFile != null) {
            standIn.watchSecrets(secretsFile);
        }
        System.out.println("AWS stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    /**
     * Makes a key of the given spec (SYMMETRIC_DEFAULT or RSA_2048) under the alias, returns its ARN.
     */
    public String createKey(String alias, String spec) {
        String id = UUID.randomUUID().toString();
        String arn = "arn:aws:kms:" + region + ":" + account + ":key/" + id;
        try {
            KmsKey key;
            if ("SYMMETRIC_DEFAULT".equals(spec)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = new KmsKey(id, arn, spec, generator.generateKey(), null);
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(Integer.parseInt(spec.substring("RSA_".length())));
                key = new KmsKey(id, arn, spec, null, generator.generateKeyPair());
            }
            keys.put(id, key);
            if (alias != null) {
                aliases.put(alias, id);
            }
            return arn;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a secret (current version only), returns its ARN. A new value of a known secret rotates it.
     */
    public String putSecret(String name, String value) {
        String old = secrets.put(name, value);
        if (old != null && !old.equals(value)) {
            rotated.put(name, System.currentTimeMillis());
        }
        return secretArn(name);
    }

    /**
     * Reads the secrets of a properties file now, and again each second once its modification time
     * has changed.
     */
    public void watchSecrets(Path file) {
        FileTime[] read = {null};
        Runnable reread = () -> {
            try {
                FileTime modified = Files.getLastModifiedTime(file);
                if (!modified.equals(read[0])) {
                    read[0] = modified;
                    Properties values = new Properties();
                    try (InputStream in = Files.newInputStream(file)) {
                        values.load(in);
                    }
                    values.forEach((name, value) -> {
                        if (!value.equals(secrets.get(name))) {
                            String known = secrets.containsKey(name) ? "Rotated secret " : "Secret ";
                            System.out.println(known + putSecret((String) name, (String) value));
                        }
                    });
                }
            } catch (IOException e) {
                System.err.println("Secrets file not read: " + e);
            }
        };
        reread.run();
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(reread, 1, 1, TimeUnit.SECONDS);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target == null) {
                s3GetObject(exchange);
                return;
            }
            byte[] answer;
            int status = 200;
            try {
                JsonNode request = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
                answer = JSON.writeValueAsBytes(call(target, request));
            } catch (AwsError e) {
                status = e.status;
                exchange.getResponseHeaders().set("x-amzn-ErrorType", e.type);
                answer = JSON.writeValueAsBytes(Map.of("__type", e.type, "message", String.valueOf(e.getMessage())));
            } catch (Exception e) {
                status = 500;
                answer = JSON.writeValueAsBytes(Map.of("__type", "InternalFailure", "message", String.valueOf(e)));
            }
            send(exchange, status, "application/x-amz-json-1.1", answer);
        }
    }

    private ObjectNode call(String target, JsonNode request) throws GeneralSecurityException {
        return switch (target) {
            case "TrentService.GenerateDataKey" -> generateDataKey(request);
            case "TrentService.Encrypt" -> encrypt(request);
            case "TrentService.Decrypt" -> decrypt(request);
            case "TrentService.DescribeKey" -> describeKey(request);
            case "TrentService.Sign" -> sign(request);
            case "TrentService.GetPublicKey" -> getPublicKey(request);
            case "secretsmanager.GetSecretValue" -> getSecretValue(request);
            case "secretsmanager.DescribeSecret" -> describeSecret(request);
            default -> throw new AwsError(400, "UnknownOperationException", "Not supported by the stand-in: " + target);
        };
    }

    // ---- KMS

    private KmsKey key(String keyId) {
        if (keyId == null || keyId.isBlank()) {
            throw new AwsError(400, "ValidationException", "KeyId is required");
        }
        String id = keyId.startsWith("arn:") ? keyId.substring(keyId.lastIndexOf(':') + 1) : keyId;
        if (id.startsWith("alias/")) {
            id = aliases.getOrDefault(id, id);
        } else if (id.startsWith("key/")) {
            id = id.substring("key/".length());
        }
        KmsKey key = keys.get(id);
        if (key == null || (keyId.startsWith("arn:") && !keyId.startsWith("arn:aws:kms:" + region + ":" + account + ":"))) {
            throw new AwsError(400, "NotFoundException", "Key '" + keyId + "' does not exist");
        }
        return key;
    }

    private KmsKey symmetricKey(JsonNode request) {
        KmsKey key = key(text(request, "KeyId"));
        if (key.aes() == null) {
            throw new AwsError(400, "InvalidKeyUsageException", key.arn() + " is not an ENCRYPT_DECRYPT key");
        }
        return key;
    }

    private ObjectNode generateDataKey(JsonNode request) throws GeneralSecurityException {
        KmsKey key = symmetricKey(request);
        // KMS requires exactly one of NumberOfBytes or KeySpec. This stub makes 32 bytes when
        // neither is given, and uses NumberOfBytes even when a KeySpec comes with it.
        int length = request.has("NumberOfBytes") ? request.get("NumberOfBytes").asInt()
                : "AES_128".equals(text(request, "KeySpec")) ? 16 : 32;
        byte[] plaintext = new byte[length];
        RANDOM.nextBytes(plaintext);
        return JSON.createObjectNode().put("KeyId", key.arn())
                .put("CiphertextBlob", seal(key, plaintext, request.get("EncryptionContext")))
                .put("Plaintext", plaintext);
    }

    private ObjectNode encrypt(JsonNode request) throws GeneralSecurityException {
        KmsKey key = symmetricKey(request);
        // KMS Encrypt rejects plaintext longer than 4096 bytes; this stub seals any length.
        return JSON.createObjectNode().put("KeyId", key.arn()).put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT")
                .put("CiphertextBlob", seal(key, bytes(request, "Plaintext"), request.get("EncryptionContext")));
    }

    private ObjectNode decrypt(JsonNode request) {
        ByteBuffer blob = ByteBuffer.wrap(bytes(request, "CiphertextBlob"));
        KmsKey key;
        byte[] plaintext;
        try {
            byte[] id = new byte[blob.getShort()];
            blob.get(id);
            key = keys.get(new String(id, StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            blob.get(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key.aes(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(context(request.get("EncryptionContext")));
            plaintext = cipher.doFinal(blob.array(), blob.position(), blob.remaining());
        } catch (RuntimeException | GeneralSecurityException e) {
            throw new AwsError(400, "InvalidCiphertextException", "The ciphertext or its encryption context is invalid");
        }
        if (request.hasNonNull("KeyId") && !key(text(request, "KeyId")).equals(key)) {
            throw new AwsError(400, "IncorrectKeyException", "The ciphertext was not made under " + text(request, "KeyId"));
        }
        return JSON.createObjectNode().put("KeyId", key.arn()).put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT")
                .put("Plaintext", plaintext);
    }

    private ObjectNode describeKey(JsonNode request) {
        KmsKey key = key(text(request, "KeyId"));
        ObjectNode response = JSON.createObjectNode();
        // Every key reports the stub's start time as CreationDate and is always Enabled, even one
        // made later by createKey, whereas KMS gives each key its own creation date and state.
        response.putObject("KeyMetadata").put("KeyId", key.id()).put("Arn", key.arn()).put("AWSAccountId", account)
                .put("Enabled", true).put("KeyState", "Enabled").put("CreationDate", started)
                .put("KeySpec", key.spec()).put("KeyUsage", key.aes() != null ? "ENCRYPT_DECRYPT" : "SIGN_VERIFY");
        return response;
    }

    private ObjectNode sign(JsonNode request) throws GeneralSecurityException {
        KmsKey key = key(text(request, "KeyId"));
        if (key.rsa() == null) {
            throw new AwsError(400, "InvalidKeyUsageException", key.arn() + " is not a SIGN_VERIFY key");
        }
        // KMS also signs a precomputed digest when MessageType is DIGEST; this stub refuses that
        // with ValidationException and always hashes the Message itself.
        if ("DIGEST".equals(text(request, "MessageType"))) {
            throw new AwsError(400, "ValidationException", "The stand-in signs RAW messages only");
        }
        String algorithm = text(request, "SigningAlgorithm");
        Signature signature = signature(algorithm);
        signature.initSign(key.rsa().getPrivate());
        signature.update(bytes(request, "Message"));
        return JSON.createObjectNode().put("KeyId", key.arn()).put("SigningAlgorithm", algorithm)
                .put("Signature", signature.sign());
    }

    private ObjectNode getPublicKey(JsonNode request) {
        KmsKey key = key(text(request, "KeyId"));
        if (key.rsa() == null) {
            throw new AwsError(400, "UnsupportedOperationException", key.arn() + " is a symmetric key");
        }
        ObjectNode response = JSON.createObjectNode().put("KeyId", key.arn()).put("KeySpec", key.spec())
                .put("KeyUsage", "SIGN_VERIFY").put("PublicKey", key.rsa().getPublic().getEncoded());
        for (String size : new String[] {"256", "384", "512"}) {
            response.withArray("SigningAlgorithms").add("RSASSA_PKCS1_V1_5_SHA_" + size).add("RSASSA_PSS_SHA_" + size);
        }
        return response;
    }

    /**
     * RSASSA_PKCS1_V1_5_SHA_256 is SHA256withRSA; RSASSA_PSS_SHA_256 is RSASSA-PSS with SHA-256 and a
     * salt as long as the digest.
     */
    private static Signature signature(String algorithm) throws GeneralSecurityException {
        String size = algorithm == null ? "" : algorithm.substring(algorithm.lastIndexOf('_') + 1);
        if (algorithm != null && algorithm.startsWith("RSASSA_PKCS1_V1_5_SHA_")) {
            return Signature.getInstance("SHA" + size + "withRSA");
        }
        if (algorithm != null && algorithm.startsWith("RSASSA_PSS_SHA_")) {
            Signature signature = Signature.getInstance("RSASSA-PSS");
            signature.setParameter(new PSSParameterSpec("SHA-" + size, "MGF1",
                    new MGF1ParameterSpec("SHA-" + size), Integer.parseInt(size) / 8, 1));
            return signature;
        }
        throw new AwsError(400, "ValidationException", "Unsupported SigningAlgorithm " + algorithm);
    }

    /**
     * Blob: key id length (2 bytes), key id, IV, AES-GCM cipher text whose AAD is the encryption
     * context.
     */
    private byte[] seal(KmsKey key, byte[] plaintext, JsonNode encryptionContext) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key.aes(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context(encryptionContext));
        byte[] sealed = cipher.doFinal(plaintext);
        byte[] id = key.id().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + id.length + IV_LENGTH + sealed.length)
                .putShort((short) id.length).put(id).put(iv).put(sealed).array();
    }

    private static byte[] context(JsonNode encryptionContext) {
        Map<String, String> sorted = new TreeMap<>();
        if (encryptionContext != null) {
            encryptionContext.properties().forEach(e -> sorted.put(e.getKey(), e.getValue().asText()));
        }
        return sorted.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- Secrets Manager

    private String secretArn(String name) {
        // Secrets Manager ARNs end in a hyphen and six random characters. Here the ARN ends with
        // the bare name, and secretName takes everything after ":secret:" as the name, so a
        // suffixed ARN is not found.
        return "arn:aws:secretsmanager:" + region + ":" + account + ":secret:" + name;
    }

    /**
     * Version ids are name-based UUIDs of the value, so putting back an earlier value brings back
     * its earlier id, where Secrets Manager gives each new version its own id.
     */
    private static String versionId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String secretName(JsonNode request) {
        String id = text(request, "SecretId");
        String name = id != null && id.startsWith("arn:") ? id.substring(id.indexOf(":secret:") + 8) : id;
        if (name == null || !secrets.containsKey(name)) {
            throw new AwsError(400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
        }
        return name;
    }

    private ObjectNode getSecretValue(JsonNode request) {
        String name = secretName(request);
        String value = secrets.get(name);
        String versionId = text(request, "VersionId");
        String stage = text(request, "VersionStage");
        // Only the current value is kept, so VersionStage AWSPREVIOUS or the id of an older value
        // gets ResourceNotFoundException, whereas Secrets Manager still serves the previous
        // version.
        if ((versionId != null && !versionId.equals(versionId(value))) || (stage != null && !stage.equals("AWSCURRENT"))) {
            throw new AwsError(400, "ResourceNotFoundException",
                    "Secrets Manager can't find the specified secret value for VersionId/VersionStage.");
        }
        ObjectNode response = JSON.createObjectNode().put("ARN", secretArn(name)).put("Name", name)
                .put("VersionId", versionId(value)).put("SecretString", value).put("CreatedDate", started);
        response.putArray("VersionStages").add("AWSCURRENT");
        return response;
    }

    private ObjectNode describeSecret(JsonNode request) {
        String name = secretName(request);
        Long rotatedOn = rotated.get(name);
        ObjectNode response = JSON.createObjectNode().put("ARN", secretArn(name)).put("Name", name)
                .put("RotationEnabled", true).put("CreatedDate", started)
                .put("LastChangedDate", rotatedOn == null ? started : rotatedOn / 1000.0);
        if (rotatedOn != null) {
            response.put("LastRotatedDate", rotatedOn / 1000.0);
        }
        response.putObject("VersionIdsToStages").putArray(versionId(secrets.get(name))).add("AWSCURRENT");
        return response;
    }

    // ---- S3

    private void s3GetObject(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean virtualHost = host.contains(".") && !host.matches("[\\d.]+");
        String bucket = virtualHost ? host.substring(0, host.indexOf('.')) : path.substring(0, Math.max(path.indexOf('/'), 0));
        String key = virtualHost ? path : path.substring(path.indexOf('/') + 1);
        Path file = s3Folder == null || bucket.isEmpty() ? null : s3Folder.resolve(bucket).resolve(key).normalize();
        // Any method other than GET, HEAD included, gets the same 404 NoSuchKey here, where S3
        // answers HEAD with the object's headers. A Range header is ignored too: the whole file is
        // always sent with 200.
        if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.startsWith(s3Folder.resolve(bucket))
                || !Files.isRegularFile(file)) {
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message></Error>";
            send(exchange, 404, "application/xml", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = Files.readAllBytes(file);
        try {
            exchange.getResponseHeaders().set("ETag",
                    "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        send(exchange, 200, "application/octet-stream", content);
    }

    // ---- helpers

    private static String text(JsonNode request, String field) {
        JsonNode node = request.get(field);
        return node == null || node.isNull() ? null : node.asText();
    }

    private static byte[] bytes(JsonNode request, String field) {
        String value = text(request, field);
        if (value == null) {
            throw new AwsError(400, "ValidationException", field + " is required");
        }
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new AwsError(400, "ValidationException", field + " is not Base64");
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
