/*
 * Checks text for blankness, joins and splits on one separator character, fills ${NAME}
 * placeholders from a map, and upper-cases a first character. splitOmitEmpty reuses split's list
 * and removes its empty items. For null input, join and toUpperCaseFirst return null, split
 * returns an empty list, and substituteVariables returns its input unchanged.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers. Guards calls this class, so nothing here calls Guards back.
 */
public class StringUtils {

  /**
   * Group 1 holds the name between ${ and the first closing brace; ${} has no name and does not
   * match.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

  private StringUtils() {
  }

  public static boolean isBlank(CharSequence value) {
    // trim removes only characters up to U+0020, so a string of non-breaking spaces is not blank.
    return value == null || value.toString().trim().isEmpty();
  }

  public static boolean isNotBlank(CharSequence value) {
    return !isBlank(value);
  }

  /**
   * Null in gives null out; null items are written as empty text.
   */
  public static String join(Iterable<?> items, char separator) {
    if (items == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    Iterator<?> iterator = items.iterator();
    while (iterator.hasNext()) {
      Object item = iterator.next();
      // Any non-null item is appended through its toString.
      builder.append(item == null ? "" : item);
      // The separator goes only between items, so one item gives no separator and an empty
      // iterable gives an empty string.
      if (iterator.hasNext()) {
        builder.append(separator);
      }
    }
    return builder.toString();
  }

  /**
   * Keeps empty items: "10  MB" split on ' ' gives three parts.
   */
  public static List<String> split(String value, char separator) {
    List<String> parts = new ArrayList<>();
    if (value == null) {
      return parts;
    }
    int start = 0;
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == separator) {
        parts.add(value.substring(start, i));
        start = i + 1;
      }
    }
    // The piece after the last separator is always added, so "" gives one empty part and "a,"
    // gives "a" and "".
    parts.add(value.substring(start));
    return parts;
  }

  public static List<String> splitOmitEmpty(String value, char separator) {
    List<String> parts = split(value, separator);
    parts.removeIf(String::isEmpty);
    return parts;
  }

  /**
   * Replaces each ${NAME} found in the map; unknown names stay as they are.
   */
  public static String substituteVariables(String value, Map<String, String> variables) {
    if (value == null || variables == null) {
      return value;
    }
    Matcher matcher = VARIABLE.matcher(value);
    StringBuilder builder = new StringBuilder();
    while (matcher.find()) {
      // Placeholders are looked up by name without the braces.
      String replacement = variables.get(matcher.group(1));
      // quoteReplacement keeps $ and backslashes in values literal. An unknown name writes back
      // the whole placeholder.
      matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
    }
    matcher.appendTail(builder);
    return builder.toString();
  }

  public static String toUpperCaseFirst(String value) {
    if (value == null || value.isEmpty()) {
      return value;
    }
    // Only the first char changes. A leading surrogate is returned unchanged by toUpperCase(char).
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }
}
