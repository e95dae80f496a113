package com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping;

import com.google.inject.Inject;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.system.httpserver.HandlerRegistry;
import com.dalsatro.n6platform.server.system.httpserver.HttpMethod;
import com.dalsatro.n6platform.server.system.httpserver.UriMappedHandler;
import com.dalsatro.n6platform.server.system.httpserver.UriRequestHandler;
import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jetty.http.MimeTypes;

/**
 * The class to resolve the service handler for a given uri
 */
public class UriHandlerResolver {

  private final HandlerRegistry handlerRegistry;

  private final BooleanConfig stripTrailingSlash;

  @Inject
  public UriHandlerResolver(HandlerRegistry handlerRegistry,
      @ModuleProperty("Server.urlmapping.stripTrailingSlash") BooleanConfig stripTrailingSlash) {
    this.handlerRegistry = handlerRegistry;
    this.stripTrailingSlash = stripTrailingSlash;
  }

  /**
   * Resolves the service handler for the given request. If no handler matches, the not found handler is returned;
   * for an unknown HTTP method, the method not allowed handler is returned.
   * 
   * @param request The HTTP request to process
   * @param urlTemplateVariables The name of the path element is the key and the value is the path-element value
   * @return The resolved service handler or finally the no url mapping handler if no service handler was found
   */
  public UriRequestHandler resolveHandler(HttpServletRequest request, Map<String, String> urlTemplateVariables) {
    // Matching runs on the decoded URI, with the trailing slash already stripped when that is
    // enabled.
    String requestUri = getRequestUri(request);
    HttpMethod httpMethod;
    try {
      // A method name that cannot be parsed gets the method-not-allowed handler. A null method, or
      // a method with no handlers, falls through to not-found.
      httpMethod = HttpMethod.fromString(request.getMethod());
    } catch (IllegalArgumentException e) {
      return handlerRegistry.getMethodNotAllowedHandler();
    }
    if (httpMethod != null) {
      Collection<UriMappedHandler> httpMethodHandlers = handlerRegistry.getHandlers().get(httpMethod);
      if (httpMethodHandlers != null) {
        // The first match wins. Placeholder values are written into the caller's map only by the
        // template that matches.
        for (UriMappedHandler urlMapping : httpMethodHandlers) {
          if (urlMapping.matches(requestUri, urlTemplateVariables)) {
            return urlMapping.getRequestHandler();
          }
        }
      }
    }
    return handlerRegistry.getNotFoundHandler();
  }

  private String getRequestUri(HttpServletRequest request) {
    String requestUri = decodeUri(request, request.getRequestURI());
    if (stripTrailingSlash.get()) {
      // "/" is kept as it is, and only one slash is removed: "/a/" becomes "/a" and "/a//" becomes
      // "/a/".
      if (requestUri.length() > 1 && requestUri.endsWith("/")) {
        requestUri = requestUri.substring(0, requestUri.length() - 1);
      }
    }
    return requestUri;
  }

  private String decodeUri(HttpServletRequest request, String uri) {
    // The charset comes from the Content-Type header, with ISO-8859-1 as the fallback.
    String enc = getCharacterEncoding(request);
    if (enc == null) {
      enc = StandardCharsets.ISO_8859_1.name();
    }
    try {
      // URLDecoder also turns '+' into a space. On a malformed escape or an unsupported charset,
      // the raw URI is used instead.
      return URLDecoder.decode(uri, enc);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return uri;
    }
  }

  private String getCharacterEncoding(HttpServletRequest request) {
    String contentType = request.getContentType();
    if (StringUtils.isNotBlank(contentType)) {
      // Content types already cached by Jetty give their charset directly. Otherwise the charset
      // parameter is parsed out of the header.
      MimeTypes.Type mime = MimeTypes.CACHE.get(contentType);
      return mime != null && mime.getCharset() != null ? mime.getCharset().toString()
          : MimeTypes.getCharsetFromContentType(contentType);
    }
    // With no content type, null comes back and the caller applies its fallback.
    return contentType;
  }
}
