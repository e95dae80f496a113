/*
 * Resolves the URI handler for a request, marks the subclass as responsible while it runs, and
 * passes the request, response, handler and the parameters the resolver filled in to the abstract
 * onHandle. Any throwable from resolution or from onHandle becomes an error response. If a
 * UriHandlerException is found in it, that exception supplies the code and message; anything else
 * is tracked as an incident and answered as an internal failure. directHandler gives a subclass
 * whose onHandle simply calls the resolved handler.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping.UriHandlerResolver;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

public abstract class ServiceRequestHandler implements RequestHandler {
    private final UriHandlerResolver handlerResolver;
    private final IncidentTracker incidentTracker;

    public ServiceRequestHandler(UriHandlerResolver handlerResolver, IncidentTracker incidentTracker) {
        this.handlerResolver = handlerResolver;
        this.incidentTracker = incidentTracker;
    }

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {
        // Set only after handOver has run, so takeBack runs only when there is something to take
        // back. A failure in resolveHandler skips both.
        boolean handedOver = false;
        try {
            // Keys are case-insensitive: a lookup for "ID" finds a value stored as "id", and names
            // that differ only in case share one entry.
            var params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            var handler = handlerResolver.resolveHandler(request, params);
            Responsible.handOver(this.getClass());
            handedOver = true;
            onHandle(request, response, handler, params);
        } catch (Throwable e) {
            // Looks for a UriHandlerException in the caught throwable; null means the error came
            // from somewhere else.
            var svcExc = ExceptionUtils.<UriHandlerException>getException(e,
                UriHandlerException.class);
            if (svcExc == null) {
                incidentTracker.track(ServiceRequestHandler.class, IncidentUtil.getRootCauseName(e) + " in "
                    + IncidentUtil.getSimpleNameWithOuterClass(getClass()), new DetailsString("serviceRequestHandler"), null, e);
                sendError(response, ReturnCode.INTERNAL_FAILURE, e.getMessage());
            } else {
                sendError(response, svcExc.getErrorCode(), svcExc.getMessage());
            }
        } finally {
            // Taken back after the catch has tracked the incident, so that it names the handler.
            if (handedOver) {
                Responsible.takeBack();
            }
        }
        // Always true, even after an error response has been sent.
        return true;
    }

    public abstract void onHandle(HttpServletRequest request, HttpServletResponse response,
                                  UriRequestHandler handler, Map<String, String> params);

    /**
     * Subclasses can override this. The default maps a null code to BAD_REQUEST before sending.
     */
    protected void sendError(HttpServletResponse response, ReturnCode errorCode, String message) {
        ResponseUtils.sendError(response, errorCode, message);
    }

    public static ServiceRequestHandler directHandler(UriHandlerResolver handlerResolver, IncidentTracker incidentTracker) {
        return new Delegate(handlerResolver, incidentTracker);
    }

    private static class Delegate extends ServiceRequestHandler {

        private Delegate(UriHandlerResolver handlerResolver, IncidentTracker incidentTracker) {
            super(handlerResolver, incidentTracker);
        }

        @Override
        public void onHandle(HttpServletRequest request, HttpServletResponse response, UriRequestHandler handler, Map<String, String> params) {
            handler.handle(request, response, params);

        }
    }
}
