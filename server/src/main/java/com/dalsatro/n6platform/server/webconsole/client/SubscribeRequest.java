/*
 * Sends a command whose response body is a JSON array of objects and turns each object into a
 * WebConsoleEvent, keeping the array order.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import com.dalsatro.n6platform.server.webconsole.client.internal.CommandExecutor;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.ContentResponse;

public class SubscribeRequest extends WebConsoleRequest {
    public SubscribeRequest(CommandExecutor webConsoleClient, String command) {
        super(webConsoleClient, command);
    }

    @Override
    public SubscribeRequest param(String name, Object value) {
        // Narrows the return type so chained param calls keep the SubscribeRequest type.
        super.param(name, value);
        return this;
    }

    @Override
    public List<WebConsoleEvent> execute() {
        ContentResponse contentResponse = webConsoleClient.doCommand(command, params, post, timeout);
        // The body must parse as a list of maps; each map becomes one event.
        List<Map<String, Object>> results = JSON.parseList(contentResponse.getContentAsString());
        return results.stream().map(WebConsoleEvent::new).collect(Collectors.toList());
    }
}
