package com.dalsatro.n6platform.restclient;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

/**
 * Managed wrapper around the Java {@link HttpClient} to provide lifecycle control (start/stop)
 * and convenience factory methods for creating {@link HttpRequestSpec} instances.
 *
 * <p>Key features:
 * <ul>
 *   <li>Start/stop lifecycle: holds an internal {@link HttpClient} instance which is created
 *       when {@link #start()} is invoked and released when {@link #stop()} is called.</li>
 *   <li>Executor support: optionally accept an {@link Executor} to be used for async tasks.</li>
 *   <li>SSL context support: optional {@link SSLContext} for custom TLS configurations.</li>
 *   <li>Convenience factory: {@link #newRequest(String)} builds a fluent {@link HttpRequestSpec}
 *       tied to this client.</li>
 * </ul>
 *
 * <p>Thread-safety: the class uses {@code volatile} for internal lifecycle fields so multiple
 * threads can call {@link #sendStream(HttpRequest)} safely while lifecycle methods are invoked
 * from controlled code paths.</p>
 *
 * <p>Typical usage:
 * <pre>
 *   ManagedHttpClient client = new ManagedHttpClient();
 *   client.start();
 *   client.newRequest("https://api.example.com/data")
 *       .method("GET")
 *       .timeout(Duration.ofSeconds(5))
 *       .send();
 *   client.stop();
 * </pre>
 * </p>
 *
 * <p>Notes and caveats:
 * <ul>
 *   <li>If {@link #start()} is not invoked, any call to {@link #sendStream(HttpRequest)} will throw
 *       a {@link NullPointerException} because {@code httpClient} will be {@code null}.</li>
 *   <li>For TLS-heavy scenarios it's often better to configure a single {@code HttpClient} with
 *       an {@code SSLContext} and reuse it to avoid per-request SSL overhead. {@link HttpClient.Builder#sslContext(SSLContext)}
 *       can accept an SSLContext built for your client certificates and trust chain.</li>
 *   <li>Executor sizing is important: if you provide a bounded {@code ThreadPoolExecutor} set appropriate
 *       core/max sizes and keep-alive. For unbounded scenarios consider {@code Executors.newCachedThreadPool()}
 *       but prefer bounded executors in production to avoid resource exhaustion.</li>
 * </ul>
 * </p>
 */
public class ManagedHttpClient {

  /** underlying HttpClient instance; created on start and used for requests; use only between start/stop */
  private volatile HttpClient httpClient;

  /** true between start() and stop() */
  private volatile boolean started;

  // --- configuration fields set by user before start ---
  private SSLContext sslContext;
  /**
   * Zero or negative means no connect timeout is set on the builder.
   */
  private long connectTimeoutMillis;
  /** optional: executor to be used by HttpClient (may be null) */
  private Executor executor;
  /** optional: name for logging/monitoring */
  private String name;


  /** Default constructor (no SSL). */
  public ManagedHttpClient() {}

  /** Create with a custom SSL context.
   *
   * @param sslContext SSL context to use for HTTPS connections
   * */
  public ManagedHttpClient(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  /**
   * Start the ManagedHttpClient.
   *
   * Builds the underlying HttpClient using the configured options (SSLContext, Executor, connect timeout).
   * Subsequent calls to {@link #sendStream(HttpRequest)} are allowed between start() and stop().
   *
   * @throws Exception if building the HttpClient fails
   */
  public void start() throws Exception {
    // The protocol is pinned to HTTP/1.1, so the client does not attempt HTTP/2.
    HttpClient.Builder builder = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1);

    // Configuration fields are read only here, so setters called after start() take effect only on
    // the next start().
    if (executor != null)
      builder.executor(executor);

    // optional SSL configuration
    if (sslContext != null)
      builder.sslContext(sslContext);

    if (connectTimeoutMillis > 0)
      builder.connectTimeout(Duration.ofMillis(connectTimeoutMillis));

    // The client is assigned before the volatile started flag. A thread that sees started == true
    // therefore also sees this client.
    httpClient = builder.build();

    started = true;
  }

  /**
   * Stop the manager and release resources if the HttpClient is AutoCloseable.
   *
   * <p>Current implementation only sets httpClient to null and attempts to close the client if it implements
   * {@link AutoCloseable}. Note: closing a client while requests are in-flight may cause exceptions in those
   * threads; callers should coordinate shutdown or implement a drain/backoff policy.</p>
   */
  public void stop() {
    // Cleared first so that started is already false while the client is being closed.
    started = false;
    // If the HttpClient is closable, attempt to close it; failures are ignored.
    HttpClient client = httpClient;
    // Whether HttpClient is AutoCloseable depends on the Java runtime. When it is not, the client
    // is only dropped.
    if (client instanceof AutoCloseable ac) {
      // Close failures are swallowed so that stop() always reaches the reset below.
      try { ac.close(); } catch (Exception ignored) {}
    }
    // From here until the next start(), sendStream(...) throws NullPointerException.
    httpClient = null;
  }

  // ----- configuration setters -----

  /**
   * Set a logical name for this client (useful for logging/metrics).
   *
   * @param name text name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Provide an Executor to the HttpClient builder if desired.
   *
   * <p>Recommended: provide a bounded executor (tuned thread pool) for predictable resource usage.</p>
   *
   * @param executor an {@link java.util.concurrent.Executor} to be used for HttpClient's internal tasks
   */
  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  /**
   * Set connect timeout (millis) used when building the HttpClient.
   *
   * @param millis connect timeout in milliseconds
   */
  public void setConnectTimeout(long millis) {
    this.connectTimeoutMillis = millis;
  }

  // ----- getters -----

  /**
   * Get the logical name of the client.
   *
   * @return the client name or null
   */
  public String getName() { return name; }

  /**
   * Convenience factory to create a request spec bound to this manager.
   *
   * @param url base url (may include path and existing query string)
   * @return HttpRequestSpec configured for this client
   */
  public HttpRequestSpec newRequest(String url) {
    // Does not check the lifecycle state. A stopped or unstarted client only fails when the
    // request is sent.
    return new HttpRequestSpec(this, url);
  }

  /**
   * Send the prepared HttpRequest using a streaming BodyHandler and get an HttpResponse whose body is an InputStream.
   *
   * <p>The caller is responsible for closing (reading) the InputStream returned in HttpResponse.body().</p>
   *
   * <p>If {@link #start()} wasn't called, {@code httpClient} will be null and this method would throw a {@link NullPointerException}.</p>
   *
   * @param request the fully built HttpRequest
   * @return HttpResponse<InputStream> where body() gives a stream
   * @throws Exception on I/O or transport errors
   */
  public HttpResponse<InputStream> sendStream(HttpRequest request) throws Exception {
    // Returns HttpResponse with body() as InputStream — caller must close/consume the InputStream
    return httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
  }

}
