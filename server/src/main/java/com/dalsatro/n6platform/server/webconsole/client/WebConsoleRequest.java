/*
 * Base builder shared by request types. Chained calls collect parameters, a post flag and a
 * timeout, and each subclass's execute sends them through the command executor and converts the
 * response.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import com.dalsatro.n6platform.server.webconsole.client.internal.CommandExecutor;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class WebConsoleRequest<T> {
    protected final CommandExecutor webConsoleClient;
    protected final String command;
    /**
     * Keeps insertion order and allows repeated names, since it is a list of pairs rather than a
     * map.
     */
    protected final List<Pair<String, String>> params = new ArrayList<>();
    protected boolean post;
    /**
     * Stays 0 until timeout is called; the command executor decides what 0 means.
     */
    protected long timeout;

    public WebConsoleRequest(CommandExecutor webConsoleClient, String command) {
        this.webConsoleClient = webConsoleClient;
        this.command = command;
    }

    public WebConsoleRequest<T> param(String name, Object value) {
        // Null values are skipped; any other value is stored as its toString text.
        if (value != null) {
            params.add(new Pair<>(name, value.toString()));
        }
        return this;
    }

    public WebConsoleRequest<T> post() {
        this.post = true;
        return this;
    }

    public WebConsoleRequest<T> timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public abstract T execute();


}
