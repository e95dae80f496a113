package com.dalsatro.n6platform.server.webconsole;

import com.dalsatro.n6platform.server.core.config.internal.StandAloneConfiguration;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;
import com.dalsatro.n6platform.server.core.startup.Startup;
import com.dalsatro.n6platform.server.webconsole.client.WebConsoleClient;
import com.dalsatro.n6platform.server.webconsole.client.internal.WebConsoleClientProviderImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the server as Startup does (StandAloneConfiguration, MIO_HOME in a temporary folder, the
 * port from config.properties) and drives the web console the way main.html does.
 */
class WebConsoleJobsTest {

    @TempDir
    static Path home;
    static ApplicationShutdownService server;
    static String base;
    static final HttpClient http = HttpClient.newHttpClient();
    static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/config.properties"), "Server.webconsole.frontend.port=" + port + "\n");
        System.setProperty("MIO_HOME", home.toString());
        server = Startup.start(StandAloneConfiguration.class.getName(), new ArrayList<>(), new ArrayList<>());
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.shutdown();
        System.clearProperty("MIO_HOME");
    }

    static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static Object json(String... keyValues) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) form.put(keyValues[i], keyValues[i + 1]);
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/json/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return mapper.readValue(http.send(request, HttpResponse.BodyHandlers.ofString()).body(), Object.class);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> events(Object result, String eventType) {
        return ((List<Map<String, Object>>) result).stream()
                .filter(e -> e != null && eventType.equals(e.get("eventType"))).collect(Collectors.toList());
    }

    static String login() throws Exception {
        return (String) ((Map<?, ?>) json("command", "Create", "username", "admin", "password", "any")).get("channelId");
    }

    @Test
    void mainPageMenuAndImagesAreServed() throws Exception {
        String page = get("/server/jobs").body();
        assertTrue(page.contains("var n6Env ='dev'") && page.contains("var oauth = null;"), page);
        assertEquals("image/png", get("/server/images/runnable.png").headers().firstValue("Content-Type").orElse(""));
        assertEquals(200, get("/server/scripts/console.js").statusCode());

        Map<?, ?> webPage = (Map<?, ?>) json("command", "Invoke", "operation", "webConsole.getWebPage", "path", "/server/jobs");
        assertEquals(List.of(Map.of("elementType", "Grid", "id", "server.Jobs")), webPage.get("elements"));
        assertTrue(mapper.writeValueAsString(webPage.get("menu")).contains("\"link\":\"/server/properties\""));
    }

    @Test
    void formMethodWithoutOperationAnnotationKeepsTheHttpWorker() throws Exception {
        // manualDumpForm has no @Operation annotation.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/json/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("command=Invoke&operation=server.ThreadDumps.manualDumpForm")).build();
        for (int i = 0; i < 3; i++) {
            assertEquals(200, http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        String incidents = mapper.writeValueAsString(json("command", "Subscribe", "channelId", login(),
                "contentType", "server.Incidents", "subscriptionId", "incidents"));
        assertFalse(incidents.contains("Uncaught NullPointerException"), incidents);
    }

    @Test
    void jobsAreSubscribedPolledAndRunNow() throws Exception {
        String channelId = login();
        Object subscribed = json("command", "Subscribe", "channelId", channelId, "contentType", "server.Jobs",
                "subscriptionId", "jobs", "metaData", "true");
        assertTrue(mapper.writeValueAsString(events(subscribed, "MetaDataEvent")).contains("\"name\":\"runNow\""));
        List<Map<String, Object>> rows = events(subscribed, "UpdateEvent");
        String job = "Idle channel cleanup";
        assertTrue(rows.stream().anyMatch(e -> job.equals(e.get("contentId"))), rows.toString());

        assertEquals(Map.of("result", "OK"), json("command", "Invoke", "operation", "server.Jobs.runNow",
                "contentId", job, "username", "admin", "password", "any"));
        boolean updated = false;
        for (int i = 0; i < 5 && !updated; i++) {
            updated = events(json("command", "Poll", "channelId", channelId), "UpdateEvent").stream()
                    .anyMatch(e -> job.equals(e.get("contentId")) && "jobs".equals(e.get("subscriptionId")));
        }
        assertTrue(updated, "no update of the job after runNow");
    }

    @Test
    void propertyEditIsPersistedAndBadValueRejected() throws Exception {
        String channelId = login();
        Object form = json("command", "Subscribe", "channelId", channelId, "contentType", "server.Properties",
                "subscriptionId", "props", "metaData", "true");
        assertEquals(1, events(form, "FormMetaDataEvent").size());
        Object rows = json("command", "Subscribe", "channelId", channelId, "contentType", "server.Properties",
                "subscriptionId", "props", "name", "maxEventsInChannel");
        assertEquals(1, events(rows, "UpdateEvent").size());

        String key = "Server.webconsole.channel.maxEventsInChannel";
        assertEquals("5000", json("command", "Invoke", "operation", "server.Properties.value", "contentId", key,
                "value", "5000", "username", "admin", "password", "any"));
        String overrides = Files.readString(home.resolve("data/server/overrides/overrides.properties"));
        assertTrue(overrides.contains(key + "=5000"), overrides);

        Map<?, ?> rejected = (Map<?, ?>) json("command", "Invoke", "operation", "server.Properties.value", "contentId", key,
                "value", "many", "username", "admin", "password", "any");
        assertEquals("Failed", rejected.get("result"));

        // The pool's listener refuses a negative size after the value was parsed: nothing is kept.
        String pool = "Server.system.jobs.maximumPoolSize";
        Map<?, ?> refused = (Map<?, ?>) json("command", "Invoke", "operation", "server.Properties.value", "contentId", pool,
                "value", "-5", "username", "admin", "password", "any");
        assertEquals("Failed", refused.get("result"));
        json("command", "Invoke", "operation", "server.Properties.value", "contentId", key,
                "value", "4000", "username", "admin", "password", "any");
        overrides = Files.readString(home.resolve("data/server/overrides/overrides.properties"));
        assertTrue(overrides.contains(key + "=4000") && !overrides.contains(pool), overrides);
    }

    @Test
    void logsChartsAndMonitoringEndpointsAnswer() throws Exception {
        String channelId = login();
        Object log = json("command", "Subscribe", "channelId", channelId, "contentType", "server.OperationsLog",
                "subscriptionId", "log", "log", "server.OperationsLog", "maxResults", "50", "page", "1", "tail", "true", "metaData", "true");
        assertEquals(1, events(log, "MetaDataEvent").size());
        long now = System.currentTimeMillis();
        Object chart = json("command", "Subscribe", "channelId", channelId, "contentType", "server.Stats", "subscriptionId", "chart",
                "chartName", "server.ThreadsChart", "period", "minute", "startTime", String.valueOf(now - 3_600_000), "endTime", String.valueOf(now));
        assertEquals(1, events(chart, "ChartEvent").size(), chart.toString());

        assertEquals("Exporter is Healthy.", get("/-/healthy/").body());
        assertTrue(get("/prometheus_metrics/").body().endsWith("# EOF\n"));
        assertTrue(get("/threaddump/").body().contains("Thread dump"));
        assertTrue(get("/jsonp/?contentType=server.Modules&subscriptionId=m&callback=cb").body().startsWith("cb({ events:"));
        assertTrue(get("/checks/check_server_incidents").body().startsWith("OK"));
    }

    @Test
    @SuppressWarnings("removal")
    void webConsoleClientSetsAndReadsAProperty() {
        WebConsoleClientProviderImpl provider = new WebConsoleClientProviderImpl();
        try {
            WebConsoleClient client = provider.createWebConsoleClient(base);
            client.createChannel("admin", "any");
            String key = "Server.webconsole.channel.maxEventsInPollInRequest";
            client.setProperty(key, "500", "admin", "any");
            assertEquals("500", client.getProperty(key));
        } finally {
            provider.shutdown();
        }
    }

    @Test
    void nonAsciiValueIsReadBackFromTheOperationsLog() throws Exception {
        String channelId = login();
        assertEquals("José", json("command", "Invoke", "operation", "server.Properties.value", "contentId", "Server.core.centreonLink",
                "value", "José", "username", "admin", "password", "any"));
        Object log = json("command", "Subscribe", "channelId", channelId, "contentType", "server.OperationsLog",
                "subscriptionId", "log", "log", "server.OperationsLog", "maxResults", "50", "page", "1", "tail", "true");
        String text = mapper.writeValueAsString(log);
        assertTrue(text.contains("José"), text);
    }

    @Test
    void checksWithoutCheckNameAnswerServerError() throws Exception {
        assertEquals(500, get("/checks").statusCode());
    }
}
