/*
 * Talks to a web console server over HTTP through a shared Jetty HttpClient, sending each named
 * command as a POST to /json (as query parameters) or to /json/post (as a form body). A channel
 * must be created first with createChannel, which stores the channelId the server returns;
 * subscribe, getChannelId and delete require that id, and delete clears it after a 200 reply.
 * SubscribeRequest and InvokeRequest builders are given this object as their CommandExecutor.
 * Replies to Create and Authenticate are parsed as JSON maps and passed through validateResponse,
 * which throws when their result is "Failed".
 */
package com.dalsatro.n6platform.server.webconsole.client.internal;

import static com.google.common.collect.Lists.newArrayList;
import static com.dalsatro.n6platform.util.basic.AssertionUtils.assertTrue;
import static com.dalsatro.n6platform.util.basic.AssertionUtils.notNull;
import static com.dalsatro.n6platform.util.basic.Guards.unchecked;

import com.google.common.io.ByteStreams;
import com.dalsatro.n6platform.server.webconsole.client.InvokeRequest;
import com.dalsatro.n6platform.server.webconsole.client.SubscribeRequest;
import com.dalsatro.n6platform.server.webconsole.client.WebConsoleClient;
import com.dalsatro.n6platform.server.webconsole.client.WebConsoleEvent;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class WebConsoleClientImpl implements WebConsoleClient, CommandExecutor {
    private final String host;
    private final int port;
    private final String url;
    private final HttpClient httpClient;
    /**
     * Null means no channel exists; createChannel sets it and a delete answered with status 200
     * clears it.
     */
    private final AtomicReference<String> channelId = new AtomicReference<>();
    /**
     * Each subscribe takes the current value and then increments it, so ids from one client start
     * at 0 and are distinct.
     */
    private final AtomicLong subscriptionId = new AtomicLong();
    /**
     * 30 minutes is 1,800,000 ms, used by doCommand whenever the caller passes a timeout of zero
     * or less.
     */
    private long defaultTimeout = TimeUnit.MINUTES.toMillis(30); //30 min

    public WebConsoleClientImpl(String host, int port, HttpClient httpClient, boolean ssl) {
        this.host = host;
        this.port = port;
        this.httpClient = httpClient;
        this.url = (ssl ? "https" :"http")+"://"+host+":"+port;
    }

    /**
     * In milliseconds
     * @param defaultTimeout timeout in milliseconds
     */
    public void setDefaultTimeout(int defaultTimeout) {
        // Because the parameter is an int, the largest timeout is Integer.MAX_VALUE ms, about 24.8
        // days; it affects later calls that pass no timeout of their own.
        this.defaultTimeout = defaultTimeout;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void createChannel(String username, String password) {
        // Checks that no channel exists yet, so a live channelId is not silently replaced.
        assertTrue(channelId.get() == null, "createChannel should only be called once");
        notNull(username, "username");
        notNull(password, "password");
        List<Pair<String, String>> params = newArrayList(new Pair<>("username", username), new Pair<>("password", password));
        ContentResponse contentResponse = doCommand("Create", params);
        // validateResponse runs before channelId is read, so a failed Create throws with the
        // server's message and leaves channelId null.
        Map<String,Object> map = (Map<String, Object>) JSON.parse(contentResponse.getContentAsString());
        validateResponse(map);
        channelId.set((String) map.get("channelId"));
    }

    @Override
    public void createChannel(String accessToken) {
        assertTrue(channelId.get() == null, "createChannel should only be called once");
        notNull(accessToken, "accessToken");
        List<Pair<String, String>> params = newArrayList(new Pair<>("accessToken", accessToken));
        ContentResponse contentResponse = doCommand("Create", params);
        Map<String,Object> map = (Map<String, Object>) JSON.parse(contentResponse.getContentAsString());
        validateResponse(map);
        channelId.set((String) map.get("channelId"));
    }

    @Override
    public boolean isChannelCreated() {
        return channelId.get()!= null;
    }

    @Override
    public String getChannelId() {
        notNull(channelId.get(), "channelId");
        return channelId.get();
    }

    @Override
    public void delete() {
        notNull(channelId.get(), "channelId");
        ContentResponse contentResponse = doCommand("Delete", Collections.singletonList(new Pair<>("channelId", channelId.get())));
        // Only status 200 clears the id; any other status keeps it, so delete can be called again.
        // The reply body is not checked.
        if (contentResponse.getStatus() == 200) {
            channelId.set(null);
        }
    }

    @Override
    public SubscribeRequest subscribe(String contentType) {
        notNull(channelId.get(), "channelId");
        return new SubscribeRequest(this, "Subscribe")
            .param("contentType", contentType)
            .param("channelId", channelId.get())
            .param("subscriptionId", subscriptionId.getAndIncrement());
    }

    @Override
    public InvokeRequest invoke(String operation) {
        return new InvokeRequest(this, operation);
    }

    @Override
    public String exchangeStsForToken(String signature) {
        notNull(signature, "signature");
        List<Pair<String, String>> params = newArrayList(new Pair<>("signature", signature));
        ContentResponse contentResponse = doCommand("Authenticate", params);
        Map<String,Object> map = (Map<String, Object>) JSON.parse(contentResponse.getContentAsString());
        validateResponse(map);
        return (String) map.get("accessToken");
    }

    @Override
    public String getProperty(String property) {
        // Subscribes to server.Properties filtered by name and returns the config entry from the
        // value map of the first update event whose name matches, or null if no event matches.
        List<WebConsoleEvent> content = subscribe("server.Properties").param("name", property).execute();
        return content.stream()
                .filter(WebConsoleEvent::isUpdate)
                .filter(e->property.equals(e.getValue("name")))
                .findFirst()
                .map(webConsoleEvent ->{
                    return (String) ((Map<String, Object>)webConsoleEvent.getValue("value")).get("config");
                })
                .orElse(null)
                ;
    }

    @Override
    public SubscribeRequest subscribeToContentLog(String logName, int maxResults) {
        // The log name serves both as the subscription content type and as the log parameter; the
        // first page is always requested.
        return subscribe(logName).param("log",logName).param("maxResults",maxResults).param("page", 1); //todo add default paging
    }

    @Override
    public SubscribeRequest subscribeToStatistics(String chartName, String period, Date startTime,
            Date endTime) {
        // Start and end times are sent as epoch milliseconds written as decimal strings.
        return subscribe("server.Stats")
                .param("chartName", chartName)
                .param("period", period)
                .param("startTime", String.valueOf(startTime.getTime()))
                .param("endTime", String.valueOf(endTime.getTime()));
    }

    @Override
    public String setProperty(String name, String value, String username, String password) {
        notNull(username, "username");
        notNull(password, "password");
        String result = invoke("server.Properties.value")
                .param("value", value)
                .param("contentId", name)
                .param("username", username)
                .param("password", password)
                .execute();
        // Success is judged only by the reply text not containing "Failed" anywhere.
        if (result.contains("Failed")) {
            throw new RuntimeException("Failed to setProperty:"+result);
        }
        return result;
    }

    @Override
    public String setProperty(String name, String value, String accessToken) {
        notNull(accessToken, "accessToken");
        String result = invoke("server.Properties.value")
                .param("value", value)
                .param("contentId", name)
                .param("accessToken", accessToken)
                .execute();
        if (result.contains("Failed")) {
            throw new RuntimeException("Failed to setProperty:"+result);
        }
        return result;
    }

    private ContentResponse doCommand(String command, List<Pair<String,String>> params) {
        // A timeout of 0 makes doCommand fall back to defaultTimeout, and false sends the
        // parameters in the query string.
        return doCommand(command, params, false, 0);
    }

    /**
     * Execute a command like "Create", "Subscribe", "Authenticate"
     * @param command command
     * @param params query params
     * @param postWithForm Use form post to send
     * @param timeout in milliseconds
     * @return server response
     */
    @Override
    public ContentResponse doCommand(String command, List<Pair<String,String>> params, boolean postWithForm, long timeout) {
        return unchecked(() -> {
            Request request = httpClient.newRequest(url).method(HttpMethod.POST);
            // Both branches use POST; the form branch puts the command and all parameters in the
            // body at /json/post, and the other branch puts them in the query string at /json.
            if (postWithForm) {
                request.path("/json/post");
                Fields fields = new Fields();
                fields.add("command", command);
                for (Pair<String, String> pair : params) {
                    fields.add(pair.getA(), pair.getB());
                }
                request.body(new FormRequestContent(fields));
            } else {
                request.path("/json").param("command", command);
                for (Pair<String, String> pair : params) {
                    request.param(pair.getA(), pair.getB());
                }
            }

            // The listener lets the code wait for the response headers with a timeout and then
            // read the body as a stream.
            InputStreamResponseListener listener = new InputStreamResponseListener();
            request.send(listener);
            // For example, a timeout of 0 gives 1,800,000 ms, while 5000 gives 5 seconds.
            long reqTimeout = timeout > 0 ? timeout : defaultTimeout;
            Response response;
            try {
                // The request is aborted when waiting fails or times out, so it does not keep
                // running after the exception is rethrown.
                response = listener.get(reqTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                request.abort(e);
                throw e;
            }
            byte[] bytes;
            // Reads the whole body into memory and closes the stream.
            try (InputStream in = listener.getInputStream()) {
                bytes = ByteStreams.toByteArray(in);
            }
            // Builds a buffered response with no media type and UTF-8 encoding, so
            // getContentAsString decodes the body as UTF-8.
            return ContentResponse.from(response, bytes, null, "UTF-8");
        });
    }

    /**
     * Get a resource through http get request
     * @param path url path of resource
     * @param params query params
     * @return response body stream
     */
    @Override
    public InputStream getResource(String path, Map<String,String> params) {
        return unchecked(() -> {
            InputStreamResponseListener listener = new InputStreamResponseListener();
            // The path is appended to the base url and each map entry becomes a query parameter;
            // no method is set, so Jetty sends a GET.
            Request request = httpClient.newRequest(url).path(path);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.param(entry.getKey(), entry.getValue());
            }
            request.send(listener);
            // Returns the stream right after sending, without waiting or any timeout; the caller
            // reads the body as it arrives.
            return listener.getInputStream();
        });
    }

    public void validateResponse(Map<String, Object> map) {
        // Only a result of exactly "Failed" throws; if the message key is absent, the exception
        // text is "null".
        if ("Failed".equals(map.get("result"))) {
            throw new RuntimeException(String.valueOf(map.get("message")));
        }
    }
}
