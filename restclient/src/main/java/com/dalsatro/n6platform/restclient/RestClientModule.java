/*
 * Declares the RestClient module for the server's module system. It gives the module's name,
 * resource path, image and dependency on the server module, and its Guice bindings.
 */
package com.dalsatro.n6platform.restclient;

import com.google.common.collect.Lists;
import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.dalsatro.n6platform.restclient.wrapper.FeedPublishClient;
import com.dalsatro.n6platform.server.core.config.N6Module;

import java.util.List;

public class RestClientModule extends N6Module {

    public static final String MODULE_NAME = "RestClient";

    @Override
    public void configureBindings() {
        // Binding Version eagerly runs its constructor at startup, which fills the static
        // suppliers that Version.get and getPrimaryModule read.
        bind(Version.class).asEagerSingleton();
        // The two clients register their dependency, content logs and statistics when created.
        bind(FeedPublishClient.class).asEagerSingleton();
        bind(ApiRetrievalClient.class).asEagerSingleton();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public String getResourcePath() {
        return "com/dalsatro/n6platform/restclient/files";
    }

    @Override
    public String getImage() {
        return "/images/restclient.png";
    }

    @Override
    public List<N6Module> dependsOn() {
        // Returns a new ServerModule instance on every call.
        return Lists.newArrayList(new ServerModule());
    }
}
