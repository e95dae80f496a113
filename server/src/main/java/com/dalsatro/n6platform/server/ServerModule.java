/*
 * Guice module that wires the server's own services. It eagerly creates the content generators,
 * monitor checks, thread, JVM and job statistics, web console handlers, metric exporters and
 * secrets components. It binds several interfaces to their implementations and provides the
 * authentication content log. As a MetaModule it first receives the full module list through
 * setModules, and configureBindings then exposes that list to injection as a ModuleConfiguration.
 * The N6Module overrides report the module's display name, image and resource path.
 */
package com.dalsatro.n6platform.server;

import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.OptionalBinder;
import com.dalsatro.n6platform.server.core.auth.Authenticator;
import com.dalsatro.n6platform.server.core.auth.AuthenticatorProvider;
import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.content.ModuleContentGenerator;
import com.dalsatro.n6platform.server.core.config.internal.content.PropertyContentGenerator;
import com.dalsatro.n6platform.server.core.config.internal.content.StartupContentGenerator;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;
import com.dalsatro.n6platform.server.core.crypto.NOPEncryptor;
import com.dalsatro.n6platform.server.core.crypto.StaticEncryptorProvider;
import com.dalsatro.n6platform.server.core.dependencies.internal.content.DependencyContentGenerator;
import com.dalsatro.n6platform.server.core.incidents.internal.content.IncidentClassContentGenerator;
import com.dalsatro.n6platform.server.core.incidents.internal.content.IncidentOccurrenceContentGenerator;
import com.dalsatro.n6platform.server.core.secrets.SecretsManager;
import com.dalsatro.n6platform.server.core.secrets.internal.SecretsManagerService;
import com.dalsatro.n6platform.server.core.secrets.internal.SecretsRotationDetector;
import com.dalsatro.n6platform.server.core.secrets.internal.StaticSecretsManager;
import com.dalsatro.n6platform.server.core.startup.internal.MetaModule;
import com.dalsatro.n6platform.server.system.httpserver.HandlerRegistry;
import com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping.HandlerRegistryImpl;
import com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping.UriHandlerResolver;
import com.dalsatro.n6platform.server.system.jobs.internal.JobLivelinessChecker;
import com.dalsatro.n6platform.server.system.jobs.internal.content.JobContentGenerator;
import com.dalsatro.n6platform.server.system.jvm.internal.JvmStatisticsProvider;
import com.dalsatro.n6platform.server.system.threads.ThreadCountProvider;
import com.dalsatro.n6platform.server.system.threads.ThreadPoolStatisticsProviderManager;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadContentGenerator;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadDumpContentGenerator;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadPoolContentGenerator;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadStatisticsProvider;
import com.dalsatro.n6platform.server.webconsole.channel.content.WebConsoleChannelContentGenerator;
import com.dalsatro.n6platform.server.webconsole.checks.internal.checks.CheckServerIncidents;
import com.dalsatro.n6platform.server.webconsole.checks.internal.checks.CheckSystemResourceIncidents;
import com.dalsatro.n6platform.server.webconsole.checks.internal.checks.DependencyCheckRegister;
import com.dalsatro.n6platform.server.webconsole.checks.internal.content.MonitorCheckContentGenerator;
import com.dalsatro.n6platform.server.webconsole.checks.internal.content.MonitorCheckDetailsContentGenerator;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogFactoryImpl;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.content.ContentLogConfigContentGenerator;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.content.OperationLog;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.FrontendOauth2Activation;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.IncidentSummaryProvider;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.JsonRequestHandler;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.ServerStatusProvider;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.ThreadDumpHandler;
import com.dalsatro.n6platform.server.webconsole.frontend.internal.WebPageProvider;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRegistryImpl;
import com.dalsatro.n6platform.server.webconsole.stats.internal.StatisticsRegistryImpl;
import com.dalsatro.n6platform.server.webconsole.stats.internal.content.StatsContentGenerator;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.GrafanaRestClient;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusMetricsExporter;

import java.util.List;

public class ServerModule extends N6Module implements MetaModule {
    /**
     * Set only by setModules. The provider lambda reads it when the ModuleConfiguration binding is
     * provisioned, and eager singletons are provisioned while the injector is built, so setModules
     * has to run before injector creation.
     */
    private ModuleConfiguration moduleConfiguration;

    @Override
    public void setModules(List<N6Module> modules) {
        moduleConfiguration = new ModuleConfiguration(modules);
    }

