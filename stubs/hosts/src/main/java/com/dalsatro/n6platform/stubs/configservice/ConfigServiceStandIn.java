package com.dalsatro.n6platform.stubs.configservice;

import static com.dalsatro.n6platform.stubs.cloudagent.CloudAgentStandIn.form;
import static com.dalsatro.n6platform.stubs.cloudagent.CloudAgentStandIn.send;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * STAND-IN for the config REST service (N6CloudConfigRest) from which ApplicationLauncher's
 * CloudConfigProvider fetches a deployment's configuration. It is not the real service: plain
 * com.sun.net.httpserver + Jackson on 127.0.0.1, answering from a folder:
 * <ul>
 *   <li>{@code users.properties}: user=password pairs that POST /login (form username=&password=) accepts;
 *   it answers {"session": token}, which the launcher sends back as a cookie.</li>
 *   <li>{@code <pkg>/<module>/<version>/} for GET /{pkg}/{module}/{version}[?filters=a,b] (401
 *   without a session cookie, 404 for an unknown version): {@code config.properties} is
 *   configProperties, followed by {@code config-<filter>.properties} for each filter (later keys
 *   win); {@code jvm.options} gives jvmOptions, one a line; each file under {@code files/} is
 *   {path (its folder below files/), filename, contentsAsString, binary (Base64 when not UTF-8)};
 *   {@code certificates/<name>.cert} with an optional {@code <name>.key} (PEM, or KMS cipher text)
 *   is {certificate, privateKey (both Base64), keystorePath ""}. A filter without its file and a key
 *   without its certificate are reported in issues[].</li>
 * </ul>
 * Start: {@code java -cp <stub-hosts jar + jackson> com.dalsatro.n6platform.stubs.configservice.ConfigServiceStandIn <port> <folder>}.
 */
public final class ConfigServiceStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Path folder;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public ConfigServiceStandIn(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ConfigServiceStandIn <port> <folder>");
            System.exit(2);
        }
        ConfigServiceStandIn standIn = new ConfigServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        standIn.start();
        System.out.println("Config service stand-in on http://127.0.0.1:" + standIn.getPort() + " serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] parts = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (method.equals("POST") && parts.length == 2 && parts[1].equals("login")) {
                login(ex, params.get("username"), params.get("password"));
            } else if (!method.equals("GET") || parts.length != 4) {
                send(ex, 404, "text/plain", "No such resource: " + method + " " + ex.getRequestURI().getPath());
            } else if (!sessions.contains(cookies(ex).getOrDefault("session", ""))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Session realm=\"config service\"");
                send(ex, 401, "text/plain", "Log in first");
            } else {
                Path versionDir = folder.resolve(parts[1]).resolve(parts[2]).resolve(parts[3]);
                if (!Files.isDirectory(versionDir)) {
                    send(ex, 404, "text/plain", "No configuration " + String.join(":", Arrays.asList(parts).subList(1, 4)));
                } else {
                    send(ex, 200, "application/json", JSON.writeValueAsString(config(versionDir, params.get("filters"))));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void login(HttpExchange ex, String username, String password) throws IOException {
        Properties users = new Properties();
        Path usersFile = folder.resolve("users.properties");
        if (Files.exists(usersFile)) {
            try (InputStream in = Files.newInputStream(usersFile)) {
                users.load(in);
            }
        }
        if (username == null || password == null || !password.equals(users.getProperty(username))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Session realm=\"config service\"");
            send(ex, 401, "text/plain", "Invalid username or password");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        send(ex, 200, "application/json", JSON.writeValueAsString(Map.of("session", session)));
    }

    private ObjectNode config(Path versionDir, String filters) throws IOException {
        ObjectNode config = JSON.createObjectNode();
        ArrayNode issues = config.putArray("issues");
        StringBuilder properties = new StringBuilder(readIfExists(versionDir.resolve("config.properties")));
        for (String filter : filters == null ? new String[0] : filters.split(",")) {
            Path overlay = versionDir.resolve("config-" + filter.trim() + ".properties");
            if (Files.exists(overlay)) {
                properties.append('\n').append(Files.readString(overlay));
            } else {
                issues.add("No configuration for filter '" + filter.trim() + "'");
            }
        }
        config.put("configProperties", properties.toString());
        ArrayNode jvmOptions = config.putArray("jvmOptions");
        readIfExists(versionDir.resolve("jvm.options")).lines().map(String::trim).filter(l -> !l.isEmpty()).forEach(jvmOptions::add);

        ArrayNode files = config.putArray("files");
        Path filesDir = versionDir.resolve("files");
        for (Path file : list(filesDir, true)) {
            byte[] bytes = Files.readAllBytes(file);
            String text = utf8(bytes);
            String path = filesDir.relativize(file.getParent()).toString().replace('\\', '/');
            files.addObject()
                    .put("path", path.isEmpty() ? "." : path)
                    .put("filename", file.getFileName().toString())
                    .put("contentsAsString", text == null ? Base64.getEncoder().encodeToString(bytes) : text)
                    .put("binary", text == null);
        }

        ArrayNode certificates = config.putArray("certificates");
        Path certificatesDir = versionDir.resolve("certificates");
        for (Path file : list(certificatesDir, false)) {
            String name = file.getFileName().toString();
            Path cert = file.resolveSibling(name.replaceAll("\\.key$", ".cert"));
            if (name.endsWith(".key") && !Files.exists(cert)) {
                issues.add("Private key " + name + " has no certificate");
            } else if (name.endsWith(".cert")) {
                Path key = file.resolveSibling(name.replaceAll("\\.cert$", ".key"));
                ObjectNode certificate = certificates.addObject().put("certificate", base64(file)).put("keystorePath", "");
                if (Files.exists(key)) {
                    certificate.put("privateKey", base64(key));
                }
            }
        }
        return config;
    }

    private static List<Path> list(Path dir, boolean recursive) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> paths = recursive ? Files.walk(dir) : Files.list(dir)) {
            return paths.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String readIfExists(Path file) throws IOException {
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** PEM text and cipher text are sent trimmed, as the launcher reads them from a folder. */
    private static String base64(Path file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readString(file).trim().getBytes(StandardCharsets.UTF_8));
    }

    private static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new LinkedHashMap<>();
        ex.getRequestHeaders().getOrDefault("Cookie", List.of()).stream().flatMap(h -> Arrays.stream(h.split(";")))
                .map(c -> c.trim().split("=", 2)).filter(c -> c.length == 2).forEach(c -> cookies.put(c[0], c[1]));
        return cookies;
    }
}
