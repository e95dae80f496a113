/*
 * Posts a restart annotation to Grafana's annotations API. annotateApplicationInfo calls annotate,
 * which acts only when metrics are enabled and both the API key and the annotation tags are
 * non-blank. annotate builds the target URL from the configured Grafana URL and the environment,
 * builds the body from server startup data, and posts it with a short-lived Jetty client. Outcomes
 * go to GrafanaRestClientDependency: success marks it okay and counts a message, while any
 * exception is logged there and marks it unreachable.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.http.HttpClients;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.json.JSON;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Client needed to call the Grafana's HTTP annotations API.
 */
@Singleton
public class GrafanaRestClient {

    private final ServerInfoProvider serverInfoProvider;
    private final GrafanaRestClientDependency clientDependency;

    private final StringConfig grafanaUrl;
    private final StringConfig grafanaApiKey;
    private final StringConfig annotationTags;

    private final BooleanConfig enabled;

    @Inject
    public GrafanaRestClient(ServerInfoProvider serverInfoProvider, GrafanaRestClientDependency clientDependency,
                             @ModuleProperty("Server.prometheus.metrics.enabled") BooleanConfig enabled,
                             @ModuleProperty("Server.prometheus.grafana.url") StringConfig grafanaUrl,
                             @ModuleProperty("Server.prometheus.grafana.apiKey") StringConfig grafanaApiKey,
                             @ModuleProperty("Server.prometheus.grafana.annotationTags") StringConfig annotationTags) {
        this.serverInfoProvider = serverInfoProvider;
        this.clientDependency = clientDependency;
        this.grafanaUrl = grafanaUrl;
        this.grafanaApiKey = grafanaApiKey;
        this.annotationTags = annotationTags;
        this.enabled = enabled;
    }

    /**
     * All exceptions are handled internally and not propagated; failures are logged and reported on the dependency.
     */
    public void annotateApplicationInfo() {
        try {
            annotate();
            // This line is also reached when annotate skipped the post because of configuration,
            // so a disabled setup still reports okay and counts a message.
            clientDependency.raiseOkay();
            clientDependency.incrementMessageCount();
        } catch (Exception e) {
            clientDependency.getErrorLog().log(new GrafanaLog("annotate", e));
            clientDependency.raiseUnreachable();
        }
    }

    private void annotate() throws Exception {
        if (enabled.get() && StringUtils.isNotBlank(grafanaApiKey.get())
            && StringUtils.isNotBlank(annotationTags.get())) {
            // A new client is created and started on each call and stopped in finally, so no
            // connection state is kept between annotations.
            HttpClient httpClient = HttpClients.create();
            try {
                httpClient.start();

                var url = url();
                var data = prepareData();

                postAnnotation(httpClient, url, data);
            } finally {
                httpClient.stop();
            }
        }
    }

    /**
     * Serializes the map to JSON and POSTs it to path /api/annotations on the host given by url.
     */
    private void postAnnotation(HttpClient httpClient, String url, Map<String, Object> data) throws Exception {
        String jsonText = JSON.serializeObject(data);
        ContentResponse response = httpClient.newRequest(url)
            .method(HttpMethod.POST)
            .path("/api/annotations")
            .accept("application/json")
            .headers(httpFields -> {
                httpFields.add("Content-Type", "application/json");
                // The API key is sent as a Bearer token.
                httpFields.add("Authorization", "Bearer " + grafanaApiKey.get());
            })
            .body(new StringRequestContent(jsonText))
            .send();
        // Only status 200 counts as success. Any other status, including other 2xx codes, becomes
        // an exception carrying the status and body, which annotateApplicationInfo catches.
        if (response.getStatus() != 200)
            throw new RuntimeException("HttpCode:" + response.getStatus() + ", Error:" + response.getContentAsString());
    }

    private String url() {
        String environment = serverInfoProvider.getEnvironment().get();
        // Replaces every {env} placeholder with the current environment name, except that UAT maps
        // to PROD. For example, environment UAT fills in PROD and environment DEV fills in DEV.
        return grafanaUrl.get().replace("{env}", environment.equals("UAT") ? "PROD" : environment);
    }

    private Map<String, Object> prepareData() {
        Map<String, Object> map = new HashMap<>();
        // The startup time is treated as milliseconds and truncated to whole seconds; 12750 gives
        // 12, and a null startup time gives 0.
        long startupTime = Optional.ofNullable(serverInfoProvider.getStartupTime())
            .map(TimeUnit.MILLISECONDS::toSeconds).orElse(0L);
        long now = System.currentTimeMillis();
        map.put("text", "StartupTime:" + startupTime + "s" +
            ", version: " + serverInfoProvider.getBuildNumber() +
            ", node: " + serverInfoProvider.getHost());
        // time and timeEnd are both the same epoch-millisecond instant, so the annotation marks a
        // single moment.
        map.put("time", now);
        map.put("timeEnd", now);
        // The configured tags string is sent as one tag, next to the fixed "restarted" tag.
        map.put("tags", List.of("restarted", annotationTags.get()));
        return map;
    }

}
