/*
 * Serves static resources through Jetty's ResourceService with directory listings turned off,
 * adding a Content-Security-Policy header, configured extra headers and static-resource headers to
 * each response. getContent can rewrite the request path before lookup, and the public static
 * helpers let servlet code set the same headers and parse the extra header list from
 * HttpServerConfig.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Response;

public class CspResourceService extends ResourceService {
	public static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
	private final StringConfig cspSecurity;
	private final UnaryOperator<String> pathManipulator;
	private final Map<String, String> headers;
	
	public CspResourceService(StringConfig cspSecurity, Map<String, String> headers, UnaryOperator<String> pathManipulator) {
		this.cspSecurity = cspSecurity;
		this.headers = headers;
		this.pathManipulator = pathManipulator;
		
		this.setDirAllowed(false);
	}
	
	@Override
	protected void putHeaders(Response response, HttpContent content, long contentLength) {
		// The parent's headers are written first, so the policy and extra headers put afterwards
		// replace any parent header of the same name.
		super.putHeaders(response, content, contentLength);
		
		setCspHeaders(response, cspSecurity, headers);

		// Static-resource headers are added only when the content resolves to a resource, whose
		// name is passed on as the path.
		if (content != null && content.getResource() != null) {
			String path = content.getResource().getName();
			ResponseUtils.setStaticResourceHeaders(response, path);
		}
	}

	/**
	 * Servlet-API twin of the private Jetty variant below: a null config or an empty policy sets
	 * no policy header, and headers must be non-null because it is iterated directly.
	 */
	public static void setCspHeaders(HttpServletResponse response, StringConfig cspConfig, Map<String, String> headers) {
		String csp = cspConfig == null ? null : cspConfig.get();
		if (csp != null && !csp.isEmpty()) {
			response.setHeader(CONTENT_SECURITY_POLICY, csp);
		}
		
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			response.setHeader(entry.getKey(), entry.getValue());
		}
	}
	 
	private static void setCspHeaders(Response response, StringConfig cspConfig, Map<String, String> headers) {
		String csp = cspConfig == null ? null : cspConfig.get();
		if (csp != null && !csp.isEmpty()) {
			response.getHeaders().put(CONTENT_SECURITY_POLICY, csp);
		}
		
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			response.getHeaders().put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Parses the setting as comma-separated name:value pairs, so "X-Frame-Options:DENY,X-Bad"
	 * yields one entry, since a piece that splits into other than two parts is skipped; a null
	 * setting gives an empty map, and a repeated name keeps its last value.
	 */
	public static Map<String, String> extractHeaders(HttpServerConfig serverConfig) {
		Map<String, String> result = new HashMap<>();
		
		String headers = serverConfig.getSecurityHeaders() == null ? null : serverConfig.getSecurityHeaders().get();
		if (headers != null) {
			List<String> headerList = StringUtils.split(headers, ',');
			for (String headerPair : headerList) {
				List<String> headerPairList = StringUtils.split(headerPair, ':');
				if (headerPairList.size() == 2) {
					result.put(headerPairList.get(0), headerPairList.get(1));
				}
			}
		}
		
		return result;
	}
	
	@Override
	public HttpContent getContent(String path, Request request) throws IOException {
		// With a manipulator set, Jetty looks the resource up under the rewritten path instead of
		// the one it extracted.
		return pathManipulator == null ? super.getContent(path, request) : super.getContent(pathManipulator.apply(path), request);
	}
	
}
