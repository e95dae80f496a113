package com.dalsatro.n6platform.server.core.startup.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiceLoaderTest {

    static class A extends N6Module {
        @Override public void configureBindings() { }
        @Override public List<N6Module> dependsOn() { return List.of(new B()); }
    }

    static class B extends N6Module {
        @Override public void configureBindings() { }
        @Override public List<N6Module> dependsOn() { return List.of(new C()); }
    }

    static class C extends N6Module {
        @Override public void configureBindings() { }
    }

    static class D extends N6Module {
        @Override public void configureBindings() { }
    }

    @Test
    void modulesFollowConfigurationWithDependenciesOncePerClassLessExcluded() {
        List<N6Module> modules = GuiceLoader.resolveModules(new N6Module[]{new A(), new C(), new D()}, List.of(D.class));
        assertEquals(List.of(A.class, B.class, C.class), modules.stream().map(Object::getClass).collect(Collectors.toList()));
    }

    public static class AppModule extends N6Module implements MetaModule {
        private ModuleConfiguration moduleConfiguration;

        @Override public void setModules(List<N6Module> modules) { moduleConfiguration = new ModuleConfiguration(modules); }

        @Override public void configureBindings() {
            bind(ModuleConfiguration.class).toProvider(() -> moduleConfiguration).asEagerSingleton();
            bind(Component.class).asEagerSingleton();
            bind(String.class).annotatedWith(Names.named("greeting")).toInstance("base");
        }
    }

    public static class OverrideModule extends N6Module {
        @Override public void configureBindings() {
            bind(String.class).annotatedWith(Names.named("greeting")).toInstance("override");
        }
    }

    public static class AppConfiguration implements ServerConfiguration {
        @Override public N6Module[] getModules() { return new N6Module[]{new AppModule()}; }
        @Override public String getLogicalName() { return "App"; }
    }

    @Singleton
    public static class Component implements LifeCycleComponent {
        final IntegerConfig count;
        final BooleanConfig enabled;
        final String greeting;
        int countAtStart;
        boolean stopped;

        @Inject
        Component(@ModuleProperty("App.count") IntegerConfig count, @ModuleProperty("App.enabled") BooleanConfig enabled,
                  @Named("greeting") String greeting, LifeCycleManager lifeCycleManager) {
            this.count = count;
            this.enabled = enabled;
            this.greeting = greeting;
            lifeCycleManager.register(this);
        }

        @Override public void start() { countAtStart = count.get(); }

        @Override public void shutdown() { stopped = true; }
    }

    @Test
    void startBindsPropertiesAppliesPersistedOverridesBeforeComponentsStartAndShutsDown(@TempDir Path home) throws Exception {
        Path overrides = Files.createDirectories(home.resolve("data/server/overrides"));
        Files.writeString(overrides.resolve("overrides.properties"), "App.count=7\n");
        String previous = System.setProperty("MIO_HOME", home.toString());
        try {
            GuiceLoader loader = new GuiceLoader(AppConfiguration.class.getName(), List.of(new OverrideModule()), List.of());
            loader.start();

            Component component = loader.getInjector().getInstance(Component.class);
            assertEquals(7, component.countAtStart);
            assertTrue(component.enabled.get());
            assertEquals("override", component.greeting);
            assertEquals(List.of(AppModule.class, OverrideModule.class), loader.getInjector().getInstance(ModuleConfiguration.class)
                    .getModules().stream().map(Object::getClass).collect(Collectors.toList()));
            assertEquals("5", loader.getInjector().getInstance(ModuleConfiguration.class).getPropertyValue("App.count"));

            loader.getShutdownHook().run();
            assertTrue(component.stopped);
        } finally {
            if (previous == null) System.clearProperty("MIO_HOME"); else System.setProperty("MIO_HOME", previous);
        }
    }
}
