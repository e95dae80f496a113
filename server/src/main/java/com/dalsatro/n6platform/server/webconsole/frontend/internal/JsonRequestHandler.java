/*
 * Handles the web console's `/json` endpoint by dispatching on the `command` request parameter.
 * Commands go to the channel manager (poll, subscribe, refresh, unsubscribe, create, delete), to
 * the content request handler (invoke), or to the STS token issuer (authenticate), and results are
 * written back as JSON. Any throwable is recorded as an incident and answered with a `Failed`
 * result object. A second handler, for `/jsonp`, subscribes from request parameters and can wrap
 * the events in a named JavaScript callback. The nested wrappers adapt a servlet request to the
 * subscription and invocation-context interfaces by reading parameters through `RawRequestParam`.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.auth.StsAuthRequest;
import com.dalsatro.n6platform.server.core.auth.StsAuthResult;
import com.dalsatro.n6platform.server.core.auth.internal.oauth2.StsTokenIssuer;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.server.system.httpserver.HttpRequestInfo;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.webconsole.channel.internal.Channel;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ChannelManager;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannelSubscription;
import com.dalsatro.n6platform.server.webconsole.channel.internal.Event;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentApiException;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRequestHandler;
import com.dalsatro.n6platform.server.webconsole.provider.internal.InvocationContext;
import com.dalsatro.n6platform.server.webconsole.provider.internal.RawRequestParam;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.json.JSON;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class JsonRequestHandler implements RequestHandler {

    /**
     * Request parameter names are read from the query or form. The command values are matched
     * case-sensitively by the switch in `handle`.
     */
    public static final String COMMAND_PARAMETER = "command";
    public static final String CHANNEL_ID_PARAMETER = "channelId";
    public static final String SUBSCRIPTION_ID_PARAMETER = "subscriptionId";
    public static final String CONTENT_TYPE_PARAMETER = "contentType";
    public static final String OPERATION_PARAMETER = "operation";
    public static final String USERNAME_PARAMETER = "username";
    public static final String PASSWORD_PARAMETER = "password";
    public static final String META_DATA_PARAMETER = "metaData";
    public static final String FORM_DATA_ONLY_PARAMETER = "formDataOnly";
    public static final String CONTENT_ID_PARAMETER = "contentId";
    public static final String ACCESS_TOKEN_PARAMETER = "accessToken";
    public static final String AUTHORIZATION_CODE = "code";
    public static final String REDIRECT_URI = "redirectUri";
    public static final String SIGNATURE_PARAMETER = "signature";
    public static final String POLL = "Poll";
    public static final String SUBSCRIBE = "Subscribe";
    public static final String REFRESH = "Refresh";
    public static final String UNSUBSCRIBE = "Unsubscribe";
    public static final String CREATE = "Create";
    public static final String DELETE = "Delete";
    public static final String INVOKE = "Invoke";
    public static final String AUTHENTICATE = "Authenticate";
    /**
     * Pre-serialized body shared by every command whose only answer is success.
     */
    public static final String OK_RESULT = "{\"result\":\"OK\"}";

    private final ChannelManager channelManager;
    private final WebConsoleProvider webConsoleProvider;
    /**
     * Passed as the wait to every `channelManager.poll` call, by both POLL and REFRESH.
     */
    private final DurationConfig pollWait;
    private final ContentRequestHandler contentRequestHandler;
    private final IncidentTracker incidentTracker;
    private final StsTokenIssuer stsTokenIssuer;

    @Inject
    public JsonRequestHandler(
            WebConsoleHttpServer webConsoleHttpServer,
			ChannelManager channelManager,
			ContentRequestHandler contentRequestHandler,
            IncidentTracker incidentTracker,
            WebConsoleProvider webConsoleProvider,
            StsTokenIssuer stsTokenIssuer,
            @ModuleProperty("Server.webconsole.frontend.pollWait") DurationConfig pollWait
    ) {
		this.channelManager = channelManager;
		this.webConsoleProvider = webConsoleProvider;
        this.pollWait = pollWait;
		this.contentRequestHandler = contentRequestHandler;
		this.incidentTracker = incidentTracker;
		this.stsTokenIssuer = stsTokenIssuer;

        // Both handlers are attached to the server at construction, so creating this singleton is
        // what enables the endpoints.
        webConsoleHttpServer.addHandler("/json", this);
        webConsoleHttpServer.addHandler("/jsonp", createJsonpHandler(channelManager));
	}

	@Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setHeader("Content-Type", "application/json");

			String command = request.getParameter(COMMAND_PARAMETER);
            // A missing command gets a `Failed` reply, not an exception, so it is not tracked as
            // an incident.
            if (command == null) {
                returnError(response, "No command parameter provided");
                return true;
            }

			switch (command) {
                case POLL -> {
                    List<Event> pollResult = channelManager.poll(request.getParameter(CHANNEL_ID_PARAMETER), pollWait);
                    respond(response, serialize(pollResult, request));
                }
                case SUBSCRIBE -> {
                    List<Event> subscribeResult = channelManager.subscribe(
                            request.getParameter(CHANNEL_ID_PARAMETER),
                            new HttpContentChannelSubscription(request)
                    );
                    respond(response, serialize(subscribeResult, request));
                }
                // Refresh first refreshes the subscription, then polls the same channel with the
                // usual wait, so the reply carries events as POLL would instead of a plain OK.
                case REFRESH -> {
                    channelManager.refresh(
                            request.getParameter(CHANNEL_ID_PARAMETER),
                            request.getParameter(SUBSCRIPTION_ID_PARAMETER)
                    );
                    List<Event> refreshResult = channelManager.poll(request.getParameter(CHANNEL_ID_PARAMETER), pollWait);
                    respond(response, serialize(refreshResult, request));
                }
                case UNSUBSCRIBE -> {
                    channelManager.unsubscribe(
                            request.getParameter(CHANNEL_ID_PARAMETER),
                            request.getParameter(SUBSCRIPTION_ID_PARAMETER)
                    );
                    returnOkay(response);
                }
                case CREATE -> {
                    String username = request.getParameter(USERNAME_PARAMETER);
                    String password = request.getParameter(PASSWORD_PARAMETER);
                    String accessToken = request.getParameter(ACCESS_TOKEN_PARAMETER);
                    String authCode = request.getParameter(AUTHORIZATION_CODE);
                    String redirectUri = request.getParameter(REDIRECT_URI);
                    Channel channel;
                    // Credentials are chosen in a fixed order: an authorization code with a
                    // redirect URI, then an access token, then username and password. A code
                    // without `redirectUri` therefore falls through to the token or password path,
                    // and the password path is taken even when both of its values are null.
                    if (authCode != null && redirectUri != null) channel = channelManager.createChannelWithAuthorizationCode(request.getRemoteHost(), authCode, redirectUri);
                    else if (accessToken != null) channel = channelManager.createChannel(request.getRemoteHost(), accessToken);
                    else channel = channelManager.createChannel(request.getRemoteHost(), username, password);
                    respond(response, serialize(channel, request));
                }
                case DELETE -> {
                    channelManager.delete(request.getParameter(CHANNEL_ID_PARAMETER));
                    returnOkay(response);
                }
                case INVOKE -> {
                    HttpInvocationContext invocationContext = new HttpInvocationContext(request);
                    Object invokeResult = contentRequestHandler.invoke(invocationContext);
                    // A null result from an operation is reported as `{"result":"OK"}`, not as
                    // JSON `null`.
                    if (invokeResult == null) returnOkay(response);
                    else respond(response, serialize(invokeResult, request));
                }
                case AUTHENTICATE -> {
                    String signature = request.getParameter(SIGNATURE_PARAMETER);
                    StsAuthRequest stsAuthRequest = new StsAuthRequest(signature, request.getRemoteHost());
                    StsAuthResult stsResult = stsTokenIssuer.validateAndIssueJwtToken(stsAuthRequest);
                    // A rejected signature is thrown here so that the catch below tracks it and
                    // writes the error reply, like any other failure.
                    if (!stsResult.isSuccess()) {
                        throw new ContentApiException(stsResult.getReason(), null, null);
                    }
                    Map<String, Object> result = new HashMap<>();
                    // On success the reply is `{"accessToken": ...}` under the same key the client
                    // sends back as a parameter.
                    result.put(ACCESS_TOKEN_PARAMETER, stsResult.getAccessToken());
                    respond(response, serialize(result, request));
                }
                default -> returnError(response, "Invalid Command '" + command + "'");
            }
        } catch (Throwable e) {
			IncidentInstance incidentInstance = incidentTracker.track(
                    JsonRequestHandler.class,
                    IncidentUtil.getRootCauseName(e) + " while handling JSON request",
                    new HttpRequestInfo(request),
                    webConsoleProvider.getWebconsole(),
                    e
            );
			ServerApiException serverApiException = ExceptionUtils.getException(e, ServerApiException.class);
            // The error reply is written inside `Guards.swallow`, the same wrapper `respond` uses
            // around writing the body.
            Guards.swallow(() -> {
                        String message = serverApiException == null ? incidentInstance.getIncidentClass() : serverApiException.getMessage();
                        returnError(response, message);
                    }
            );
        }
        return true;
	}

    /**
     * Opens the output stream in try-with-resources, so the stream is closed right after the
     * single print. Each reply must therefore be written in one call.
     */
    private void respond(HttpServletResponse response, String text) {
        Guards.swallow(() -> {
            try (ServletOutputStream outputStream = response.getOutputStream()) {
                outputStream.print(text);
            }
        });
    }

    /**
     * When serialization hits a `ConcurrentModificationException` because the object changed while
     * it was being written, it serializes a second time. It records an incident with that second
     * JSON attached and returns it. A failure on the second attempt is not caught here and reaches
     * the caller.
     */
    private String serialize(Object object, HttpServletRequest request) {
        try {
            return JSON.serializeObject(object, false, true);
        } catch (ConcurrentModificationException e) {
            String attempt2 = JSON.serializeObject(object, false, true);
            incidentTracker.track(
                    JsonRequestHandler.class,
                    "Event that is raised may not be changed after publication.",
                    StructuredInfoUtils.merge(new HttpRequestInfo(request), new DetailsString(attempt2)),
                    webConsoleProvider.getWebconsole(),
                    e
            );
            return attempt2;
        }
    }

    /**
     * Error replies have the form `{"result":"Failed","message":...}`, serialized with the default
     * `JSON.serializeObject` overload rather than the options `serialize` uses.
     */
    private void returnError(HttpServletResponse response, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "Failed");
        map.put("message", message);
        respond(response, JSON.serializeObject(map));
    }

    private void returnOkay(HttpServletResponse response) {
        respond(response, OK_RESULT);
    }


    /**
     * Parameters are read through a `RawRequestParam` built once from the request's parameter map,
     * which also supplies the typed lookup.
     */
    static class HttpRequestWrapper {
        private final RawRequestParam rawRequestParam;
        protected final HttpServletRequest request;

        HttpRequestWrapper(HttpServletRequest request) {
            this.request = request;
            this.rawRequestParam = new RawRequestParam(request.getParameterMap());
        }

        protected String getParameter(String parameter) {
            return rawRequestParam.getParameter(parameter);
        }

        public <U> U getParameter(String name, Class<U> type) {
            return rawRequestParam.getParameter(name, type);
        }
    }

    static class HttpContentChannelSubscription extends HttpRequestWrapper implements ContentChannelSubscription {

        HttpContentChannelSubscription(HttpServletRequest request) {
            super(request);
        }

        @Override public String getSubscriptionId() {
            return getParameter(SUBSCRIPTION_ID_PARAMETER);
        }

        @Override public boolean isRequestMetadata() {
            // Only the exact string `true` enables this; `TRUE`, `1` or an empty value count as
            // false.
            return getParameter(META_DATA_PARAMETER) != null && "true".equals(getParameter(META_DATA_PARAMETER));
        }

        @Override public boolean isRequestFormDataOnly() {
            return getParameter(FORM_DATA_ONLY_PARAMETER) != null && "true".equals(getParameter(FORM_DATA_ONLY_PARAMETER));
        }

        @Override public String getContentType() {
            return getParameter(CONTENT_TYPE_PARAMETER);
        }
    }

    static class HttpInvocationContext extends HttpRequestWrapper implements InvocationContext {

        /**
         * These display values start as null and hold whatever the setters last stored during one
         * invocation. The context is created anew for each INVOKE request.
         */
        private Map<String, Object> displayParameters;
        private String displayName;
        private String username;
        private Icon displayIcon;

        HttpInvocationContext(HttpServletRequest request) {
            super(request);
        }

        @Override public String getRemoteHost() {
            return request.getRemoteHost();
        }

        @Override public Map<String, String[]> getParameterMap() {
            return request.getParameterMap();
        }

        @Override public String getOperationName() {
            return getParameter(OPERATION_PARAMETER);
        }

        @Override public String getPassword() {
            return getParameter(PASSWORD_PARAMETER);
        }

        @Override public String getUserName() {
            // A username stored through `setUsername` takes precedence over the `username` request
            // parameter.
            return username != null ? username : getParameter(USERNAME_PARAMETER);
        }

        @Override
        public String getAccessToken() {
            return getParameter(ACCESS_TOKEN_PARAMETER);
        }

        @Override public <U> U getContentId(Class<U> type) {
            return getParameter(CONTENT_ID_PARAMETER, type);
        }

        @Override public void setDisplayParameters(Map<String, Object> displayParameters) {
            this.displayParameters = displayParameters;
        }

        @Override public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override public void setDisplayIcon(Icon icon) {
            this.displayIcon = icon;
        }

        @Override public void setUsername(String username) {
            this.username = username;
        }

        @Override public Icon getDisplayIcon() {
            return displayIcon;
        }

        @Override public Map<String, Object> getDisplayParameters() {
            return displayParameters;
        }

        @Override public String getDisplayName() {
            return displayName;
        }

        /**
         * Builds a fresh `HttpRequestInfo` on each call, so the map reflects the request itself
         * and not the display fields.
         */
        @Override public Map<String, Object> jsonObjectAsMap() {
            return new HttpRequestInfo(request).jsonObjectAsMap();
        }

    }

    /**
     * Creates the `/jsonp` handler, which replies with content type `application/javascript` and
     * subscribes with a subscription built from the request.
     */
    RequestHandler createJsonpHandler(final ChannelManager channelManager) {
        return (request, response) -> {
            response.setHeader("Content-Type", "application/javascript");

            HttpContentChannelSubscription httpContentChannelSubscription = new HttpContentChannelSubscription(request);
            List<Event> events = channelManager.subscribe(httpContentChannelSubscription);

            String callback = request.getParameter("callback");
            // The callback must be one or more JavaScript identifiers joined by dots. For example
            // `app.onEvents` passes, while `alert(1)` or `a..b` is rejected with a `Failed` reply.
            if (callback != null && !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                returnError(response, "Invalid callback parameter");
                return true;
            }
            // With a valid callback `cb`, the body is `cb({ events:[...]});`; without one, the
            // events are sent as plain JSON.
            String pre = callback == null ? "" :  callback + "({ events:";
            String post = callback == null ? "" : "});";
            respond(response, pre + serialize(events, request) + post);
            return true;
        };
    }

}
