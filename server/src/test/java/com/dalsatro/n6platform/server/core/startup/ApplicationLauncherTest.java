/*
 * Drives ApplicationLauncher with the file and the cloud config provider and checks what it writes
 * under the home folder (config/config.properties, configVersion.info, jvmOpts.info, keystore.p12)
 * and how it starts the child JVM. Settings reach the launcher as system properties through set,
 * which records each key, and servers are queued in stops. Both lists are undone after every test.
 * Most tests use launch, which swaps the child for java -version and hands back the command line
 * the launcher built; the first test starts a real child and waits for its health check.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.kmssdkv2.AwsKmsMrkAwareMasterKeyProvider;
import com.dalsatro.n6platform.server.core.config.internal.StandAloneConfiguration;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.http.HttpClients;
import com.dalsatro.n6platform.server.core.startup.internal.CloudConfigProvider;
import com.dalsatro.n6platform.server.core.startup.internal.ConfigProvider;
import com.dalsatro.n6platform.server.core.startup.internal.FileConfigProvider;
import com.dalsatro.n6platform.stubs.aws.AwsStandIn;
import com.dalsatro.n6platform.stubs.cloudagent.CloudAgentStandIn;
import com.dalsatro.n6platform.stubs.configservice.ConfigServiceStandIn;
import com.dalsatro.n6platform.util.basic.Guards;

import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationLauncherTest {

    /**
     * Passed to the launcher and expected on the child's command line.
     */
    private static final String CONFIG_CLASS = StandAloneConfiguration.class.getName();

    @TempDir
    Path tmp;

    /**
     * Keys set through set, cleared after each test so no setting leaks into the next.
     */
    private final List<String> settings = new ArrayList<>();
    /**
     * Stop actions of the servers a test started, run after each test.
     */
    private final List<Runnable> stops = new ArrayList<>();
    private ConfigServiceStandIn service;

    @AfterEach
    void clear() {
        // Properties are cleared before the servers stop.
        settings.forEach(System::clearProperty);
        stops.forEach(Runnable::run);
    }

    @Test
    void fileConfigInstallsCertificatesRunsTheHookAndStartsTheChild() throws Exception {
        // The test picks a free port itself and writes it into the properties file, which the
        // launcher copies to the home folder.
        Path home = tmp.resolve("home");
        Path ssl = tmp.resolve("ssl");
        writeKeyPair(ssl);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path properties = Files.writeString(tmp.resolve("app.properties"), "Server.webconsole.frontend.port=" + port
                + "\nServer.core.ssl.certificate.path=" + ssl + "\nServer.core.ssl.keyStorePath=" + home.resolve("keystore.p12")
                + "\nServer.core.ssl.keyStorePassword=store-pass\nServer.webconsole.frontend.ssl.enabled=true\n");
        set("MIO_HOME", home, "WORKING_DIR", tmp, "CONFIG_PROPERTIES", properties, "DEPLOY_MODULE_VERSION", "1.0");

        JvmProcess child = new JvmProcess();
        // The launcher runs on its own thread while the test polls the child's health check from
        // this one.
        Thread launcher = new Thread(() -> Guards.swallow(() -> new ApplicationLauncher(new FileConfigProvider(), child,
                new ScriptProcess(), CONFIG_CLASS, System.getProperty("java.class.path"), "touch hook.ran")));
        launcher.start();
        int status = 0;
        org.eclipse.jetty.client.HttpClient https = HttpClients.createStarted(true);
        try {
            // Up to 120 tries, 500 ms apart, about a minute, stopping early at status 200 or when
            // the launcher thread has ended.
            for (int i = 0; i < 120 && status != 200 && launcher.isAlive(); i++) {
                Thread.sleep(500);
                status = Guards.swallow(() -> https.GET("https://127.0.0.1:" + port + "/-/healthy/").getStatus(), 0);
            }
        } finally {
            // Client, child and launcher thread are stopped even when polling fails; join waits at
            // most 30 s.
            https.stop();
            child.stop();
            launcher.join(30000);
        }
        assertEquals(200, status);
        // The hook's relative file is expected in tmp, the WORKING_DIR.
        assertTrue(Files.exists(tmp.resolve("hook.ran")));
        // The launcher records the deployed version, here DEPLOY_MODULE_VERSION.
        assertEquals("1.0", Files.readString(home.resolve("configVersion.info")));
        assertEquals(Files.readString(properties), Files.readString(home.resolve("config/config.properties")));
        // The key entry is expected under the certificate's CN, not under the keytool alias web.
        assertTrue(KeyStore.getInstance(home.resolve("keystore.p12").toFile(), "store-pass".toCharArray()).isKeyEntry("launcher.test"));
    }

    @Test
    void cloudConfigFromTheServiceTheAgentNamesDecryptsKmsCipherText() throws Exception {
        // A KMS server on a free port; the key it creates is used as CMK id and to encrypt below.
        AwsStandIn aws = new AwsStandIn("us-east-1", "111122223333", null);
        String key = aws.createKey("alias/launcher", "SYMMETRIC_DEFAULT");
        aws.start(0);
        stops.add(aws::stop);
        set("aws.endpointUrlKms", aws.getEndpoint());
        // No keyStorePassword is configured; the keystore is later opened with changeit.
        Path version = configService("config.properties", "Server.core.crypto.kms.customerMasterKey=" + key
                + "\nServer.core.crypto.kms.accessKey=access\nServer.core.crypto.kms.secretKey=secret\nServer.core.crypto.kms.region=us-east-1"
                + "\nServer.core.ssl.keyStorePath=" + tmp.resolve("home/keystore.p12"));
        // Expected both on the command line and in jvmOpts.info.
        Files.writeString(version.resolve("jvm.options"), "-Dflavour=cloud\n");
        // A file's path is taken from the launcher's own directory, the module's when tested.
        Path notes = Path.of("target", "launcher-test", tmp.getFileName().toString(), "notes.txt");
        // Everything under files/ is delivered at the same relative path.
        Files.createDirectories(version.resolve("files").resolve(notes.getParent()));
        Files.writeString(version.resolve("files").resolve(notes), "hello");
        writeKeyPair(version.resolve("certificates"));
        Path privateKey = version.resolve("certificates/web.key");
        // web.key is replaced by its cipher text, so the keystore can only hold the key if the
        // launcher decrypts it.
        Files.writeString(privateKey, encrypt(key, Files.readString(privateKey)));

        CloudAgentStandIn agent = new CloudAgentStandIn(0);
        agent.start();
        stops.add(agent::stop);
        // Registers the config service under the name N6CloudConfigRest, so the provider finds it
        // through the agent; service must already exist, as configService started it above.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.getPort() + "/services"))
                .POST(HttpRequest.BodyPublishers.ofString("[{\"serviceName\":\"N6CloudConfigRest\",\"hostname\":\"127.0.0.1\",\"port\":"
                        + service.getPort() + ",\"environment\":\"NONE\"}]")).build(), HttpResponse.BodyHandlers.discarding());
        set("CLOUD_AGENT_URL", "http://127.0.0.1:" + agent.getPort(), "configServiceEnableHttps", "false",
                "DEPLOY_MODULE_ACCESS_PWD", encrypt(key, "s3cret"), "DEPLOY_MODULE_CMK_ID", key, "DEPLOY_MODULE_CMK_REGION", "us-east-1",
                "DEPLOY_MODULE_CMK_ACCESS_KEY", "access", "DEPLOY_MODULE_CMK_SECRET_KEY", "secret");

        List<String> command = launch(new CloudConfigProvider(), "");

        Path home = tmp.resolve("home");
        // The version option has the form package:name:version from the DEPLOY_MODULE settings.
        assertTrue(command.containsAll(List.of("-Dn6app.config.version=apps:webapp:2.0", "-Dflavour=cloud", Startup.class.getName(), CONFIG_CLASS)));
        assertEquals("2.0", Files.readString(home.resolve("configVersion.info")));
        assertEquals("-Dflavour=cloud", Files.readString(home.resolve("jvmOpts.info")));
        assertTrue(Files.readString(home.resolve("config/config.properties")).contains("customerMasterKey=" + key));
        assertEquals("hello", Files.readString(notes));
        // The file lies outside tmp, which JUnit clears, so the test removes it itself.
        Files.delete(notes);
        assertTrue(KeyStore.getInstance(home.resolve("keystore.p12").toFile(), "changeit".toCharArray()).isKeyEntry("launcher.test"));
    }

    @Test
    void sameVersionReusesWhatWasWrittenAndAnotherVersionFetches() throws Exception {
        Path home = Files.createDirectories(tmp.resolve("home"));
        // A version already recorded, equal to DEPLOY_MODULE_VERSION set below.
        Files.writeString(home.resolve("configVersion.info"), "3.0");
        Files.writeString(home.resolve("jvmOpts.info"), "-Dreused=yes");
        set("MIO_HOME", home, "WORKING_DIR", tmp, "DEPLOY_MODULE_VERSION", "3.0");

        // No CONFIG_PROPERTIES is set, yet the stored JVM options reach the child.
        assertTrue(launch(new FileConfigProvider(), "").contains("-Dreused=yes"));

        System.setProperty("DEPLOY_MODULE_VERSION", "3.1");
        // With a new version the stored files are not reused; the test expects
        // FileNotFoundException, as no CONFIG_PROPERTIES names a file. The key is already recorded
        // in settings, so it is still cleared.
        assertThrows(FileNotFoundException.class, () -> launch(new FileConfigProvider(), ""));
    }

    @Test
    void configWithIssuesStopsTheLaunchBeforeAnythingIsWritten() throws Exception {
        // Here the service is named directly by CONFIG_SERVICE_URL, not through an agent.
        configService("config.properties", "Server.core.environment=test");
        set("CONFIG_SERVICE_URL", "http://127.0.0.1:" + service.getPort(), "DEPLOY_MODULE_ACCESS_PWD", "wrong", "DEPLOY_FILTER", "eu");
        String wrongPassword = assertThrows(StartupException.class, () -> launch(new CloudConfigProvider(), "")).getMessage();
        // users.properties holds a different password, so login fails with HTTP 401.
        assertTrue(wrongPassword.startsWith("Failed to login to ConfigService") && wrongPassword.contains("Code:401"), wrongPassword);
        set("DEPLOY_MODULE_ACCESS_PWD", "s3cret");

        // Login now succeeds, but the service has no configuration for the filter eu.
        StartupException refused = assertThrows(StartupException.class, () -> launch(new CloudConfigProvider(), "touch hook.ran"));

        assertTrue(refused.getMessage().contains("No configuration for filter 'eu'"));
        // Nothing may be written and the hook may not run when the configuration is refused.
        assertFalse(Files.exists(tmp.resolve("home/config/config.properties")));
        assertFalse(Files.exists(tmp.resolve("home/configVersion.info")));
        assertFalse(Files.exists(tmp.resolve("hook.ran")));
    }

    @Test
    void loginSendsTheCredentialsInTheBodyAndNotInTheUrl() throws Exception {
        List<Object> requests = new ArrayList<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        capture.createContext("/", exchange -> {
            // Records the path, then the body split at '&' into a set, so parameter order does not
            // matter.
            requests.add(exchange.getRequestURI().toString());
            requests.add(Set.of(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")));
            // 403 with length -1 sends no body, so login fails.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        capture.start();
        stops.add(() -> capture.stop(0));
        set("CONFIG_SERVICE_URL", "http://127.0.0.1:" + capture.getAddress().getPort(), "DEPLOY_MODULE_ACCESS_USER", "deployer",
                "DEPLOY_MODULE_ACCESS_PWD", "s3cret");

        assertThrows(StartupException.class, () -> new CloudConfigProvider().login());

        // Only one request, to /login, with both credentials in the body.
        assertEquals(List.of("/login", Set.of("username=deployer", "password=s3cret")), requests);
    }

    @Test
    void noConfigurationClassIsRefused() {
        // Without arguments, and with only a class path, no configuration class is named.
        assertThrows(StartupException.class, () -> ApplicationLauncher.main(new String[0]));
        assertThrows(StartupException.class, () -> ApplicationLauncher.main(new String[]{"--classPath", "libs/*"}));
    }

    /** Starts the config service stand-in on a folder with apps/webapp/2.0/<file>, and the settings that name that module. */
    private Path configService(String file, String contents) throws Exception {
        // Layout package/name/version, matching the DEPLOY_MODULE settings set below.
        Path folder = tmp.resolve("service");
        Path version = Files.createDirectories(folder.resolve("apps/webapp/2.0"));
        Files.writeString(version.resolve(file), contents);
        // The only user the service accepts, with the password the tests send.
        Files.writeString(folder.resolve("users.properties"), "deployer=s3cret");
        // Port 0, so the service picks a free port; tests read it from service.
        service = new ConfigServiceStandIn(0, folder);
        service.start();
        stops.add(service::stop);
        set("MIO_HOME", tmp.resolve("home"), "WORKING_DIR", tmp, "DEPLOY_MODULE_PACKAGE", "apps", "DEPLOY_MODULE_NAME", "webapp",
                "DEPLOY_MODULE_VERSION", "2.0", "DEPLOY_MODULE_ACCESS_USER", "deployer");
        return version;
    }

    /** Runs the launcher with a child that only runs java -version; returns the child's command line. */
    private static List<String> launch(ConfigProvider provider, String hook) throws Exception {
        List<String> command = new ArrayList<>();
        // The function gets the ProcessBuilder the launcher prepared; its command is kept and only
        // the same executable with -version runs, which ends at once.
        JvmProcess child = new JvmProcess(builder -> {
            command.addAll(builder.command());
            return new ProcessBuilder(builder.command().get(0), "-version").start();
        });
        // Returns once the child has ended, after which command holds its command line.
        new ApplicationLauncher(provider, child, new ScriptProcess(), CONFIG_CLASS, "libs/*", hook);
        return command;
    }

    /** The launcher reads its environment from system properties first. */
    private void set(Object... keysAndValues) {
        // Pairs of key and value; values go through toString, so a Path can be passed, and an odd
        // count ends with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.add((String) keysAndValues[i]);
            System.setProperty((String) keysAndValues[i], keysAndValues[i + 1].toString());
        }
    }

    /** web.cert and web.key (PEM) for CN=launcher.test, made with keytool. */
    private static void writeKeyPair(Path dir) throws Exception {
        Path store = Files.createDirectories(dir).resolve("pair.p12");
        // keytool of the running JDK makes an EC key pair in a PKCS12 store with password
        // changeit.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "web", "-keyalg", "EC", "-dname", "CN=launcher.test", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // A non-zero exit of keytool fails the test here.
        assertEquals(0, keytool.waitFor());
        KeyStore pair = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        Files.writeString(dir.resolve("web.cert"), pem("CERTIFICATE", pair.getCertificate("web").getEncoded()));
        Files.writeString(dir.resolve("web.key"), pem("PRIVATE KEY", pair.getKey("web", "changeit".toCharArray()).getEncoded()));
        // The store is removed, so only the two PEM files stay in the folder.
        Files.delete(store);
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks the Base64 text into lines of 76 characters.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    private static String encrypt(String keyArn, String text) {
        // Same static credentials and region as the configured KMS settings.
        AwsKmsMrkAwareMasterKeyProvider provider = AwsKmsMrkAwareMasterKeyProvider.builder()
                .builderSupplier(() -> KmsClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("access", "secret"))))
                .defaultRegion(Region.US_EAST_1).buildStrict(keyArn);
        // AwsCrypto.standard() encrypts with key commitment, which the launcher's decryption
        // accepts; the result is Base64 text.
        return AwsCrypto.standard().encryptString(provider, text).getResult();
    }
}
