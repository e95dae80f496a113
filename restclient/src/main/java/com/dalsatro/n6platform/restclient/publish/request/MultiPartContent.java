package com.dalsatro.n6platform.restclient.publish.request;

import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Flow;

/**
 * Represents a prepared multipart/form-data request body that is ready to be sent
 * via {@link java.net.http.HttpRequest}.
 *
 * <p>This class implements {@link HttpRequest.BodyPublisher} and delegates actual
 * body publishing to {@link HttpRequest.BodyPublishers#ofByteArray(byte[])}, while
 * also exposing access to the original raw form fields and files that were
 * included when the multipart body was built.</p>
 *
 * <p>Instances are created within this package and then attached to
 * an {@link java.net.http.HttpRequest.Builder} as the request body.</p>
 *
 * <p>Exposes :
 * <ul>
 *   <li>one single multipart body with headers (delegated to
 *       {@link HttpRequest.BodyPublishers#ofByteArray(byte[])}),</li>
 *   <li>the "raw" form fields and uploaded files, accessible via
 *       {@link #getRawParts()}.</li>
 * </ul>
 * </p>
 */
public class MultiPartContent implements HttpRequest.BodyPublisher {

  /**
   * Kept as the given array reference without copying.
   */
  private final byte[] bodyBytes;           // actual multipart payload (headers + parts)
  private final String contentType;         // full Content-Type header with boundary
  private final Map<String, byte[]> rawParts;

  /**
   * Prepared multipart content (immutable).
   *
   * @param bodyBytes  serialized multipart data (complete request body)
   * @param contentType generated Content-Type header including boundary
   * @param rawParts   map of field name → raw byte content (form fields and file contents).
   *                   This map is defensively copied and exposed as unmodifiable.
   */
  MultiPartContent(byte[] bodyBytes, String contentType, Map<String, byte[]> rawParts) {
    this.bodyBytes = bodyBytes;
    this.contentType = contentType;
    // Copying the map keeps its order and detaches it from the caller's map. The byte arrays
    // inside are still shared.
    this.rawParts = Collections.unmodifiableMap(new LinkedHashMap<>(rawParts));
  }

  /** @return generated Content-Type header value with boundary */
  public String getContentType() {
    return contentType;
  }

  /** @return unmodifiable map of field name → raw byte content */
  public Map<String, byte[]> getRawParts() {
    return rawParts;
  }

  /**
   * @return total length of the multipart body in bytes.
   */
  @Override
  public long contentLength() {
    // A non-negative length lets HttpClient send a fixed Content-Length instead of chunked
    // encoding.
    return bodyBytes.length;
  }


  /**
   * Delegates to {@code BodyPublishers.ofByteArray(bodyBytes).subscribe(...)}
   *
   * <p>Ensures that the entire multipart body (all headers + parts) is published
   * as a single byte array, compatible with {@link java.net.http.HttpRequest}.</p>
   */
  @Override
  public void subscribe(Flow.Subscriber<? super ByteBuffer> subscriber) {
    // A new publisher is created for every subscribe, so each subscriber receives the full body
    // from the start.
    HttpRequest.BodyPublishers.ofByteArray(bodyBytes).subscribe(subscriber);
  }

}
