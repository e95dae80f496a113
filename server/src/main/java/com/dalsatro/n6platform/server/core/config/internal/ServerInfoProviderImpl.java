/*
 * Collects identity facts about the running server node, mostly fixed at construction, and prints
 * a startup banner once the life-cycle manager calls back. The constructor reads host, datacenter,
 * logical name and node index and count from system properties, environment variables and injected
 * module properties. CLOUD_STATUS_* and CUSTOM_LOGICAL_NAME values take precedence over
 * configuration where they are set. Most getters return those fields or the injected config
 * objects, but the cluster identifier re-reads the deployment variable on each call. Lookups
 * through resolveVar let a system property win over an environment variable of the same name.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.server.core.lifecycle.internal.StartupReadyListener;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import java.util.List;

@Singleton
public class ServerInfoProviderImpl implements ServerInfoProvider, StartupReadyListener
{
    /**
     * Used in two ways: as an environment variable holding the node name, and through resolveVar
     * as the source of the numeric node index.
     */
    public static final String CLOUD_STATUS_NODE = "CLOUD_STATUS_NODE";
    public static final String CLOUD_STATUS_NODE_COUNT = "CLOUD_STATUS_NODE_COUNT";

    private final ModuleInfoProvider                  moduleInfoProvider;
    private final LifeCycleManagerImpl                lifeCycleManager;
    private final StringConfig                        environment;
    private final StringConfig                        clusterNode;
    private final StringConfig                        cluster;
    private final IntegerConfig                       webconsolePort;
    private final BooleanConfig                       sslEnabled;
    private final String                              logicalName;
    private final String                              hostName;
    private final String                              deploymentDatacenter;
    private final StringConfig                        deploymentNames;
    private final int                                 nodeIndex;
    private final int                                 nodeCount;

    @Inject
    @SuppressWarnings( "checkstyle:ParameterNumber" )
    public ServerInfoProviderImpl( final ServerConfiguration serverConfiguration, final ModuleInfoProvider moduleInfoProvider,
                                   final LifeCycleManagerImpl lifeCycleManager,
                                   @ModuleProperty( "Server.core.environment" ) final StringConfig environment,
                                   @ModuleProperty( "Server.core.environment.allowAsVariable" ) final BooleanConfig allowAsVariable,
                                   @ModuleProperty( "Server.core.clusterNode" ) final StringConfig clusterNode,
                                   @ModuleProperty( "Server.core.cluster" ) final StringConfig cluster,
                                   @ModuleProperty( "Server.core.deploymentNames" ) final StringConfig deploymentNames,
                                   @ModuleProperty( "Server.webconsole.frontend.port" ) final IntegerConfig webconsolePort,
                                   @ModuleProperty( "Server.webconsole.frontend.ssl.enabled" ) final BooleanConfig sslEnabled )
    {
        this.moduleInfoProvider = moduleInfoProvider;
        this.lifeCycleManager = lifeCycleManager;
        this.environment = environment;
        // Only the environment is checked here, not system properties; when the variable is set,
        // its text replaces the configured node name for the life of this object.
        this.clusterNode = System.getenv( CLOUD_STATUS_NODE ) == null ? clusterNode : new StringConfig( System.getenv( CLOUD_STATUS_NODE ) );
        this.cluster = cluster;
        this.deploymentNames = deploymentNames;
        this.webconsolePort = webconsolePort;
        this.sslEnabled = sslEnabled;
        this.hostName = (String) Guards.unchecked( (CheckedComputable) ServerInfoProvider::resolveHost );
        this.deploymentDatacenter = ServerInfoProvider.resolveDataCenter();

        final String deployment = resolveVar( "CLOUD_STATUS_DEPLOYMENT" );
        final String customLogicalName = resolveVar( "CUSTOM_LOGICAL_NAME" );
        // Precedence is CUSTOM_LOGICAL_NAME, then CLOUD_STATUS_DEPLOYMENT, then the server
        // configuration, and blank values count as absent.
        logicalName = StringUtils.isNotBlank( customLogicalName ) ? customLogicalName : StringUtils.isNotBlank( deployment ) ? deployment :
                      serverConfiguration.getLogicalName();

        nodeIndex = getIntegerEnv( CLOUD_STATUS_NODE );
        nodeCount = getIntegerEnv( CLOUD_STATUS_NODE_COUNT );

        // Registers this object with the life-cycle manager as a startup-ready listener, which is
        // how startupReady gets called.
        lifeCycleManager.addStartupReadyListener( this );

        allowAsVariable.get();
    }

    private Integer getIntegerEnv( final String variable )
    {
        // Integer.parseInt throws on a missing (null) or non-numeric value, so the parse runs
        // inside Guards.swallow, which is given 1 as its second argument.
        return Guards.swallow( () -> Integer.parseInt( resolveVar( variable ) ), 1 );
    }

    @Override
    public String getHost()
    {
        return hostName;
    }

    @Override
    public IntegerConfig getWebConsolePort()
    {
        return webconsolePort;
    }

    @Override
    public StringConfig getEnvironment()
    {
        return environment;
    }

    @Override
    public String getLogicalName()
    {
        return logicalName;
    }

    @Override
    public StringConfig getCluster()
    {
        return cluster;
    }

    @Override
    public String getClusterIdentifier()
    {
        final String deployment = resolveVar( "CLOUD_STATUS_DEPLOYMENT" );
        // The deployment is read again on every call. With deployment "orders" and node index 2
        // this gives "orders-2"; with no deployment the id comes from the node name.
        return StringUtils.isBlank( deployment ) ? createNodeId() : deployment + '-' + nodeIndex;
    }

    @Override
    public String getDeploymentDatacenter()
    {
        return deploymentDatacenter;
    }

    private String createNodeId()
    {
        final String nodeValue = clusterNode.get();

        // A blank node name, or the literal unresolved placeholder ${CLUSTER_NODE}, falls back to
        // the host name with no index; otherwise node "web" with index 3 gives "web-3".
        return StringUtils.isBlank( nodeValue ) || "${CLUSTER_NODE}".equals( nodeValue ) ? hostName : nodeValue + '-' + nodeIndex;
    }

    @Override
    public StringConfig getClusterNodeName()
    {
        return clusterNode;
    }

    @Override
    public String getBuildNumber()
    {
        final ModuleInfo primaryModule = moduleInfoProvider.getPrimaryModule();

        // Version "1.4" with build "210" gives "1.4 # 210"; a missing version yields null even
        // when a build number exists.
        return primaryModule.getVersion() == null ? null : primaryModule.getVersion() + " # " + primaryModule.getBuildNumber();
    }

    @Override
    public Long getStartupTime()
    {
        return lifeCycleManager.getStartupTime();
    }

    @Override
    public void startupReady()
    {
        // first (visible) startup information
        System.out.println( logicalName + ' ' + clusterNode + " on " + environment + " started in " + lifeCycleManager.getStartupTime()
                            + " ms" );

        final String scheme = sslEnabled.get() ? "https" : "http";

        System.out.println( "More info " + scheme + "://" + hostName + ':' + webconsolePort.get() );
        System.out.println();
    }

    @Override
    public List<String> getDeployments()
    {
        return deploymentNames.split();
    }

    @Override
    public int getNodeIndex()
    {
        return nodeIndex;
    }

    @Override
    public int getNodeCount()
    {
        return nodeCount;
    }

    private String resolveVar( final String variable )
    {
        // System.getProperty returns its second argument only when the property is unset, so a -D
        // option overrides an environment variable of the same name; when both are absent the
        // result is null.
        return System.getProperty( variable, System.getenv( variable ) );
    }

}
