package com.dalsatro.n6platform.server.webconsole.client.internal;

import com.dalsatro.n6platform.util.datastructures.Pair;

import java.util.List;

import org.eclipse.jetty.client.ContentResponse;

/**
 * Sends one named command to the web console; WebConsoleClientImpl implements it and passes itself
 * to its subscribe and invoke request builders.
 */
public interface CommandExecutor {

    /**
     * Execute a command like "Create", "Subscribe", "Authenticate"
     * @param command command
     * @param params query params
     * @param postWithForm Use form post to send
     * @param timeout in milliseconds
     * @return server response
     */
    ContentResponse doCommand(String command, List<Pair<String,String>> params, boolean postWithForm, long timeout);

}
