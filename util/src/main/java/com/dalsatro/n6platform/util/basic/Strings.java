/*
 * Null-tolerant string helpers: the blank checks delegate to StringUtils, emptyToNull and
 * containsIgnoreCase treat null as absent, and the read methods drain a whole stream into one
 * string.
 */
package com.dalsatro.n6platform.util.basic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Strings {

  private Strings() {
  }

  public static boolean isBlank(String value) {
    return StringUtils.isBlank(value);
  }

  public static boolean isNotBlank(String value) {
    return StringUtils.isNotBlank(value);
  }

  public static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  public static boolean containsIgnoreCase(String value, String part) {
    if (value == null || part == null) {
      return false;
    }
    // Both sides are lower-cased with the default locale, so an empty part matches any non-null
    // value.
    return value.toLowerCase().contains(part.toLowerCase());
  }

  public static String readString(InputStream in, Charset charset) throws IOException {
    return new String(in.readAllBytes(), charset);
  }

  public static String readStringUTF8(InputStream in) throws IOException {
    return readString(in, StandardCharsets.UTF_8);
  }
}
