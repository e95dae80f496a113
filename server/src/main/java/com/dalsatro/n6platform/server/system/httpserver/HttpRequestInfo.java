package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What an incident or an operation log records about the request it came from.
 */
public class HttpRequestInfo implements StructuredInfo {

    private final String method;
    private final String uri;
    private final String query;
    private final String remoteHost;
    private final Map<String, String> headers = new HashMap<>();

    public HttpRequestInfo(HttpServletRequest request) {
        // Read here, as the request object may be recycled once it has been answered.
        this.method = request.getMethod();
        this.uri = request.getRequestURI();
        this.query = request.getQueryString();
        this.remoteHost = request.getRemoteHost();
        // Credentials carried in headers are not recorded.
        Collections.list(request.getHeaderNames()).stream()
                .filter(name -> !"Authorization".equalsIgnoreCase(name) && !"Cookie".equalsIgnoreCase(name))
                .forEach(name -> headers.put(name, request.getHeader(name)));
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("method", method);
        map.put("uri", uri);
        map.put("query", query);
        map.put("remoteHost", remoteHost);
        map.put("headers", headers);
        return map;
    }
}
