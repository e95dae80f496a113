/*
 * Sends the "Invoke" command for a named operation and returns the raw response body as a string.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import com.dalsatro.n6platform.server.webconsole.client.internal.CommandExecutor;

import org.eclipse.jetty.client.ContentResponse;

public class InvokeRequest extends WebConsoleRequest<String> {
    public InvokeRequest(CommandExecutor webConsoleClient, String invoke) {
        super(webConsoleClient, "Invoke");
        param("operation", invoke);
    }

    @Override
    public InvokeRequest param(String name, Object value) {
        // Narrows the return type so chained param calls keep the InvokeRequest type.
        super.param(name, value);
        return this;
    }

    @Override
    public String execute() {
        // Uses the post flag and timeout set on the base class before execute is called.
        ContentResponse contentResponse = webConsoleClient.doCommand(command, params, post, timeout);
        return contentResponse.getContentAsString();
    }
}
