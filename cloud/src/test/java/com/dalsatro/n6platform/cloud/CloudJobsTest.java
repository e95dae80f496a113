package com.dalsatro.n6platform.cloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.DeploymentServiceClient;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMetaData;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.handler.CmdPoller;
import com.dalsatro.n6platform.cloud.agent.deployment.Container;
import com.dalsatro.n6platform.cloud.agent.deployment.Deployment;
import com.dalsatro.n6platform.cloud.agent.secret.SecretRotationManager;
import com.dalsatro.n6platform.cloud.agent.service.ServiceApplication;
import com.dalsatro.n6platform.cloud.agent.service.ServiceProtocol;
import com.dalsatro.n6platform.cloud.agent.service.ServiceQuery;
import com.dalsatro.n6platform.cloud.agent.service.ServiceRequest;
import com.dalsatro.n6platform.cloud.cloudconsole.CloudConsoleClient;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.cloud.metrics.MetricsManager;
import com.dalsatro.n6platform.cloud.properties.s3.S3PropertiesService;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactoryImpl;
import com.dalsatro.n6platform.cloud.util.SystemEnvWrapper;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.secrets.SecretsManager;
import com.dalsatro.n6platform.server.core.startup.ApplicationShutdownService;
import com.dalsatro.n6platform.server.core.startup.Startup;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.stubs.aws.AwsStandIn;
import com.dalsatro.n6platform.stubs.cloudagent.CloudAgentStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the Cloud configuration against the cloud agent and AWS stand-ins, in process, and watches
 * each cloud job reach the agent.
 */
class CloudJobsTest {

    @TempDir
    static Path home;
    static CloudAgentStandIn agent;
    static AwsStandIn aws;
    static ApplicationShutdownService server;
    static Injector injector;
    static final ObjectMapper JSON = new ObjectMapperFactoryImpl().create();

    /** What a deployment's environment would give: the agent's address and this deployment's names. */
    public static class DeploymentEnvironment extends N6Module {
        @Override
        public void configureBindings() {
            bind(SystemEnvWrapper.class).toInstance(new SystemEnvWrapper() {
                @Override
                public String getEnv(String name) {
                    return "CLOUD_AGENT_URL".equals(name) ? "http://127.0.0.1:" + agent.getPort() : super.getEnv(name);
                }
            });
            // Deployment id shop-dev is what the monitoring and metrics tests look for in what the
            // server posts.
            Map<MetaData, String> metaData = Map.of(MetaData.DEPLOYMENT_ID, "shop-dev", MetaData.DEPLOYMENT_NAME, "shop", MetaData.DEPLOYMENT_ENV, "dev");
            // Map.get on this immutable map answers null for any MetaData key not listed, rather
            // than throwing.
            bind(MetaDataProvider.class).toInstance(metaData::get);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Started first, because DeploymentEnvironment builds the agent URL from the port read
        // back with getPort.
        agent = new CloudAgentStandIn(0);
        agent.start();
        Files.createDirectories(home.resolve("s3/n6config/app"));
        Files.writeString(home.resolve("s3/n6config/app/cloud.properties"), "Cloud.cmd.pollingPeriod=2 s\n");
        aws = new AwsStandIn("us-east-1", "111122223333", home.resolve("s3"));
        // The only stored secret; the rotation test expects db to resolve to this value and
        // missing to fail.
        aws.putSecret("db", "rotated-value");
        aws.start(0);
        // Opens and at once closes a socket on port 0 to learn a free port for the web console
        // frontend.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/config.properties"), "Server.webconsole.frontend.port=" + port
                + "\nCloud.cmd.pollingPeriod=1 s\nCloud.monitorCheckReportInterval=1 s\nServer.webconsole.checks.checkReportInterval=1 s\nServer.secrets.manager.aws.region=us-east-1\nServer.secrets.manager.aws.endpointUrl="
                + aws.getEndpoint() + "\n");
        // Set before Startup.start runs; the two aws.* properties give the AWS SDK's
        // system-property credentials provider a dummy key pair.
        System.setProperty("MIO_HOME", home.toString());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        // Starts CloudModuleConfiguration plus the DeploymentEnvironment module; the returned
        // service is what stop shuts down.
        server = Startup.start(CloudModuleConfiguration.class.getName(), List.of(new DeploymentEnvironment()), List.of());
        injector = Startup.getInjector();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
        agent.stop();
        aws.stop();
    }

