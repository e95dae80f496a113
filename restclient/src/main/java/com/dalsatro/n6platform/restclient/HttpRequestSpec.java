package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.restclient.publish.request.MultiPartContent;
import com.dalsatro.n6platform.restclient.retrieval.ByteArray;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import software.amazon.awssdk.annotations.NotNull;

/**
 * A fluent, mutable specification for building HttpRequest objects.
 *
 * <p>Use {@link ManagedHttpClient#newRequest(String)} to start a specification.
 *
 * <p>Key behaviors:
 * <ul>
 *   <li>Builder returns same instance for chaining via fluent setters.</li>
 *   <li>{@link #method(String)} must be called before building the request.</li>
 *   <li>Query parameters are appended to the URL unless {@link #formUrlEncoded(boolean)} is set; then they are sent as a form-encoded body.</li>
 *   <li>Headers are multi-value aware: the same header can be added multiple times.</li>
 *   <li>{@link #body(HttpRequest.BodyPublisher)} accepts only {@link HttpRequest.BodyPublisher} objects and rejects null (fail-fast).</li>
 * </ul>
 */
public class HttpRequestSpec {

  private final ManagedHttpClient managedHttpClient;
  private final String baseUrl;

  /**
   * Stays null until method(...) gets a non-null value, and build() refuses to run while it is
   * null.
   */
  private String method; // HTTP method (GET, POST, PUT, DELETE, ...)
  /**
   * Insertion order is kept, so the query string and form body follow the order of param(...)
   * calls. Repeating a key replaces its value but keeps its first position.
   */
  private final Map<String, String> params = new LinkedHashMap<>(); // Query parameters or form-urlencoded params
  /**
   * Name/value pairs in a list rather than a map, so repeated names keep every value and headers
   * are sent in the order they were added.
   */
  private final List<String[]> headers = new ArrayList<>();
  private HttpRequest.BodyPublisher body;
  private Duration timeout;    // timeout (null = client default)

  private boolean formUrlEncoded;     // if true then params are sent as form-urlencoded body (instead of query string)

  // HTTP headers constants
  private static final String AUTHORIZATION = "Authorization";

  /**
   * Internal constructor (package-private). Prefer obtaining instances via {@link ManagedHttpClient#newRequest(String)}.
   *
   * @param managedHttpClient backing http-client wrapper
   * @param baseUrl base URL (path + optional query string)
   */
  HttpRequestSpec(ManagedHttpClient managedHttpClient,
                  String baseUrl) {
    this.managedHttpClient = managedHttpClient;
    this.baseUrl = baseUrl;
  }

  /**
   * Set the HTTP method. Values are stored uppercase.
   *
   * @param method HTTP method name (e.g. "GET", "POST")
   * @return this instance for chaining
   */
  public HttpRequestSpec method(String method) {
    // A null argument is ignored and any earlier method is kept. Upper-casing makes "get" and
    // "GET" equivalent.
    if (method != null)
      this.method = method.toUpperCase();
    return this;
  }

  /**
   * Add a generic header (multi-value allowed).
   *
   * @param name header name
   * @param value header value
   * @return this instance for chaining
   */
  public HttpRequestSpec header(String name, String value) {
    // A null name or value is dropped silently, with no exception.
    if (name != null && value != null)
      headers.add(new String[]{ name, value });
    return this;
  }

  /**
   * Add a query/form parameter. Value will be stringified using {@code String.valueOf}.
   *
   * <p>Note: avoid mixing complex types (arrays/collections) — convert them to strings first.
   *
   * @param key parameter name
   * @param value parameter value
   * @return this instance for chaining
   */
  public HttpRequestSpec param(String key, Object value) {
    // params values are normalized to String when key/value put
    if (key != null && value != null)
      params.put(key, String.valueOf(value));
    return this;
  }

  /**
   * Set the User-Agent header.
   *
   * @param agent user agent string
   * @return this instance for chaining
   */
  public HttpRequestSpec agent(String agent) {
    if (agent != null)
      headers.add(new String[]{ "User-Agent", agent });
    return this;
  }

  /**
   * When set to {@code true}, {@link #param(String, Object)} values are used to build a
   * {@code application/x-www-form-urlencoded} body. When {@code false} (default) params are appended as query string.
   *
   * @param formUrlEncoded true for form-encoded body, false for query params
   * @return this instance for chaining
   */
  public HttpRequestSpec formUrlEncoded(boolean formUrlEncoded) {
    // Read again at build time by buildUrl() and resolveBody(). It also affects body(...), which
    // resolves its Content-Type when called, so set this first if the form type should apply
    // there.
    this.formUrlEncoded = formUrlEncoded;
    return this;
  }

  /**
   * Set the Content-Type header.
   *
   * @param contentType content type (e.g. "application/json")
   * @return this instance for chaining
   */
  public HttpRequestSpec contentType(String contentType) {
    if (contentType != null)
      headers.add(new String[]{ "Content-Type", contentType });
    return this;
  }

