/*
 * Talks to a cloud agent over HTTP, turning each interface call into a GET, POST or DELETE against
 * a path under the agent's base URL. The base URL is read from the address provider at
 * construction and kept in an atomic reference. Most calls run through Retryer with an action
 * that, given an exception, re-reads the URL from the provider, so a later attempt can reach a
 * different agent. The ping hint, the log stream, both event calls and the command read bypass the
 * retryer. Payloads such as check statuses, metadata and commands are serialized to JSON strings
 * in request parameters.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.client.CloudAgentHttpRequestExecutor;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.container.ContainerLog;
import com.dalsatro.n6platform.cloud.agent.container.ContainerMetaData;
import com.dalsatro.n6platform.cloud.agent.container.ContainerState;
import com.dalsatro.n6platform.cloud.agent.event.Event;
import com.dalsatro.n6platform.cloud.agent.node.Node;
import com.dalsatro.n6platform.cloud.monitoring.CheckStatus;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactory;
import com.dalsatro.n6platform.cloud.util.Retryer;
import com.dalsatro.n6platform.cloud.util.RetryerAction;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;

@Slf4j
@Singleton
public class CloudAgentClientImpl implements CloudAgentClient {

    private final BooleanConfig useCloudAgent;

    /**
     * Atomic so that a URL replaced by the retry action is visible to every thread reading it,
     * without locking.
     */
    private final AtomicReference<URL> cloudAgentUrl;

    private final CloudAgentHttpRequestExecutor cloudAgentRequestExecutor;

    private final CloudAgentAddressProvider cloudAgentAddressProvider;

    private final ObjectMapper objectMapper;

    /**
     * Runs as a field initializer, before the constructor assigns cloudAgentUrl. This is fine
     * because the returned lambda reads the field only when it is invoked later.
     */
    private final RetryerAction retryerAction = getRetryerAction();

    @Inject
    public CloudAgentClientImpl(@ModuleProperty("Cloud.useCloudAgent") BooleanConfig useCloudAgent,
                                CloudAgentAddressProvider cloudAgentAddressProvider,
                                CloudAgentHttpRequestExecutor cloudAgentRequestExecutor,
                                ObjectMapperFactory objectMapperFactory) {
        this.useCloudAgent = useCloudAgent;
        this.cloudAgentAddressProvider = cloudAgentAddressProvider;
        // Sets the URL once here; afterwards it changes only when the retry action replaces it.
        this.cloudAgentUrl = new AtomicReference<>(cloudAgentAddressProvider.getCloudAgentUrl());
        this.cloudAgentRequestExecutor = cloudAgentRequestExecutor;
        this.objectMapper = objectMapperFactory.create();

        // Logs the atomic reference, whose string form is that of the URL it holds.
        log.debug("Cloud Agent URL configured - {}", cloudAgentUrl);
    }

    @Override
    public boolean isActive() {
        return useCloudAgent.get();
    }

    @Override
    public void hint(String ip) {
        // Runs the POST on a new, unnamed thread and returns at once, so failures surface only on
        // that thread and nothing is retried. The ip is appended to the query string exactly as
        // given.
        new Thread(() -> cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentUrl.get() + "/ping/hint?ip=" + ip)).start();
    }

    @Override
    public List<Node> getAllNodesByFilters(Map<String, String> params) {
        // The URL is read inside the lambda, so each attempt uses whatever value the retry action
        // last stored.
        return Retryer.doWithRetry(
                () -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/nodes", params, Node.class),
                retryerAction);
    }

    @Override
    public ContainerState getContainer(String containerId) {
        // Blank covers null, empty and whitespace-only IDs; for example, " " is rejected before
        // any request is made.
        if (StringUtils.isBlank(containerId)) {
            throw new IllegalArgumentException("Container ID not specified.");
        }

        return Retryer.doWithRetry(
                () -> {
                    // Builds a fresh map on every attempt. The agent filters by containerId, and
                    // only the first match is returned, or null when the list is null or empty.
                    Map<String, String> params = new HashMap<>();
                    params.put("containerId", containerId);
                    List<ContainerState> containerStates = cloudAgentRequestExecutor.executeHttpGetRequest(
                            cloudAgentUrl.get() + "/containers", params, ContainerState.class);
                    return containerStates != null && !containerStates.isEmpty() ? containerStates.get(0) : null;
                },
                retryerAction);
    }

    @Override
    public List<ContainerState> getAllContainers() {
        // Null params means no query filter, so the request asks for every container.
        return Retryer.doWithRetry(
                () -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/containers", null, ContainerState.class),
                retryerAction);
    }

    @Override
    public ContainerLog getContainerLogStream(String host, String containerId) {
        CloseableHttpClient client = cloudAgentRequestExecutor.createHttpClient();
        CloseableHttpResponse response = null;

        try {
            int port = cloudAgentUrl.get().getPort();
            String protocol = cloudAgentUrl.get().getProtocol();

            HttpGet httpGet = new HttpGet(protocol + "://" + host + ":" + port + "/containers/" + containerId + "/log");
            response = client.execute(httpGet);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream originalInputStream = entity.getContent();
                // ownership of client and response passes to the returned log, so they must not be closed here
                ContainerLog containerLog = new ContainerLog(client, response, originalInputStream);
                // Nulling both locals makes closeQuietly in the finally block skip them, so the
                // stream stays readable for the caller until the returned log is closed.
                client = null;
                response = null;
                return containerLog;
            }
        } catch (IOException e) {
            // IO failures are wrapped as unchecked exceptions; the finally block still closes the
            // client and response.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(client, response);
        }
        // Reached only when the response has no entity, by which point the client and response
        // have already been closed.
        throw new IllegalStateException("Unable to get container log stream.");
    }

    @Override
    public void reportCheckStatuses(Collection<CheckStatus> checkStatuses) {
        Retryer.doWithRetry(
                () -> {
                    Map<String, String> params = new HashMap<>();
                    try {
                        // The whole status collection travels as one JSON string in the
                        // checkStatuses parameter. A serialization error is thrown from inside the
                        // retried lambda.
                        params.put("checkStatuses", objectMapper.writeValueAsString(checkStatuses));
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                    cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentUrl.get() + "/checkStatuses/", params);
                    // Returns null only to satisfy the value-returning lambda that the retryer
                    // takes.
                    return null;
                },
                retryerAction);
    }

    @Override
    public List<CheckStatus> getAllCheckStatuses() {
        return Retryer.doWithRetry(
                () -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/checkStatuses/", null, CheckStatus.class),
                retryerAction);
    }

    @Override
    public List<Event> getAllEvents() {
        // Not wrapped in the retryer, so a failure propagates directly and the stored URL is not
        // refreshed.
        return cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/events", null, Event.class);
    }

    @Override
    public void clearAllEvents() {
        // Like getAllEvents, this is a single attempt with no URL refresh on failure.
        cloudAgentRequestExecutor.executeHttpDeleteRequest(cloudAgentUrl.get() + "/events/");
    }

    @Override
    public void reportContainerMetaData(ContainerMetaData containerMetaData) {
        Retryer.doWithRetry(
                () -> {
                    Map<String, String> params = new HashMap<>();
                    try {
                        // The metadata object is sent as a single JSON string in the
                        // containerMetaData parameter.
                        params.put("containerMetaData", objectMapper.writeValueAsString(containerMetaData));
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                    cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentUrl.get() + "/container-meta-data", params);
                    return null;
                },
                retryerAction);
    }

    private RetryerAction getRetryerAction() {
        // Ignores the exception and swaps in whatever URL the provider returns now. With a
        // provider that keeps returning the same address, retries repeat against the same agent.
        return exception -> cloudAgentUrl.set(cloudAgentAddressProvider.getCloudAgentUrl());
    }

    @Override
    public Collection<ContainerMetaData> getAllContainerMetaData() {
        return Retryer.doWithRetry(
                () -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/container-meta-data", null, ContainerMetaData.class),
                retryerAction);
    }

    @Override
    public String getCloudAgentInstallerScript() {
        return Retryer.doWithRetry(
                () -> cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/downloads/cloudagent-installer.sh", false),
                retryerAction);
    }

    @Override
    public List<CmdMessage> getCmdMessages(List<String> keys, Instant after) {
        Map<String, String> params = new HashMap<>();
        if (keys != null) {
            // Keys are joined with commas, so [a, b] becomes "a,b". An empty list sends an empty
            // keys value, while a null list omits the parameter.
            params.put("keys", StringUtils.join(keys, ","));
        }
        if (after != null) {
            try {
                // The instant is JSON-serialized, so its exact text depends on how the factory
                // configures the mapper.
                params.put("after", objectMapper.writeValueAsString(after));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        // Like the event calls, reading commands is a single attempt and is not retried.
        return cloudAgentRequestExecutor.executeHttpGetRequest(cloudAgentUrl.get() + "/commands", params, CmdMessage.class);
    }

    @Override
    public void sendCmdMessage(CmdMessage cmdMessage) {
        Retryer.doWithRetry(() -> {
            Map<String, String> params = new HashMap<>();
            try {
                // The command travels as a single JSON string in the command parameter, and each
                // retry serializes it again.
                params.put("command", objectMapper.writeValueAsString(cmdMessage));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            cloudAgentRequestExecutor.executeHttpPostRequest(cloudAgentUrl.get() + "/commands", params);
            return null;
        }, retryerAction);
    }
}