    /**
     * Waits until some posted status is the check_cloud_errors check of shop-dev, the deployment
     * id bound in DeploymentEnvironment.
     */
    @Test
    void monitoringReportPostsCheckStatuses() {
        CloudAgentClient client = injector.getInstance(CloudAgentClient.class);
        await(() -> client.getAllCheckStatuses().stream()
                .anyMatch(s -> "check_cloud_errors".equals(s.getCheckName()) && "shop-dev".equals(s.getDeploymentId())));
    }

    @Test
    void lifeCycleStartAndStopAreAnsweredStartedAndStopped() {
        CloudAgentClient client = injector.getInstance(CloudAgentClient.class);
        // Both commands go to target shop with origin console; the answers are read back as the
        // commands held for target console.
        client.sendCmdMessage(CmdMessage.withCmd(new LifeCycleCmd("shop", "g", LifeCycleCmdType.START, null)).origin("console").target("shop").build());
        client.sendCmdMessage(CmdMessage.withCmd(new LifeCycleCmd("shop", "g", LifeCycleCmdType.STOP, null)).origin("console").target("shop").build());
        await(() -> replies("console").size() == 2);
        // Replies may arrive in either order, so they are sorted; enums sort by declaration order,
        // so the expected list assumes STARTED is declared before STOPPED.
        assertEquals(List.of(LifeCycleCmdType.STARTED, LifeCycleCmdType.STOPPED),
                replies("console").stream().map(m -> m.getCmd().getCmdType()).sorted().toList());
    }

    @Test
    void secretRotationReadsTheSecretAndAcknowledgesOrReportsTheError() {
        // A concurrent map because the callback runs during command handling while the test thread
        // reads the map.
        Map<String, String> rotated = new ConcurrentHashMap<>();
        SecretsManager secrets = injector.getInstance(SecretsManager.class);
        // For missing the secret read fails, so nothing is put and the failure shows up instead as
        // the SECRET_ERROR reply checked below.
        injector.getInstance(SecretRotationManager.class).register(name -> rotated.put(name, secrets.getSecret(name)));
        CloudAgentClient client = injector.getInstance(CloudAgentClient.class);
        for (String name : List.of("db", "missing")) {
            // No group and no target are set; origin vault matters because the replies addressed
            // to it are what the test counts.
            client.sendCmdMessage(CmdMessage.withCmd(new ApplicationCmd("SECRET_ROTATION", null, ApplicationCmdType.APPLICATION,
                    "SECRET_ROTATION_HANDLER", Map.of("SECRET_NAME", name))).origin("vault").build());
        }
        await(() -> replies("vault").size() == 2);
        assertEquals(Map.of("db", "rotated-value"), rotated);
        List<Map<String, Object>> parameters = replies("vault").stream().map(m -> ((ApplicationCmd) m.getCmd()).getParameters()).toList();
        assertTrue(parameters.contains(Map.of("SECRET_ACK", "db")), parameters.toString());
        // String.valueOf turns an absent SECRET_ERROR into the text null, so the ack reply fails
        // the contains check instead of throwing.
        assertTrue(parameters.stream().anyMatch(p -> String.valueOf(p.get("SECRET_ERROR")).contains("missing")), parameters.toString());
    }

