/*
 * Argument and state checks that throw IllegalArgumentException or IllegalStateException with the
 * caller's message; hasText also returns the value for inline use.
 */
package com.dalsatro.n6platform.util.basic;

public class Assert {

  private Assert() {
  }

  public static void notNull(Object value, String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  public static String hasText(String value, String message) {
    // Null, empty and whitespace-only strings all count as blank.
    if (StringUtils.isBlank(value)) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }

  public static void state(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
