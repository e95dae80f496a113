/*
 * Fetches startup configuration from a remote config service over HTTP, using one shared Jetty
 * client that lives until close. The service address comes from CONFIG_SERVICE_URL or, when that
 * is unset, from a service registry on a cloud agent. The agent's own address is found by trying
 * the environment, instance metadata, a socket probe and loopback in turn. login posts credentials
 * taken from the environment and returns the parsed reply; getConfig sends those entries back as
 * cookies and parses the JSON config. Settings are read as system properties first, then
 * environment variables.
 */
package com.dalsatro.n6platform.server.core.startup.internal;

import com.google.common.io.CharStreams;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.http.HttpClients;
import com.dalsatro.n6platform.server.core.startup.ProcessLogger;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudConfigProvider implements ConfigProvider {
    /**
     * Used as the registry serviceName when CONFIG_SERVICE_NAME is unset.
     */
    private static final String DEFAULT_SERVICE_NAME = "N6CloudConfigRest";
    private static final String CONFIG_SERVICE_NAME = "CONFIG_SERVICE_NAME";
    private static final String CONFIG_SERVICE_URL = "CONFIG_SERVICE_URL";
    private static final String DEPLOYMENT_ENV = "DEPLOYMENT_ENV";
    private static final String DEPLOY_MODULE_ACCESS_USER = "DEPLOY_MODULE_ACCESS_USER";
    private static final String DEPLOY_MODULE_ACCESS_PWD = "DEPLOY_MODULE_ACCESS_PWD";

    private static final String DEPLOY_MODULE_CMK_ID = "DEPLOY_MODULE_CMK_ID";
    private static final String DEPLOY_MODULE_CMK_REGION = "DEPLOY_MODULE_CMK_REGION";
    private static final String DEPLOY_MODULE_CMK_ACCESS_KEY = "DEPLOY_MODULE_CMK_ACCESS_KEY";
    private static final String DEPLOY_MODULE_CMK_SECRET_KEY = "DEPLOY_MODULE_CMK_SECRET_KEY";
    private final HttpClient httpClient;

    /**
     * The client is started here and stays open until close, and every registry, login and config
     * request reuses it.
     */
    public CloudConfigProvider() {
        this.httpClient = HttpClients.createStarted(true, 1);
    }

    @Override
    public void close() {
        HttpClients.stopSilently(httpClient);
    }


    private static final Logger LOG = LoggerFactory.getLogger(CloudConfigProvider.class);


    private String getCloudConfigServiceUrl() {
        String agentUrl = resolveCloudAgentUrl();
        Pair<String, Long> configServiceAddress = resolveConfigServiceAddress(agentUrl);
        boolean configServiceEnableHttps = Boolean.parseBoolean(resolveEnvVal("configServiceEnableHttps", "true"));
        return (configServiceEnableHttps ? "https" : "http") + "://" + configServiceAddress.getA() + ":" + configServiceAddress.getB();
    }

    @Override
    public Map<String, Object> login() throws Exception {
        // resolveEnv throws StartupException when the user or password is missing. The KMS
        // settings default to null and are needed only when the password is encrypted.
        String encAccessPwd = Environment.resolveEnv(DEPLOY_MODULE_ACCESS_PWD);
        String cmkId = Environment.resolveEnvVal(DEPLOY_MODULE_CMK_ID, null);
        String region = Environment.resolveEnvVal(DEPLOY_MODULE_CMK_REGION, null);
        String accessKey = Environment.resolveEnvVal(DEPLOY_MODULE_CMK_ACCESS_KEY, null);
        String secretKey = Environment.resolveEnvVal(DEPLOY_MODULE_CMK_SECRET_KEY, null);
        String accessUser = Environment.resolveEnv(DEPLOY_MODULE_ACCESS_USER);

        // the password may be given plain or encrypted with the KMS key
        String accessPwd = KmsCyptoUtils.notCipherText(encAccessPwd) ? encAccessPwd : new KmsCyptoUtils(cmkId, accessKey, secretKey, region).decrypt(encAccessPwd);

        return login(accessUser, accessPwd);
    }


    @Override
    public Map<String, Object> getConfig(Map<String, Object> accessMap, String pkg, String module, String version, String filter) throws Exception {
        // The supplier runs only when CONFIG_SERVICE_URL is unset, so each call without it repeats
        // agent discovery and the registry lookup.
        String serviceUrl = resolveEnvVal(CONFIG_SERVICE_URL, this::getCloudConfigServiceUrl);
        String resource = serviceUrl + "/" + pkg + "/" + module + "/" + version;
        Request httpRequest = httpClient.newRequest(resource).method(HttpMethod.GET);
        for (Map.Entry<String, Object> entry : accessMap.entrySet()) {
            // Each access map value is cast to String, so a non-string value fails here with
            // ClassCastException.
            HttpCookie cookie = HttpCookie.build(entry.getKey(), (String) entry.getValue()).secure(true).build();
            httpRequest.cookie(cookie);
        }
        if (filter != null) {
            httpRequest.param("filters", filter);
        }
        // The listener streams the body, so the status can be checked before the content is read.
        InputStreamResponseListener listener = new InputStreamResponseListener();
        ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "ConfigService : " + httpRequest.getURI());
        httpRequest.send(listener);
        Response response;
        try {
            // A timeout or interruption while waiting for headers aborts the request, freeing the
            // connection, and the error is rethrown unchanged.
            response = listener.get(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            httpRequest.abort(e);
            throw e;
        }
        if (response.getStatus() != 200) {
            // The unread body stream is closed before throwing so that the response is released.
            listener.getInputStream().close();
            throw new StartupException("Failed to fetch configuration from ConfigService [URL:" + resource + ", Code:" + response.getStatus() + ", Response:" + response.getReason() + "]");
        }
        InputStream inputStream = listener.getInputStream();
        String jsonConfig = CharStreams.toString(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // The reply body must be a JSON object, and it is returned as the configuration map.
        return (Map<String, Object>) JSON.parse(jsonConfig);
    }


    /**
     * resolveCloudAgentUrl tries the constants in declaration order, so their order sets the
     * priority. Each constant reports whether it can supply an address and then builds the agent
     * URL.
     */
    enum CloudAddressResolver {
        ENV {
            @Override
            String getUrl() {
                // A CLOUD_AGENT_URL that is set but empty passes isSupported, and then stops
                // resolution here with an exception instead of falling through to the next
                // constant.
                String address = resolveEnvVal("CLOUD_AGENT_URL", (String) null);
                if (address == null || address.isEmpty()) {
                    throw new IllegalArgumentException("CLOUD_AGENT_URL env variable required");
                }
                return address;
            }

            @Override
            boolean isSupported() {
                return resolveEnvVal("CLOUD_AGENT_URL", (String) null) != null;
            }
        },
        /**
         * Asks the instance metadata service for this host's private IPv4 address. The
         * session-token handshake comes first, and the IP comes from META_DATA_SERVICE_IP when
         * set.
         */
        AWS {
            private static final String DEFAULT_IP_META_DATA_URL = "http://${META_DATA_SERVICE_IP}/latest/meta-data/local-ipv4";
            private static final String GET_TOKEN_API_URL = "http://${META_DATA_SERVICE_IP}/latest/api/token";
            private String url;

            @Override
            String getUrl() {
                return toUrl(resolveAddress());
            }

            @Override
            boolean isSupported() {

                // A failed lookup leaves the address null, so this mode is reported unsupported
                // and the next constant is tried.
                return !StringUtils.isBlank(resolveAddress());
            }

            private String resolveAddress() {
                // A found address is cached in the enum constant, so getUrl after isSupported does
                // not query again. A failure leaves it null, so a later call retries.
                if (url == null) {
                    HttpClient httpClient = HttpClients.create(true);
                    String serviceIP = resolveEnvVal(META_DATA_SERVICE_IP, "169.254.169.254");
                    String metaDataUrl = StringUtils.substituteVariables(DEFAULT_IP_META_DATA_URL, Map.of(META_DATA_SERVICE_IP, serviceIP));
                    String metaDataTokenUrl = StringUtils.substituteVariables(GET_TOKEN_API_URL, Map.of(META_DATA_SERVICE_IP, serviceIP));
                    try {
                        httpClient.start();
                        // The token request asks for a TTL of 21600 seconds, or six hours. The
                        // returned token is then sent as a header on the address request.
                        Request tokenRequest = httpClient.newRequest(metaDataTokenUrl)
                                .method(HttpMethod.PUT)
                                .headers(h -> h.add("X-aws-ec2-metadata-token-ttl-seconds", "21600"));
                        String token = sendAndGet(tokenRequest);
                        Request request = httpClient.newRequest(metaDataUrl)
                                .headers(h -> h.add("X-aws-ec2-metadata-token", token));
                        url = sendAndGet(request);
                    } catch (Exception e) {
                        // Errors are logged, not thrown, so discovery can carry on with the later
                        // modes.
                        LOG.warn("{} to resolve Cloud Agent for AWS mode. will try Local one", (e instanceof TimeoutException ? "Timeout" : "Failed"), e);
                    } finally {
                        // The short-lived client is always stopped, whether or not the lookup
                        // succeeded.
                        HttpClients.stopSilently(httpClient);
                    }
                }
                return url;
            }

            private String sendAndGet(Request request) throws Exception {
                // Each metadata request times out after IP_META_DATA_TIMEOUT milliseconds, 10000
                // by default.
                request.timeout(Integer.parseInt(resolveEnvVal("IP_META_DATA_TIMEOUT", "10000")), TimeUnit.MILLISECONDS);
                ContentResponse response = request.send();
                if (response.getStatus() != 200) {
                    throw new RuntimeException("Received non success response code = " + response.getStatus() + ", error=" + response.getContentAsString());
                }
                return response.getContentAsString();
            }
        },
        /**
         * Finds the local IP of the interface that routes outward, cached the same way as AWS.
         */
        SOCKET {
            private String url;

            @Override
            String getUrl() {
                return toUrl(resolveAddress());
            }

            @Override
            boolean isSupported() {
                return !StringUtils.isBlank(resolveAddress());
            }

            private String resolveAddress() {
                if (url == null) {
                    try (DatagramSocket socket = new DatagramSocket()) {
                        // Connecting a UDP socket sends no packet. It only makes the OS pick a
                        // route, so the socket's local address becomes that interface's IP.
                        socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                        url = socket.getLocalAddress().getHostAddress();
                    } catch (Exception e) {
                        LOG.warn("Failed to resolve ip using SOCKET", e);
                    }
                }
                return url;
            }
        },
        /**
         * Always supported, so it is the last resort when every earlier mode is skipped.
         */
        LOCAL {
            @Override
            String getUrl() {
                return toUrl("127.0.0.1");
            }

            @Override
            boolean isSupported() {
                return true;
            }
        };

        public static final String META_DATA_SERVICE_IP = "META_DATA_SERVICE_IP";
        abstract String getUrl();

        abstract boolean isSupported();

        private static String toUrl(String resolvedIP) {
            boolean https = Boolean.parseBoolean(resolveEnvVal("serviceRegistryEnableHttps", "false"));
            int port = Integer.parseInt(resolveEnvVal("cloudAgentPort", "8801"));
            return (https ? "https" : "http") + "://" + resolvedIP + ":" + port;
        }
    }

    /**
     * findFirst runs the stream lazily, so later resolvers are not probed once an earlier one
     * supplies a URL.
     */
    static String resolveCloudAgentUrl() {
        return Stream.of(CloudAddressResolver.values())
                .filter(CloudAddressResolver::isSupported)
                .map(CloudAddressResolver::getUrl)
                .findFirst()
                .orElseThrow(() -> new StartupException("Failed to resolver service registry, no CloudAgent available"));
    }


    /**
     * Sends the service name, DEPLOYMENT_ENV (default NONE) and empty attributes as one
     * JSON-encoded request parameter to the agent's /services endpoint.
     */
    private Pair<String, Long> resolveConfigServiceAddress(String agentUrl) {
        String serviceName = resolveEnvVal(CONFIG_SERVICE_NAME, DEFAULT_SERVICE_NAME);
        String url = agentUrl + "/services";
        ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "ServiceRegistry url :" + url);
        try {
            String deploymentEnv = resolveEnvVal(DEPLOYMENT_ENV, "NONE");
            Map<String, Object> requestParams = Map.of(
                    "serviceName", serviceName,
                    "environment", deploymentEnv,
                    "attributes", Collections.emptyMap());
            Request request = httpClient.newRequest(url)
                    .param("request", JSON.serializeObject(requestParams))
                    .headers(m -> m.put(HttpHeader.ACCEPT, "application/json"));
            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Requesting " + request.getURI());
            ContentResponse response = request.send();
            if (response.getStatus() != 200) {
                throw new StartupException(errorMessage(url, response.getContentAsString()), new RuntimeException(response.getContentAsString()));
            }
            List<Map<String, Object>> result = (List<Map<String, Object>>) JSON.parse(response.getContentAsString());
            if (result == null || result.isEmpty()) {
                throw new StartupException(errorMessage(url, "No service Found"), new RuntimeException("No service Found"));
            }
            // Only the first listed instance is used, and its port is cast straight to Long.
            return new Pair<>((String) result.get(0).get("hostname"), (Long) result.get(0).get("port"));
        } catch (StartupException e) {
            throw e;
        } catch (Exception t) {
            throw new StartupException(errorMessage(url, t.getMessage()), t);
        }
    }

    private String errorMessage(String url, String error) {
        return "Failed to resolve service using ServiceRegistry " + url + ", Error=" + error;
    }


    private static String resolveEnvVal(String key, Supplier<String> defVal) {
        // A system property overrides an environment variable of the same name. An empty string
        // counts as set and is returned instead of the default.
        String val = System.getProperty(key, System.getenv(key));
        return val == null ? defVal.get() : val;
    }

    private static String resolveEnvVal(String key, String defVal) {
        return resolveEnvVal(key, () -> defVal);
    }


    /**
     * Credentials go as a form in the request body. The parsed JSON body is what getConfig later
     * sends back as cookies.
     */
    private Map<String, Object> login(String accessUser, String accessPwd) throws Exception {
        String serviceUrl = resolveEnvVal(CONFIG_SERVICE_URL, this::getCloudConfigServiceUrl);
        String resource = serviceUrl + "/login";
        LOG.info("ConfigService : {}", serviceUrl);
        Fields credentials = new Fields();
        credentials.put("username", accessUser);
        credentials.put("password", accessPwd);
        ContentResponse response = httpClient.newRequest(resource)
                .method(HttpMethod.POST)
                .body(new FormRequestContent(credentials))
                .timeout(1, TimeUnit.MINUTES)
                .send();
        if (response.getStatus() != 200) {
            throw new StartupException("Failed to login to ConfigService [URL:" + resource + ", Code:" + response.getStatus() + ", Response:" + response.getReason() + "]");
        }
        return JSON.parseMap(response.getContentAsString());
    }
}