  /**
   * Set the Accept header.
   *
   * @param accept accept header value
   * @return this instance for chaining
   */
  public HttpRequestSpec accept(String accept) {
    if (accept != null)
      headers.add(new String[] { "Accept", accept });
    return this;
  }

  /**
   * Request timeout. Use {@code null} to fall back to the client default.
   *
   * @param timeout timeout duration
   * @return this instance for chaining
   */
  public HttpRequestSpec timeout(Duration timeout) {
    this.timeout = timeout;
    return this;
  }

  /**
   * Request timeout in milliseconds; only positive values are applied.
   *
   * @param timeoutMillis timeout in milliseconds
   */
  public HttpRequestSpec timeoutMillis(long timeoutMillis) {
    // Zero or negative values leave the current timeout unchanged rather than clearing it.
    if (timeoutMillis > 0)
      return timeout(Duration.ofMillis(timeoutMillis));
    return this;
  }

  /**
   * Provide a body as a {@link HttpRequest.BodyPublisher}.
   *
   * <p>This is the preferred way to set a body for HttpClient.</p>
   *
   * @param publisher non-null BodyPublisher
   * @return this instance for chaining
   * @throws IllegalArgumentException when publisher is null
   */
  public HttpRequestSpec body(@NotNull HttpRequest.BodyPublisher publisher) {
    return body(publisher, null);
  }

  /**
   * Provide a body (raw BodyPublisher) and an optional explicit Content-Type.
   *
   * <p>If body is a {@link MultiPartContent} its Content-Type will be used automatically.</p>
   *
   * @param publisher non-null BodyPublisher
   * @param contentType optional Content-Type header (may be null)
   * @return this instance for chaining
   * @throws IllegalArgumentException when publisher is null
   */
  public HttpRequestSpec body(@NotNull HttpRequest.BodyPublisher publisher, @Nullable String contentType) {
    if (publisher == null)
      throw new IllegalArgumentException("Body cannot be null");

    body = publisher;
    // contentType(null) adds nothing, so no header is added when there is no multipart body, no
    // form flag and no explicit type.
    return contentType(resolveContentType(publisher, contentType));
  }

  private String resolveContentType(HttpRequest.BodyPublisher publisher, String contentType) {
    // The multipart type carries the boundary used inside the body bytes, so it overrides any type
    // the caller gave. It is checked before the form flag for the same reason.
    if (publisher instanceof MultiPartContent mp) {
      return mp.getContentType();
    }

    // If caller asked for formUrlEncoded the form content type takes precedence over the given one
    if (this.formUrlEncoded) {
      return "application/x-www-form-urlencoded;charset=UTF-8";
    }
    return contentType;
  }

  /**
   * Return the request URI after appending query parameters (if any).
   *
   * <p>Note: if params are present and {@code formUrlEncoded} is false, they are appended to the URI as a query string.
   *
   * @return resolved {@link URI}
   */
  public URI getURI() {
    return URI.create(buildUrl());
  }

  /**
   * Return the HTTP method previously set via {@link #method(String)}.
   *
   * @return method name or null
   */
  public String getMethod() {
    return method;
  }

  /**
   * Return the path portion of the base URL.
   *
   * @return path string
   */
  public String getPath() {
    return URI.create(baseUrl).getPath();
  }

  /**
   * Return an immutable view of stored parameters.
   *
   * @return map of parameters
   */
  public Map<String, String> getParams() {
    return Collections.unmodifiableMap(params); // unmodifiable view
  }

  /**
   * Return the configured body publisher (may be null).
   *
   * @return BodyPublisher or null
   */
  public HttpRequest.BodyPublisher getBody() {
    return body;
  }

  /**
   * Timeout in milliseconds or 0 if not set.
   *
   * @return timeout in ms
   */
  public long getTimeout() {
    // Returns 0 when no timeout is set. A Duration shorter than 1 ms also truncates to 0 here.
    return timeout != null ? timeout.toMillis() : 0;
  }

  /**
   * Build the {@link HttpRequest} based on the current state of this specification.
   *
   * @return built {@link HttpRequest}
   */
  private HttpRequest build() {
    // Checked before the URL or body is built, so a missing method fails without side effects.
    if (method == null)
      throw new IllegalStateException("HTTP method is not specified");

    // resolveBody() can append a form Content-Type header, so it has to run here, before the
    // headers are copied below.
    HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
        .uri(URI.create(buildUrl()))
        .method(method, resolveBody());

    // When timeout is specified
    if (this.getTimeout() > 0) {
      // HttpRequest.Builder.timeout rejects zero or negative durations. The getTimeout() > 0 guard
      // also skips sub-millisecond values.
      reqBuilder.timeout(timeout);
    }

    // Builder.header appends, so every repeated name/value pair is sent.
    headers.forEach(h->reqBuilder.header(h[0], h[1])); // add all headers

    return reqBuilder.build();
  }

