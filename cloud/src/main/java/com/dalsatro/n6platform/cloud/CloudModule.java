/*
 * Configures dependency injection for the cloud module and supplies the module's name, resource
 * path and image to the N6Module base. configureBindings first fills two keyed maps of
 * implementations, one keyed by provider class and one keyed by string. It then routes the two
 * interfaces through provider classes instead of fixed implementations, so the concrete choice is
 * made each time an instance is requested. Four classes are eager singletons, built as soon as the
 * injector is created rather than on first use.
 */
package com.dalsatro.n6platform.cloud;

import com.google.inject.multibindings.MapBinder;
import com.dalsatro.n6platform.cloud.agent.PropertyFileServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClient;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClientImpl;
import com.dalsatro.n6platform.cloud.agent.ServiceRegistryClientProvider;
import com.dalsatro.n6platform.cloud.agent.address.AwsBasedCloudAgentProvider;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.address.CloudAgentAddressProviderFactory;
import com.dalsatro.n6platform.cloud.agent.address.EnvBasedCloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.address.LocalHostCloudAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.address.NoLocalAgentAddressProvider;
import com.dalsatro.n6platform.cloud.agent.check.CloudCheck;
import com.dalsatro.n6platform.cloud.agent.check.CloudEventTracker;
import com.dalsatro.n6platform.cloud.agent.lifecycle.LifeCycleEventsPoller;
import com.dalsatro.n6platform.cloud.agent.service.ServiceUsageRegistryImpl;
import com.dalsatro.n6platform.cloud.monitoring.CloudMonitoringManager;
import com.dalsatro.n6platform.server.core.config.N6Module;

/**
 * Guice module for the cloud module. It registers the keyed address-provider and registry-client
 * maps, binds the two interfaces to their providers, and creates the monitoring, polling, check and
 * service usage registry singletons at injector creation.
 */
public class CloudModule extends N6Module {

    /**
     * Returned by getImage; unlike the functional area's image path, this one has no "/cloud"
     * prefix.
     */
    private final static String IMAGE_PATH = "/images/cloud.png";

    /**
     * Classpath-style resource location returned by getResourcePath.
     */
    private final static String CONFIG_FILE_LOCATION = "com/dalsatro/n6platform/cloud/files";

    private static final String CLOUD = "Cloud";

    @Override
    public void configureBindings() {
        // Guice applies all bindings together when the injector is built, so the order of these
        // calls has no effect on how anything resolves.
        bindCloudAgentAddressProviders();

        bindServiceRegistryClients();
        // Because this is a provider binding, each injection of CloudAgentAddressProvider goes
        // through the factory class, so the address source is decided there rather than here.
        bind(CloudAgentAddressProvider.class).toProvider(CloudAgentAddressProviderFactory.class);
        bind(ServiceRegistryClient.class).toProvider(ServiceRegistryClientProvider.class);
        // Eager singletons are constructed during injector creation, so their constructors run at
        // startup even if nothing injects them.
        bind(CloudMonitoringManager.class).asEagerSingleton();
        bind(LifeCycleEventsPoller.class).asEagerSingleton();
        // Registers with the life cycle, which refuses components once started.
        bind(ServiceUsageRegistryImpl.class).asEagerSingleton();
        // Injections of CloudEventTracker share one CloudCheck instance, which is created at
        // startup.
        bind(CloudEventTracker.class).to(CloudCheck.class).asEagerSingleton();
    }

    private void bindCloudAgentAddressProviders() {
        // Each address provider is keyed by its own class, so looking up a provider class in the
        // injected map yields an instance of that class. Supporting another provider means adding
        // another line here.
        MapBinder<Class, CloudAgentAddressProvider> addressProviderBinder = MapBinder.newMapBinder(binder(), Class.class, CloudAgentAddressProvider.class);
        addressProviderBinder.addBinding(EnvBasedCloudAgentAddressProvider.class).to(EnvBasedCloudAgentAddressProvider.class);
        addressProviderBinder.addBinding(NoLocalAgentAddressProvider.class).to(NoLocalAgentAddressProvider.class);
        addressProviderBinder.addBinding(AwsBasedCloudAgentProvider.class).to(AwsBasedCloudAgentProvider.class);
        addressProviderBinder.addBinding(LocalHostCloudAgentAddressProvider.class).to(LocalHostCloudAgentAddressProvider.class);
    }

    private void bindServiceRegistryClients() {
        // Registry clients are keyed by the strings "cloud" and "property". A duplicate key makes
        // Guice fail when the injector is created.
        MapBinder<String, ServiceRegistryClient> mapBinder = MapBinder.newMapBinder(binder(), String.class, ServiceRegistryClient.class);
        mapBinder.addBinding("cloud").to(ServiceRegistryClientImpl.class);
        mapBinder.addBinding("property").to(PropertyFileServiceRegistryClient.class);
    }

    @Override
    public String getName() {
        // Has the same value, "Cloud", as CloudModuleConfiguration.CLOUD and the functional area,
        // but each class keeps its own constant.
        return CLOUD;
    }

    @Override
    public String getResourcePath() {
        return CONFIG_FILE_LOCATION;
    }

    @Override
    public String getImage() {
        return IMAGE_PATH;
    }
}
