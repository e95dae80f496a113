/*
 * Runs the full server as a test, configured through a properties file in a temporary home
 * directory and system properties. The AWS secret is rotated twice, and after each rotation the
 * test polls the client's account name until it changes. The finally block shuts the server down,
 * stops the AWS server and clears every system property it set, so later tests start clean.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;
import com.dalsatro.n6platform.server.core.startup.Startup;
import com.dalsatro.n6platform.stubs.aws.AwsStandIn;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server with RestClientModule, its n6api credentials a secret of the AWS stand-in: once the
 * secret is rotated, the rotation detector re-sets the property and the client reads it again.
 */
class SecretsRotationJobTest extends StandInTestBase {

    /**
     * These AWS SDK system properties are set before startup so the SDK finds credentials, and
     * they are cleared again in the finally block.
     */
    static final Map<String, String> AWS_SDK = Map.of("aws.accessKeyId", "x", "aws.secretAccessKey", "x");

    @TempDir
    Path home;

    /**
     * Startup loads this class by name through a no-arg constructor, so it must be public and
     * static.
     */
    public static class RestClientConfiguration implements ServerConfiguration {
        @Override
        public N6Module[] getModules() {
            return new N6Module[]{new RestClientModule()};
        }

        @Override
        public String getLogicalName() {
            // The property keys written below begin with this logical name, for example
            // RestClient.n6api.restUrl.
            return "RestClient";
        }
    }

    @Test
    void rotatedSecretIsReadAgainAfterTheDetectorsRun() throws Exception {
        AwsStandIn aws = new AwsStandIn("us-east-1", "111122223333", null);
        aws.putSecret("n6api", "{\"username\":\"first\",\"password\":\"one\"}");
        aws.start(0);
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the web console
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(home.resolve("config"));
        // The short run and check intervals make the detector look at the secret often enough for
        // the five-second wait below to see each rotation.
        Files.writeString(home.resolve("config/config.properties"), String.join("\n", "Server.webconsole.frontend.port=" + port,
                "Server.secrets.manager.aws.region=us-east-1", "Server.secrets.manager.aws.endpointUrl=" + aws.getEndpoint(),
                "Server.secrets.manager.aws.rotationDetector.enabled=true", "Server.secrets.manager.aws.rotationDetector.runInterval=1 s",
                "Server.secrets.manager.aws.rotationDetector.defaultCheckInterval=1 ms",
                "RestClient.n6api.restUrl=" + url, "RestClient.n6api.secretsCredential=n6api", "RestClient.n6feed.restUrl=" + url));
        System.setProperty("MIO_HOME", home.toString());
        AWS_SDK.forEach(System::setProperty);
        ApplicationShutdownService server = Startup.start(RestClientConfiguration.class.getName(), new ArrayList<>(), List.of());
        try {
            // The cast to ServerDependency gives access to getAccountName, the user name the
            // client currently holds.
            ServerDependency client = (ServerDependency) Startup.getInjector().getInstance(ApiRetrievalClient.class);
            assertEquals("first", client.getAccountName());

            // The second rotation comes after a scan that found the first, so the job has to keep scanning.
            for (String user : List.of("second", "third")) {
                String before = client.getAccountName();
                aws.putSecret("n6api", "{\"username\":\"" + user + "\",\"password\":\"p\"}");
                // Polls at most 50 times, 100 ms apart (about 5 s), and stops as soon as the name
                // differs from the one before the rotation.
                for (int i = 0; i < 50 && before.equals(client.getAccountName()); i++) {
                    Thread.sleep(100);
                }
                assertEquals(user, client.getAccountName());
            }
        } finally {
            server.shutdown();
            aws.stop();
            System.clearProperty("MIO_HOME");
            AWS_SDK.keySet().forEach(System::clearProperty);
        }
    }
}
