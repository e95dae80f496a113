package com.dalsatro.n6platform.cloud.agent.client;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.check.CloudErrorEvent;
import com.dalsatro.n6platform.cloud.agent.check.CloudEventTracker;
import com.dalsatro.n6platform.cloud.agent.check.CloudServerDependency;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * Wraps HttpRequestExecutor so each call updates the cloud dependency state: success raises okay;
 * failure sets a status from the exception type, logs a CloudErrorEvent with the url, and
 * rethrows.
 */
@Singleton
public class CloudAgentHttpRequestExecutor {
    private final CloudEventTracker cloudEventTracker;
    private final HttpRequestExecutor httpRequestExecutor;
    private final CloudServerDependency cloudServerDependency;

    @Inject
    public CloudAgentHttpRequestExecutor(HttpRequestExecutor httpRequestExecutor,
                                         CloudServerDependency cloudServerDependency,
                                         CloudEventTracker cloudEventTracker) {
        this.cloudEventTracker = cloudEventTracker;
        this.httpRequestExecutor = httpRequestExecutor;
        this.cloudServerDependency = cloudServerDependency;
    }

    /**
     * Executes get request and returns response. Throws exception if this encounters an error.
     * @param url the url to execute request against.
     * @param stripNewLines Flag to indicate if response string should be cleaned up.
     * @return Response if request successful else exception.
     */
    public String executeHttpGetRequest (String url, boolean stripNewLines){
        try {
            // Status checking is always requested here; only stripNewLines is left to the caller.
            String response = httpRequestExecutor.executeHttpGetRequest(url, true, stripNewLines);
            // Reached only when the request returned without throwing.
            cloudServerDependency.raiseOkay();
            return response;
        } catch (Exception e){
            // Any exception from the inner call is classified first, then logged; if either step
            // throws, that exception replaces the original.
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while getting resources", e, url));
            // Every exception, checked or not, is wrapped, so callers find the original as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes get request and returns response.
     * @param url the url to execute request against.
     * @param params the params for the get request url
     * @param tClass the class to which the response should be mapped.
     * @return Response list in case of success and exception if it encounters an error.
     */
    public <T> List<T> executeHttpGetRequest (String url, Map<String, String> params, Class<T> tClass){
        try {
            // A failure anywhere in this call, not only on the network, marks the dependency
            // failed.
            List<T> listResponses = httpRequestExecutor.executeHttpGetRequest(url, params, tClass);
            cloudServerDependency.raiseOkay();
            return listResponses;
        } catch (Exception e){
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while getting resources", e, url));
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes post request and track the success or error event.
     * @param url the url to execute request against.
     * @throws RuntimeException if this encounters an exception while executing the current request.
     */
    public <T> void executeHttpPostRequest (String url) {
        // Post and delete calls return nothing, so success is known only from the absence of an
        // exception.
        try {
            httpRequestExecutor.executeHttpPostRequest(url);
            cloudServerDependency.raiseOkay();
        } catch (Exception e){
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while adding resources", e, url));
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes post request and track the success or error event.
     * @param url   the url to execute request against.
     * @param params the params to execute request against.
     * @throws RuntimeException if this encounters an exception while executing the current request.
     */
    public void executeHttpPostRequest (String url, Map<String, String> params){
        try {
            httpRequestExecutor.executeHttpPostRequest(url, params);
            cloudServerDependency.raiseOkay();
        } catch (Exception e){
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while adding resources", e, url));
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes post request and track the success or error event.
     * @param url   the url to execute request against.
     * @param objects the objects to execute request against.
     * @throws RuntimeException if this encounters an exception while executing the current request.
     */
    public <T> void executeHttpPostRequest (String url, List<T> objects) {
        try {
            httpRequestExecutor.executeHttpPostRequest(url, objects);
            cloudServerDependency.raiseOkay();
        } catch (Exception e){
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while adding resources", e, url));
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes delete request and track the success or error event.
     * @param url the url to execute request against.
     * @throws RuntimeException if this encounters an exception while executing the current request.
     */
    public void executeHttpDeleteRequest (String url) {
        try {
            httpRequestExecutor.executeHttpDeleteRequest(url);
            cloudServerDependency.raiseOkay();
        } catch (Exception e){
            trackServerDependencyError(e);
            cloudEventTracker.trackEvent(new CloudErrorEvent("CloudAgentHttpRequestExecutor",
                    "Cloud Agent error while deleting resources", e, url));
            throw new RuntimeException(e);
        }
    }

    /**
     * Tracks the server dependency error.
     * @param throwable the error event which is to be tracked.
     */
    private void trackServerDependencyError(Throwable throwable) {
        // SocketException extends IOException, so it must be tested first; otherwise socket
        // failures would be reported as unavailable instead of unreachable. Anything else raises
        // malfunction.
        if (ExceptionUtils.containsException(throwable, SocketException.class))
            cloudServerDependency.raiseUnreachable();
        else if (ExceptionUtils.containsException(throwable, IOException.class))
            cloudServerDependency.raiseUnavailable();
        else
            cloudServerDependency.raiseMalFunction();
    }

    /**
     * Creates http client through the underlying request executor.
     * @return HttpClient to be used for executing http requests.
     */
    public CloseableHttpClient createHttpClient(){
        // Not wrapped: failures here neither change the dependency state nor log an event.
        return httpRequestExecutor.createHttpClient();
    }
}
