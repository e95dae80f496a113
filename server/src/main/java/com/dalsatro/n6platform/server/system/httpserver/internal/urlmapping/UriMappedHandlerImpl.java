package com.dalsatro.n6platform.server.system.httpserver.internal.urlmapping;

import com.dalsatro.n6platform.server.system.httpserver.UriMappedHandler;
import com.dalsatro.n6platform.server.system.httpserver.UriRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a URI template into a regex with one named group per placeholder. The whole URI must
 * match.
 */
class UriMappedHandlerImpl implements UriMappedHandler {

  /** With the regex '^[{][^}.]+[}]$' we find all url mapping parts with the structure '{*}' which are a
   * placeholder only not mixed with other path parts. */
  private static final String REGEX = "^[{][^}.]+[}]$";

  private final UriRequestHandler serviceHandler;

  private final String uriTemplate;

  private final Pattern urlPattern;

  /**
   * Filled while the pattern is built, in the order the placeholders appear in the template.
   */
  private final List<String> placeholderNames = new ArrayList<>();

  /**
   * Creates an instance of this class
   * 
   * @param uriTemplate A template to handle an uri
   * @param serviceHandler A service handler registered to handle the uri
   */
  public UriMappedHandlerImpl(String uriTemplate, UriRequestHandler serviceHandler) {
    super();
    this.uriTemplate = uriTemplate;
    this.serviceHandler = serviceHandler;
    urlPattern = createRegexPatternFromTemplate(uriTemplate);
  }

  /**
   * @see #matches(String, Map)
   */
  private Pattern createRegexPatternFromTemplate(String template) {
    String str;
    // For example, "/users/{id}" becomes "/users/(?<id>[^/]+)". Placeholder names must be valid
    // regex group names, or compilation throws.
    Pattern templatePattern = Pattern.compile("\\{([^{}]+)\\}"); // find "{foo}"
    Matcher templateMatcher = templatePattern.matcher(template);
    boolean result = templateMatcher.find();
    if (result) {
      StringBuffer sb = new StringBuffer();
      do {
        String group = templateMatcher.group(1);
        // $ sign defines the only placeholder which is allowed to contain slashes , make pattern group so can use when required
        if (group.startsWith("$")) {
          String value = group.substring(1);
          placeholderNames.add(value);
          templateMatcher
              .appendReplacement(sb, "(?<$1>([0-9a-zA-Z./-]+)[^/]+)");
        } else {
          placeholderNames.add(group);
          templateMatcher.appendReplacement(sb, "(?<$1>[^/]+)"); // TODO: look for other $1 etc. in the template
        }
        result = templateMatcher.find();
      } while (result);
      templateMatcher.appendTail(sb);
      // Removes every "$" in the built regex, turning the group name "$path" into "path". Literal
      // "$" in static parts is removed as well.
      str = sb.toString().replaceAll("\\$", ""); // replacing $ sign with empty string in regular expression
    } else {
      // With no placeholder present this leaves the template unchanged.
      str = templateMatcher.replaceAll("(?<$1>[^/]+)"); // TODO: look for other $1 etc. in the template
    }
    // Only dots are escaped, for example "/f.json" becomes "/f[.]json". Any other regex characters
    // in a template keep their regex meaning.
    String regex = str // replacing url dot to convert into regular expression
        .replaceAll("[.]", "[.]");
    return Pattern.compile(regex);
  }

  /**
   * Checks if the uri matches {@link #urlPattern}
   * 
   * @param uri The uri to check
   * @param uriPlaceholders The name of the path element is the key and the value is the path-element value
   * @return true if the pattern matched; otherwise false
   */
  @Override
  public boolean matches(String uri, Map<String, String> uriPlaceholders) {
    Matcher matcher = this.urlPattern.matcher(uri);
    // The match must cover the whole URI. Values are stored raw under their placeholder names,
    // overwriting earlier entries.
    if (matcher.matches()) {
      for (String placeHolder : placeholderNames) {
        uriPlaceholders.put(placeHolder, matcher.group(placeHolder));
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the service handler
   * 
   * @return returns the service handler
   */
  @Override
  public UriRequestHandler getRequestHandler() {
    return serviceHandler;
  }

  @Override
  public String getUriTemplate() {
    return uriTemplate;
  }

  /**
   * Compares the uri templates path part by path part. Static parts are ordered before parts containing
   * placeholders, and placeholder-only parts come last. If no part decides, the template with fewer path parts
   * is ordered first.
   */
  // TODO: Put try catch if the splitter fails for example when invalid string like
  // rest/{id} should not be allowed used {id}
  // TODO: Check for {id}sometext
  @Override
  public int compareTo(UriMappedHandler o) {
    // A leading "/" yields an empty first part on both sides. Parts are compared position by
    // position, and equal parts are skipped.
    String[] pathParts = this.uriTemplate.split("/");
    String[] otherPathParts = o.getUriTemplate().split("/");
    for (int i = 0; i < Math.min(pathParts.length, otherPathParts.length); i++) {
      String part = pathParts[i];
      String otherPart = otherPathParts[i];
      if (!part.equals(otherPart)) {
        int result = compareParts(part, otherPart);
        if (result != 0) {
          return result;
        }
        // When the parts tie and either contains a dot, the dot-separated pieces are compared in
        // the same way. The side with more pieces is ordered first.
        if (part.contains(".") || otherPart.contains(".")) {
          String[] dotParts = part.split("[.]");
          String[] otherDotParts = otherPart.split("[.]");
          for (int j = 0; j < Math.min(dotParts.length, otherDotParts.length); j++) {
            String dotPart = dotParts[j];
            String otherDotPart = otherDotParts[j];
            int dotResult = compareParts(dotPart, otherDotPart);
            if (dotResult != 0) {
              return dotResult;
            }
          }
          if (dotParts.length > otherDotParts.length) {
            return -1;
          }
          if (dotParts.length < otherDotParts.length) {
            return 1;
          }
        }
      }
    }
    // When every shared part ties, the shorter template comes first, so "/a" sorts before "/a/b".
    return pathParts.length - otherPathParts.length;
  }

  /**
   * A negative result means this part is the more specific one. For example, "users" against
   * "{id}" or "u{id}" gives -1, and "{id}" against "v{id}" gives 1.
   */
  private int compareParts(String part, String otherPart) {
    // check if the current part contains a static pattern and the other part a placeholder pattern
    if (part.matches("^[^{}.]+$") && otherPart.matches("[^{]*[{][^}]+[}][^}]*")) {
      return -1;
    }
    // check if the other part contains a static pattern and the current part a placeholder pattern -> swap the check to use from above
    if (otherPart.matches("^[^{}.]+$") && part.matches("[^{]*[{][^}]+[}][^}]*")) {
      return 1;
    }
    // check if the current part is a place holder - prefer the other pattern if not
    if (part.matches(REGEX) && !otherPart.matches(REGEX)) {
      return 1;
    }
    // check if the other part is a place holder - prefer the current pattern if not
    if (otherPart.matches(REGEX) && !part.matches(REGEX)) {
      return -1;
    }
    // check if there is a regex in the current pattern i.e. {$...}
    if (part.contains("$") != otherPart.contains("$")) {
      return part.contains("$") ? 1 : -1;
    }
    return 0;
  }

}