    @Test
    void commandWhoseHandlerFailedIsHandedOnAgainOnTheNextPoll() {
        AtomicInteger calls = new AtomicInteger();
        // Registered under RETRY_TEST, the key of the command sent below.
        injector.getInstance(CmdPoller.class).register(List.of("RETRY_TEST"), message -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first attempt fails");
            }
        });
        CloudAgentClient client = injector.getInstance(CloudAgentClient.class);
        client.sendCmdMessage(CmdMessage.withCmd(new ApplicationCmd("RETRY_TEST", null, ApplicationCmdType.APPLICATION,
                "RETRY_HANDLER", Map.of())).origin("test").build());
        await(() -> calls.get() == 2);
    }

    @Test
    void registeredServicesAreFoundAndTheirUsageIsReported() {
        ServiceRegistryClient registry = injector.getInstance(ServiceRegistryClient.class);
        ServiceApplication orders = ServiceApplication.builder().serviceName("orders").environment("dev").application("shop")
                .port(8081).serviceProtocol(ServiceProtocol.HTTP).region("eu").build();
        registry.registerServices(List.of(orders));
        // Registration reaches the agent asynchronously, so the query by name and environment is
        // retried until it finds exactly one service.
        await(() -> registry.getServices(new ServiceQuery("orders", "dev", null)).size() == 1);
        // The lookup, with a no-op callback, is what the usage report carries; runNow then
        // triggers the reporter job instead of waiting for its schedule.
        registry.findService(new ServiceRequest("orders", null), r -> { }).getService();
        injector.getInstance(JobScheduler.class).runNow("ServiceUsageReporter");
        await(() -> registry.getAllServiceUsages().stream()
                .anyMatch(u -> "shop".equals(u.getApplication()) && "orders".equals(u.getService().getServiceName())));
        registry.deRegisterServices(List.of(orders));
    }

    @Test
    void metricsManagerPostsContainerMetaData() {
        // Registers one metric, queueDepth 7, and runs the metrics job at once; the await expects
        // it as METRICS_QUEUEDEPTH with the value as the text 7.
        injector.getInstance(MetricsManager.class).register(() -> Map.of("queueDepth", 7L));
        injector.getInstance(JobScheduler.class).runNow("MetricsManagerImpl");
        CloudAgentClient client = injector.getInstance(CloudAgentClient.class);
        await(() -> client.getAllContainerMetaData().stream()
                .anyMatch(m -> "shop-dev".equals(m.getDeploymentId()) && "7".equals(m.getMetaData().get("METRICS_QUEUEDEPTH"))));
    }

    @Test
    void deploymentCommandsArePostedToTheAgent() throws Exception {
        Deployment deployment = new Deployment();
        deployment.setDeploymentId("web-dev");
        deployment.setContainers(List.of(new Container("web", "registry.local/web:1", null, null)));
        DeploymentServiceClient deployments = injector.getInstance(DeploymentServiceClient.class);
        deployments.deployByHost(deployment, "127.0.0.1", null, new CmdMetaData("web"));
        deployments.stopContainer(deployment, "web", new CmdMetaData("web"));
        // Read without await, so both client calls are expected to have posted before they return;
        // element 0 is taken as the DEPLOY and element 1 as the STOP.
        JsonNode posted = JSON.readTree(get("/deployments"));
        assertEquals("127.0.0.1", posted.get(0).get("host").asText());
        assertEquals(List.of("DEPLOY", "STOP"), List.of(posted.get(0).at("/cmd/cmdType").asText(), posted.get(1).at("/cmd/cmdType").asText()));
        // A JSON Pointer into the STOP command: its first container must be web, the name passed
        // to stopContainer.
        assertEquals("web", posted.get(1).at("/cmd/containers/0").asText());
    }

    @Test
    void cloudConsoleNumbersAreSetAndReadThroughTheRegisteredConsole() {
        CloudConsoleClient console = injector.getInstance(CloudConsoleClient.class);
        // The values set for this deployment are read back through the client's getters: 3 nodes,
        // and 4 tasks for orders.
        console.setNumberOfNodesForThisDeployment(3);
        console.setNumberOfTasksForThisDeployment("orders", 4);
        assertEquals(List.of(3, 4), List.of(console.getNumberOfMachinesForThisDeployment(), console.getNumberOfTasks("orders")));
    }

    @Test
    void s3PropertiesServiceReadsTheObjectNamedByTheConfigUrl() {
        System.setProperty("aws.endpointUrlS3", aws.getEndpoint());
        try {
            // The host names bucket n6config in us-east-1 and the path the key
            // app/cloud.properties, the object written in start; 2 s rather than the local 1 s
            // shows the value came from S3.
            S3PropertiesService s3 = new S3PropertiesService("https://n6config.s3-us-east-1.amazonaws.com/app/cloud.properties", null, "k", "s");
            assertEquals("2 s", s3.getConfiguredProperties().getProperty("Cloud.cmd.pollingPeriod"));
        } finally {
            System.clearProperty("aws.endpointUrlS3");
        }
    }

    private static List<CmdMessage> replies(String target) {
        try {
            return JSON.readValue(get("/commands?target=" + target), new TypeReference<List<CmdMessage>>() { });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new client per call; the body is returned whatever the status code.
     */
    private static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Checks the condition before each 200 ms sleep and fails once 20000 ms have passed with it
     * still false; a condition already true returns at once, and one that turns true after 1.1 s
     * is seen at about 1.2 s, on the seventh check.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in 20 s");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
