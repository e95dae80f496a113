/*
 * Decides whether a finished client call counts as a success and records the outcome.
 * analyzeAndLog first classifies the throwable: none, or an InvalidRestRequestException with
 * application code BATCH_ALREADY_RUNNING, counts as success. Any other InvalidRestRequestException
 * is rethrown, and anything else is wrapped in ClientRequestFailedException. It then updates the
 * request tracker, the dependency health state and the matching content log, each only when it was
 * supplied, and on failure rethrows the exception.
 */
package com.dalsatro.n6platform.restclient.exception;

import com.dalsatro.n6platform.restclient.wrapper.ClientErrorLog;
import com.dalsatro.n6platform.restclient.wrapper.ClientRequestLog;
import com.dalsatro.n6platform.restclient.wrapper.internal.ClientRequestTracker;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.dependencies.BaseServerDependency;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.util.Map;
import java.util.function.Supplier;

public class ResponseAnalyzer {
    private final ContentLog<ClientRequestLog> clientRequestLog;
    private final ContentLog<ClientErrorLog> errorContentLog;
    private final BaseServerDependency baseServerDependency;
    private final ClientRequestTracker clientRequestTracker;


    /**
     * With all collaborators null, analyzeAndLog only classifies and rethrows; nothing is tracked
     * or logged.
     */
    public ResponseAnalyzer() {
        this(null, null, null, null);
    }

    public ResponseAnalyzer(ContentLog<ClientRequestLog> clientRequestLog,
                            ContentLog<ClientErrorLog> errorContentLog,
                            BaseServerDependency baseServerDependency,
                            ClientRequestTracker clientRequestTracker) {
        this.clientRequestLog = clientRequestLog;
        this.errorContentLog = errorContentLog;
        this.baseServerDependency = baseServerDependency;
        this.clientRequestTracker = clientRequestTracker;
    }

    // A BATCH_ALREADY_RUNNING error is not treated as a failure
    private static void analyze(Throwable t) throws ClientRequestFailedException, InvalidRestRequestException {
        if (t != null) {
            // Searches t through ExceptionUtils.getException; a null result means t is wrapped in
            // a ClientRequestFailedException with t as the cause.
            InvalidRestRequestException invalidRestRequestException = ExceptionUtils.getException(t, InvalidRestRequestException.class);
            if(invalidRestRequestException == null) throw new ClientRequestFailedException("Failed to handle request " + t.getMessage(), t);
            // Example: an error whose code is BATCH_ALREADY_RUNNING returns normally, so the
            // caller tracks it as a success and raises the dependency as okay. A null code or any
            // other code rethrows the same exception.
            if(!("BATCH_ALREADY_RUNNING".equals(invalidRestRequestException.getApplicationErrorCode()))) throw invalidRestRequestException;
        }

    }


    /**
     * Log request and response, or the error on failure
     */
    public void analyzeAndLog(String operation, String requestId, String namespace, String entity, long time, long bytes
            , Supplier<Map<String, Object>> request, Throwable t) throws ClientRequestFailedException, InvalidRestRequestException {
        // Same as the full form, with no response info passed to the request log.
        analyzeAndLog(operation, requestId, namespace, entity, time, bytes, request, t, null);
    }


    /**
     * Log request and response, or the error on failure
     */
    public void analyzeAndLog(String operation, String requestId, String namespace, String entity, long time
            , long bytes, Supplier<Map<String, Object>> request, Throwable t, Map<String, Object> responseInfo) throws ClientRequestFailedException, InvalidRestRequestException {
        try {
            // Must come first: a failure jumps straight to the catch block and skips every success
            // step below.
            analyze(t);

            if (clientRequestTracker != null) {
                clientRequestTracker.track(time, bytes, true);
            }
            if (baseServerDependency != null) {
                baseServerDependency.raiseOkay();
            }
            if (clientRequestLog != null && clientRequestLog.isActive()) {
                // The request supplier is called only when the log is active, so the request map
                // is built only when it will be logged.
                clientRequestLog.log(new ClientRequestLog(operation, namespace, entity, requestId, request.get(), responseInfo, time));
            }
        } catch (ClientRequestFailedException | InvalidRestRequestException e) {
            if (clientRequestTracker != null) {
                // Failures are tracked with the same time and bytes but marked as unsuccessful.
                clientRequestTracker.track(time, bytes, false);
            }
            if (errorContentLog != null && errorContentLog.isActive()) {
                errorContentLog.log(new ClientErrorLog(operation, namespace, entity, requestId,
                        request.get(), time, e));
            }
            if (baseServerDependency != null) {
                baseServerDependency.raiseMalFunction();
            }
            // Rethrows the same exception object, so callers see the original error code or cause.
            throw e;
        }
    }
}
