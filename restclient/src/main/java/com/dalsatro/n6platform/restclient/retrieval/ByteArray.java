package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Strings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Immutable holder for raw bytes with an optional "compressed" marker (for example, gzip).
 *
 * <p>This class is useful for passing response bodies around: control over how the body is
 * delivered (binary vs text) and whether decompression is required by consumers.</p>
 *
 * <p>Key concepts:
 * <ul>
 *   <li><b>bytes</b>: raw payload (may be gzip-compressed if accompanied by a Content-Encoding header).</li>
 *   <li><b>isCompressed</b>: when true, consumers should decompress before parsing (e.g. gunzip for Content-Encoding: gzip).</li>
 *   <li>asInputstream() returns the payload, gunzipped when compressed; asString() reads it as UTF-8.</li>
 * </ul>
 * </p>
 *
 * @param bytes compressed or plain payload as byte array
 * @param isCompressed indicates whether the bytes are gzip-compressed (consumer must decompress)
 */
public record ByteArray(byte[] bytes, boolean isCompressed) {

  /**
   * Return an InputStream over the held bytes.
   *
   * <p>If the content is compressed the stream is decompressed (GZIP).
   * Use this when you want a streaming view of the payload without loading a String.</p>
   *
   * @return InputStream of uncompressed payload (or raw payload for binary)
   */
  public InputStream asInputstream() {
    // The GZIPInputStream constructor reads the gzip header immediately and declares IOException,
    // hence the wrapper. Bytes that are not gzip fail here rather than on the first read.
    return isCompressed ? Guards.uncheckedC(() -> new GZIPInputStream(new ByteArrayInputStream(bytes)))
        : new ByteArrayInputStream(bytes);
  }

  /**
   * Byte length of the underlying payload.
   *
   * @return number of bytes
   */
  public int size() { return bytes.length; }

  /**
   * Convert the payload to a UTF-8 string (decompressing if needed).
   *
   * <p>The stream is decompressed when {@code isCompressed} is true. The method then
   * reads the content and returns a human-readable String.
   *
   * @return content as string
   */
  public String asString() {
    // Always decoded as UTF-8, whatever charset the response declared. Each call decompresses
    // again from the stored bytes.
    return Guards.uncheckedC(() -> Strings.readStringUTF8(asInputstream()));
  }

}
