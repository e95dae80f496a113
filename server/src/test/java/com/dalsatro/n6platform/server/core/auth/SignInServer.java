/*
 * Starts a full server for sign-in tests and talks to it over HTTP. The constructor picks a free
 * port, writes it with the given settings into the config file, points MIO_HOME at the home folder
 * and starts the server. json sends form-encoded commands and parses the JSON answer, and create,
 * roles and authLog build on it. MIO_HOME is a JVM-wide system property, so two instances open at
 * once would share it, and close must run to stop the server and clear it.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.dalsatro.n6platform.server.core.config.internal.StandAloneConfiguration;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;
import com.dalsatro.n6platform.server.core.startup.Startup;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The server started as Startup starts it (StandAloneConfiguration, MIO_HOME in a temporary folder
 * whose config/config.properties holds the port and the given settings), driven through /json.
 */
final class SignInServer implements AutoCloseable {

    /**
     * Static, so every instance and every call reuses the same client and mapper.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Root URL without a trailing slash; page, json and the tests append their paths to it.
     */
    final String base;
    private final ApplicationShutdownService server;

    SignInServer(Path home, Map<String, String> settings) throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed again so the server can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Files.createDirectories(home.resolve("config"));
        // The port line comes first, then one key=value line per setting, in the map's iteration
        // order.
        Files.writeString(home.resolve("config/config.properties"), "Server.webconsole.frontend.port=" + port + "\n"
                + settings.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n")));
        // Must be set before Startup.start, so the server finds this home and its config file.
        System.setProperty("MIO_HOME", home.toString());
        server = Startup.start(StandAloneConfiguration.class.getName(), new ArrayList<>(), new ArrayList<>());
    }

    String page() throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A /json command; its answer is a map, or a list of events. */
    Object json(String... keyValues) throws Exception {
        // Pairs the arguments as key, value; keys go as they are, and values are URL-encoded, so a
        // space becomes '+'. An odd last argument is dropped, since length / 2 rounds down. E.g.
        // ("command", "Create", "code", "a b") gives command=Create&code=a+b.
        String body = IntStream.range(0, keyValues.length / 2)
                .mapToObj(i -> keyValues[2 * i] + "=" + URLEncoder.encode(keyValues[2 * i + 1], StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/json/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Read as a plain Object, so a JSON object becomes a Map and an array a List; a body that
        // is not JSON makes readValue throw.
        return MAPPER.readValue(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body(), Object.class);
    }

    /** The channel of a Create with these parameters, or its failure message. */
    Map<?, ?> create(String... keyValues) throws Exception {
        // Room for command=Create in front of the caller's pairs, which are copied in after it.
        String[] command = new String[keyValues.length + 2];
        command[0] = "command";
        command[1] = "Create";
        System.arraycopy(keyValues, 0, command, 2, keyValues.length);
        // A failed Create also answers a map, with a message entry in place of the channel fields.
        return (Map<?, ?>) json(command);
    }

    static List<?> roles(Map<?, ?> channel) {
        // Maps each entry of userRoles to its role value; a map without userRoles, such as a
        // failure answer, makes this throw NullPointerException.
        return ((List<?>) channel.get("userRoles")).stream().map(role -> ((Map<?, ?>) role).get("role")).toList();
    }

    /** The server.AuthLog rows (user, action, status, assignedRoles, error), oldest first. */
    List<Map<?, ?>> authLog(String channelId) throws Exception {
        // Subscribes to the server.AuthLog log with tail set, asking for up to 500 rows on page 1;
        // the answer is a list of events.
        List<?> events = (List<?>) json("command", "Subscribe", "channelId", channelId, "contentType", "server.AuthLog",
                "subscriptionId", "auth", "log", "server.AuthLog", "maxResults", "500", "page", "1", "tail", "true");
        // Only UpdateEvent entries carry a row, in their fieldValues map; other events are
        // dropped.
        return events.stream().map(e -> (Map<?, ?>) e).filter(e -> "UpdateEvent".equals(e.get("eventType")))
                .map(e -> (Map<?, ?>) e.get("fieldValues")).collect(Collectors.toList());
    }

    @Override
    public void close() throws Exception {
        // Shut down first, then clear MIO_HOME, so a later server in the same JVM starts from its
        // own setting.
        server.shutdown();
        System.clearProperty("MIO_HOME");
    }
}