  /**
   * Execute the request via the provided {@link ManagedHttpClient} and return the raw {@link HttpResponse}.
   * Caller is responsible for closing the response body if it is a stream.
   *
   * @return {@link HttpResponse} with InputStream body
   * @throws Exception on IO/transport errors
   */
  public HttpResponse<InputStream> sendStream() throws Exception {
    // Each call builds a new HttpRequest from the current state, so changes made to the spec after
    // one send affect the next.
    return managedHttpClient.sendStream(build());
  }

  /**
   * Decide what body to send: explicit {@link #body} has precedence, otherwise build form body if requested.
   *
   * <p>When params present and formUrlEncoded==true, body is built as application/x-www-form-urlencoded
   * and a form-urlencoded Content-Type header is added.
   *
   * @return a {@link HttpRequest.BodyPublisher} (or noBody if none)
   */
  private HttpRequest.BodyPublisher resolveBody() {
    // preferred: user-provided body
    if (body != null)
      return body;

    // If form-encoded params requested, build form body
    if (!params.isEmpty() && formUrlEncoded) {
      // Added at build time, and only when the form body is generated here, not when an explicit
      // body was given.
      if (headers.stream().noneMatch(h -> "Content-Type".equals(h[0])
          && "application/x-www-form-urlencoded;charset=UTF-8".equals(h[1])))
        contentType("application/x-www-form-urlencoded;charset=UTF-8");
      return HttpRequest.BodyPublishers.ofString(buildFormBody());
    }

    // nothing
    return HttpRequest.BodyPublishers.noBody();
  }

  /**
   * Build application/x-www-form-urlencoded body from params (keys and values URL-encoded).
   *
   * @return encoded form body
   */
  private String buildFormBody() {
    StringBuilder sb = new StringBuilder();
    params.forEach((k, v) -> {
      // Puts a separator before every pair except the first, e.g. {a=1, b="x y"} gives
      // "a=1&b=x+y".
      if (!sb.isEmpty())
        sb.append('&');
      sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8))
          .append('=')
          .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
    });
    return sb.toString();
  }

  /**
   * Build final URL: if params present and we are not sending form-body, append them as query string.
   *
   * @return final URL string
   */
  private String buildUrl() {
    // In form mode the params travel in the body, so the URL is left as given. With no params the
    // URL is also unchanged.
    if (params.isEmpty() || formUrlEncoded) {
      return baseUrl;
    }

    StringBuilder sb = new StringBuilder(baseUrl);
    sb.append(baseUrl.indexOf('?') >= 0 ? '&' : '?');
    params.forEach((k, v) -> sb
        .append(URLEncoder.encode(k, StandardCharsets.UTF_8))
        .append('=')
        .append(URLEncoder.encode(v, StandardCharsets.UTF_8))
        .append('&'));
    // Drops the trailing '&'. This is valid because params is non-empty here, e.g. "u?a=1&b=2&"
    // becomes "u?a=1&b=2".
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Send the prepared request and return an {@link HttpContentResponse} with the body fully materialized.
   *
   * <p>The returned wrapper includes:
   * <ul>
   *   <li>status code,</li>
   *   <li>response headers,</li>
   *   <li>{@link ByteArray} with raw bytes and compression flag.</li>
   * </ul>
   * </p>
   *
   * <p>This is a convenience for small/medium responses. Use {@link #sendStream()} for large payload streaming.</p>
   *
   * @return HttpContentResponse with full body bytes
   * @throws Exception on IO/transport errors
   */
  public HttpContentResponse send() throws Exception {
    // The whole body is loaded into memory. The try-with-resources closes the stream even if
    // reading fails.
    HttpResponse<InputStream> response = sendStream();
    try (InputStream inputStream = response.body()) {
      HttpHeaders responseHeaders = response.headers();
      // read all bytes from stream and wrap with ByteArray and isCompressed flag
      return new HttpContentResponse(response.statusCode(), responseHeaders,
          new ByteArray(inputStream.readAllBytes(), isCompressed(responseHeaders)));
    }
  }

  /**
   * Determine whether the response content is gzipped based on Content-Encoding header.
   *
   * @param headers response headers
   * @return true when Content-Encoding contains "gzip"
   */
  private static boolean isCompressed(HttpHeaders headers) {
    // A missing header counts as empty and so as not compressed. Only the first Content-Encoding
    // value is examined.
    String encoding = headers.firstValue("Content-Encoding").orElse("");
    // may contain values as: "gzip", "gzip, deflate", so check just for "gzip"
    return encoding.toLowerCase().contains("gzip");
  }

  /**
   * Convenience: add Authorization header.
   *
   * @param accessToken value for Authorization header
   * @return this instance for chaining
   */
  public HttpRequestSpec auth(String accessToken) {
    // A null token adds no header, since header(...) ignores null values.
    return header(AUTHORIZATION, accessToken);
  }
}
