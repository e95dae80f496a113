/*
 * Exposes the web page registry to the web console as two password-free operations, registering
 * itself with the content registry under WEB_CONSOLE and delegating lookups by path and by element
 * id to WebPageRegistryImpl.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.webconsole.elements.internal.PageElement;
import com.dalsatro.n6platform.server.webconsole.elements.internal.WebPage;
import com.dalsatro.n6platform.server.webconsole.elements.internal.WebPageRegistryImpl;

@Singleton
public class WebPageProvider {

    /**
     * Shared container name; ServerStatusProvider registers its operations under this same value.
     */
    public static final String WEB_CONSOLE = "webConsole";
    private final WebPageRegistryImpl webPageRegistry;

    @Inject
    public WebPageProvider(ContentRegistry contentRegistry, WebPageRegistryImpl webPageRegistry) {
        this.webPageRegistry = webPageRegistry;
        contentRegistry.registerOperationContainer(this, WEB_CONSOLE);
    }

    @Operation(parameters = "path", requiresPassword = false)
    public WebPage getWebPage(String path) {
        // Returns whatever the registry returns for the path, with no checks added here.
        return webPageRegistry.getWebPage(path);
    }

    @Operation(parameters = "id", requiresPassword = false)
    public PageElement getPageElement(String id) {
        return webPageRegistry.getPageElement(id);
    }

}
