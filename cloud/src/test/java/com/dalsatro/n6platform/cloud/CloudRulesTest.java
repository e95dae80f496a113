/*
 * Exercises rules of the cloud agent client that need no server: JSON round trips of every command
 * kind and of agent data through the project's mapper, the command de-duplicator's memory, the
 * property-file service registry's line format, and how the agent address provider is chosen. Each
 * test builds its inputs directly, so the tests share only the mapper field.
 */
package com.dalsatro.n6platform.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.dalsatro.n6platform.cloud.agent.PropertyFileServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProviderFactory;
import com.dalsatro.n6platform.cloud.agent.address.EnvBasedCloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.address.LocalHostCloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.ApplicationCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.Cmd;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdDeDuplicator;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMetaData;
import com.dalsatro.n6platform.cloud.agent.cmd.ContainerCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.ContainerCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.DeploymentCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.DeploymentCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.DisasterRecoveryCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.DisasterRecoveryCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.RegistryCredential;
import com.dalsatro.n6platform.cloud.agent.container.ContainerMetaData;
import com.dalsatro.n6platform.cloud.agent.deployment.Container;
import com.dalsatro.n6platform.cloud.agent.deployment.Deployment;
import com.dalsatro.n6platform.cloud.agent.deployment.NetworkMode;
import com.dalsatro.n6platform.cloud.agent.region.Region;
import com.dalsatro.n6platform.cloud.agent.service.Service;
import com.dalsatro.n6platform.cloud.agent.service.ServiceProtocol;
import com.dalsatro.n6platform.cloud.agent.service.ServiceRequest;
import com.dalsatro.n6platform.cloud.agent.service.ServiceUsage;
import com.dalsatro.n6platform.cloud.monitoring.CheckStatus;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactoryImpl;
import com.dalsatro.n6platform.cloud.util.SystemEnvWrapper;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CloudRulesTest {

    private final ObjectMapper json = new ObjectMapperFactoryImpl().create();

    /**
     * Each command is wrapped, written and read back; the text must carry the subtype's simple
     * class name as cmdObjectClass, and the read value must equal the sent one, which needs value
     * equality on every nested type.
     */
    @Test
    void everyCmdTypeTravelsInACmdMessageUnderItsSubtypeName() throws Exception {
        Deployment deployment = new Deployment();
        deployment.setDeploymentId("d1");
        // A non-null network mode, plus registry credentials and a container set below, make
        // nested values take part in the round trip.
        deployment.setContainers(List.of(new Container("web", "repo/web:1", null, NetworkMode.BRIDGE)));
        List<Cmd> cmds = List.of(
                new LifeCycleCmd("app", "g", LifeCycleCmdType.START, null),
                new ApplicationCmd("SECRET_ROTATION", null, ApplicationCmdType.APPLICATION, "SECRET_ROTATION_HANDLER", Map.of("SECRET_NAME", "db")),
                new DisasterRecoveryCmd("dr", "g", DisasterRecoveryCmdType.DR_ACK),
                new ContainerCmd("web", "d1", "g", "10.0.0.1", ContainerCmdType.RESTART_CONTAINER),
                DeploymentCmd.withDeployment(deployment, DeploymentCmdType.DEPLOY, new CmdMetaData("g"))
                        .registryCredentials(List.of(new RegistryCredential("registry", "u", "p"))).containers(Set.of("web")).build());
        for (Cmd cmd : cmds) {
            CmdMessage sent = CmdMessage.withCmd(cmd).origin("console").target("app").build();
            String text = json.writeValueAsString(sent);
            // The match expects compact output with no space after the colon.
            assertTrue(text.contains("\"cmdObjectClass\":\"" + cmd.getClass().getSimpleName() + "\""), text);
            assertEquals(sent, json.readValue(text, CmdMessage.class));
        }
        // An unknown type id must fail with InvalidTypeIdException rather than read as some other
        // command.
        assertThrows(InvalidTypeIdException.class, () -> json.readValue(
                "{\"created\":1,\"cmd\":{\"cmdObjectClass\":\"NoSuchCmd\",\"key\":\"k\"}}", CmdMessage.class));
    }

    @Test
    void agentDataReadsBackAsWritten() throws Exception {
        // The seven-argument constructor leaves dataCenter null, so it is set separately to
        // round-trip a full status.
        CheckStatus status = new CheckStatus("d1", "c1", "app", "dev", "check_cloud_errors", "OK", "fine");
        status.setDataCenter("eu");
        Service service = Service.buildExternal("db", "sql", "h", "10.0.0.2", 5432, ServiceProtocol.TCP, "dev", "m", "eu", Map.of());
        ServiceUsage usage = new ServiceUsage("c1", "app", service);
        // The three-argument constructor copies the environment from the service, so dev set on
        // the service appears on the usage.
        assertEquals("dev", usage.getEnvironment());
        for (Object value : List.of(status, usage, new Region("eu", "dev", true),
                new ContainerMetaData("d1", "c1", "app", "dev", Map.of("METRICS_X", "1")))) {
            // Reading back through value.getClass() checks each value against its own type; the
            // comparison relies on value-based equals.
            assertEquals(value, json.readValue(json.writeValueAsString(value), value.getClass()));
        }
    }

    @Test
    void deDuplicatorPassesFirstArrivalsOnlyUntilTheyExpire() {
        CmdDeDuplicator deDuplicator = new CmdDeDuplicator();
        CmdMessage live = CmdMessage.withCmd(new LifeCycleCmd("a", null, LifeCycleCmdType.START, null)).build();
        CmdMessage expired = CmdMessage.withCmd(new LifeCycleCmd("b", null, LifeCycleCmdType.STOP, null))
                .created(Instant.now().minusSeconds(120)).build();
        // The first filter passes both new arrivals; filtering the same two again drops the fresh
        // one but passes the one created 120 s ago, so an arrival that old is not held back as a
        // duplicate. Set.copyOf makes the check ignore order.
        assertEquals(2, deDuplicator.filter(List.of(live, expired)).size());
        assertEquals(Set.of(expired), Set.copyOf(deDuplicator.filter(List.of(live, expired))));
    }

    @Test
    void propertyFileRegistryReadsNameHostPortLines() throws Exception {
        // Entries are name=>host:port, here separated by CRLF; the callback is null since only
        // getService is used.
        PropertyFileServiceRegistryClient client = new PropertyFileServiceRegistryClient(
                new StringConfig("CloudConsole=>127.0.0.1:8802\r\ndb=>dbhost:5432"));
        Service db = client.findService(new ServiceRequest("db", null), null).getService();
        assertEquals(List.of("dbhost", 5432), List.of(db.getHostname(), db.getPort()));
        // The lambda covers findService and getService together, so the test does not fix which of
        // them throws for an unknown name.
        assertThrows(IllegalArgumentException.class, () -> client.findService(new ServiceRequest("x", null), null).getService());
        // An empty line between entries must be rejected when the client is built.
        assertThrows(IllegalArgumentException.class, () -> new PropertyFileServiceRegistryClient(new StringConfig("db=>h:1\n\nweb=>h:2")));
        assertThrows(Exception.class, db::toUrl);
    }

    @Test
    void addressComesFromTheFirstSupportedProviderByPriority() {
        SystemEnvWrapper env = new SystemEnvWrapper() {
            @Override
            public String getEnv(String name) {
                // Only CLOUD_AGENT_URL is defined in this fake environment.
                return name.equals("CLOUD_AGENT_URL") ? "http://127.0.0.1:9" : null;
            }
        };
        LocalHostCloudAgentAddressProvider localHost = new LocalHostCloudAgentAddressProvider(new IntegerConfig(8802));
        // Map.of has no fixed iteration order, so the result cannot hinge on which provider is
        // listed first; with the URL set, the env provider's address wins.
        assertEquals("http://127.0.0.1:9", new CloudAgentAddressProviderFactory(Map.of(LocalHostCloudAgentAddressProvider.class, localHost,
                EnvBasedCloudAgentAddressProvider.class, new EnvBasedCloudAgentAddressProvider(env))).get().getCloudAgentUrl().toString());
        // With no URL in the environment the localhost provider answers, with https and the port
        // 8802 from its IntegerConfig.
        assertEquals("https://127.0.0.1:8802", new CloudAgentAddressProviderFactory(Map.of(LocalHostCloudAgentAddressProvider.class, localHost,
                EnvBasedCloudAgentAddressProvider.class, new EnvBasedCloudAgentAddressProvider(new SystemEnvWrapper() {
                    @Override
                    public String getEnv(String name) {
                        return null;
                    }
                }))).get().getCloudAgentUrl().toString());
    }
}
