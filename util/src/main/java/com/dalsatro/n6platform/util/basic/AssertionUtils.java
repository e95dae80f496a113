package com.dalsatro.n6platform.util.basic;

/**
 * Argument checks that return what they check; the message names the argument.
 */
public class AssertionUtils {

  private AssertionUtils() {
  }

  public static <T> T notNull(T value, String name) {
    return Guards.notNull(value, name);
  }

  public static String notBlank(String value, String name) {
    return Guards.notBlank(value, name);
  }

  public static void assertTrue(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