    @Override
    public void configureBindings() {
        // Eager singletons are instantiated when the injector is created rather than on first use,
        // so the work done in these constructors happens at startup.
        bind(StartupContentGenerator.class).asEagerSingleton();
        bind(ModuleContentGenerator.class).asEagerSingleton();
        bind(PropertyContentGenerator.class).asEagerSingleton();
        bind(IncidentClassContentGenerator.class).asEagerSingleton();
        bind(IncidentOccurrenceContentGenerator.class).asEagerSingleton();
        bind(DependencyContentGenerator.class).asEagerSingleton();

        // The lambda reads the field at provision time rather than when the binding is declared,
        // so it returns whatever list setModules stored.
        bind(ModuleConfiguration.class).toProvider(() -> moduleConfiguration).asEagerSingleton();

        // As an eager singleton, AuthenticatorProvider.get() runs once at injector creation and
        // its result is reused. The OAuth2 settings it reads then fix which authenticator is used
        // until a new injector is built.
        bind(Authenticator.class).toProvider(AuthenticatorProvider.class).asEagerSingleton();

        bind(ThreadContentGenerator.class).asEagerSingleton();
        bind(ThreadDumpContentGenerator.class).asEagerSingleton();
        bind(ThreadPoolContentGenerator.class).asEagerSingleton();
        // The eager singleton scope applies to the ThreadCountProvider key, so every injection of
        // ThreadCountProvider receives the same ThreadStatisticsProvider instance.
        bind(ThreadCountProvider.class).to(ThreadStatisticsProvider.class).asEagerSingleton();
        bind(JobContentGenerator.class).asEagerSingleton();
        bind(JvmStatisticsProvider.class).asEagerSingleton();
        bind(ThreadPoolStatisticsProviderManager.class).asEagerSingleton();

        bind(MonitorCheckContentGenerator.class).asEagerSingleton();
        bind(MonitorCheckDetailsContentGenerator.class).asEagerSingleton();
        bind(CheckServerIncidents.class).asEagerSingleton();
        bind(StaticEncryptorProvider.class).asEagerSingleton();
        bind(DependencyCheckRegister.class).asEagerSingleton();

        bind(CheckSystemResourceIncidents.class).asEagerSingleton();
        bind(JobLivelinessChecker.class).asEagerSingleton();

        bind(JsonRequestHandler.class).asEagerSingleton();

        /* Generic ContentLog include */
        bind(ContentRegistry.class).to(ContentRegistryImpl.class);
        // No scope is set on this linked binding or on the ContentRegistry one above it, so
        // whether instances are shared depends on how each implementation class is scoped.
        bind(StatisticsRegistry.class).to(StatisticsRegistryImpl.class);

        bind(ContentLogFactory.class).to(ContentLogFactoryImpl.class);

        bind(StatsContentGenerator.class).asEagerSingleton();
        bind(ThreadDumpHandler.class).asEagerSingleton();

        bind(ContentLogConfigContentGenerator.class).asEagerSingleton();
        bind(OperationLog.class).asEagerSingleton();

        bind(WebPageProvider.class).asEagerSingleton();
        bind(ServerStatusProvider.class).asEagerSingleton();
        bind(IncidentSummaryProvider.class).asEagerSingleton();

        bind(WebConsoleChannelContentGenerator.class).asEagerSingleton();
        bind(FrontendOauth2Activation.class).asEagerSingleton();
        bind(GrafanaRestClient.class).asEagerSingleton();

        // Linked without a scope like the registries above, while the resolver that goes with it
        // is created eagerly.
        bind(HandlerRegistry.class).to(HandlerRegistryImpl.class);
        bind(UriHandlerResolver.class).asEagerSingleton();

        bind(PrometheusMetricsExporter.class).asEagerSingleton();

        // OptionalBinder lets another module replace this EncryptorProvider through setBinding.
        // When no module does, the no-op NOPEncryptor instance is injected.
        OptionalBinder.newOptionalBinder(binder(), EncryptorProvider.class).setDefault().toInstance(NOPEncryptor.INSTANCE);
        bind(StaticSecretsManager.class).asEagerSingleton();
        // Every consumer of SecretsManager shares one SecretsManagerService, created at startup
        // together with the static manager and the rotation detector.
        bind(SecretsManager.class).to(SecretsManagerService.class).asEagerSingleton();
        bind(SecretsRotationDetector.class).asEagerSingleton();
    }

    @Override
    public String getName() {
        return "Server";
    }

    @Override
    public String getImage() {
        return "/images/server.png";
    }

    @Override
    public String getResourcePath() {
        // Resource path, with no leading slash, that this module supplies for its web console
        // files, while getImage gives an absolute image path.
        return "com/dalsatro/n6platform/server/webconsole/files";
    }

    @Provides
    @Singleton
    @Inject
    public ContentLog<AuthLogRecord> provideAuthLog(ContentLogFactory contentLogFactory) {
        // Creates the log that AuthenticatorProvider receives as ContentLog<AuthLogRecord>. With
        // @Singleton the factory is called once, and every injection shares that log under the
        // name "server.AuthLog".
        return contentLogFactory.create("server.AuthLog", AuthLogRecord.class, true);
    }
}
