/*
 * Locates a cloud agent when there is none on the local host. It asks one of three seed hosts for
 * its node list, keeps the nodes that qualify and picks one at random. It applies only when the
 * no-local-agent deployment variable is present, and it ranks 1, between the env-based and EC2
 * providers.
 */
package com.dalsatro.n6platform.cloud.agent.address;

import com.google.inject.Inject;
import com.dalsatro.n6platform.cloud.agent.client.CloudAgentHttpRequestExecutor;
import com.dalsatro.n6platform.cloud.agent.node.Node;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.util.Retryer;
import com.dalsatro.n6platform.cloud.util.SystemEnvWrapper;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

public class NoLocalAgentAddressProvider extends AbstractCloudAgentAddressProvider {

    private final IntegerConfig cloudAgentPort;
    private final SystemEnvWrapper systemEnvWrapper;
    private final CloudAgentHttpRequestExecutor cloudAgentHttpRequestExecutor;

    @Inject
    public NoLocalAgentAddressProvider(@ModuleProperty("Cloud.cloudAgentPort") final IntegerConfig cloudAgentPort,
                                       final SystemEnvWrapper systemEnvWrapper,
                                       CloudAgentHttpRequestExecutor cloudAgentHttpRequestExecutor) {
        this.cloudAgentPort = cloudAgentPort;
        this.systemEnvWrapper = systemEnvWrapper;
        this.cloudAgentHttpRequestExecutor = cloudAgentHttpRequestExecutor;
    }

    @Override
    public boolean isSupported() {
        return systemEnvWrapper.getEnv(MetaData.DEPLOYMENT_NOLOCALAGENT.toString()) != null;
    }

    @Override
    public int priority() {
        return 1;
    }

    @Override
    public URL getCloudAgentUrl() {
        // Select seed node.  Pick a random node from the syncd nodes.  If there is an error, retry again.
        Random random = new Random();
        // The seed and the node are both drawn again on each retry, so a failed attempt may be
        // followed by a different seed. An empty filtered list makes nextInt(0) throw
        // IllegalArgumentException inside the retried block.
        return Retryer.doWithRetry(() -> {
            List<Node> nodes = getNodesFromSeedNode(random);
            int randomNodeIndex = random.nextInt(nodes.size());
            return buildUrl(nodes.get(randomNodeIndex).getHost(), cloudAgentPort.get());
        });
    }

    private List<Node> getNodesFromSeedNode(Random random) {
        String env = systemEnvWrapper.getEnv(MetaData.DEPLOYMENT_ENV.toString());
        String domain = systemEnvWrapper.getEnv(MetaData.DEPLOYMENT_DOMAIN.toString());
        // A missing env or domain variable throws NullPointerException with this message before
        // any request is sent.
        Objects.requireNonNull(env, MetaData.DEPLOYMENT_ENV + " environment variable empty.");
        Objects.requireNonNull(domain, MetaData.DEPLOYMENT_DOMAIN + " environment variable empty.");

        // picking a random number between 1 and 3
        int randomSeedNodeNumber = random.nextInt(3) + 1;
        String seedUrl = "https://seed" + randomSeedNodeNumber + "." + env + "." + domain + ":" + cloudAgentPort.get();
        // A node is kept only if it has an agent, a non-null inSync value and no lastSeen value.
        return cloudAgentHttpRequestExecutor.executeHttpGetRequest(seedUrl + "/nodes", null, Node.class).stream()
                .filter(Node::isHasAgent)
                .filter(n -> n.getInSync() != null)
                .filter(n -> n.getLastSeen() == null)
                .collect(Collectors.toList());
    }
}
