/*
 * Holds one named link of the web console menu and renders it as a two-key map for JSON; the name
 * stays fixed, while the link can be replaced after construction.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

public class WebConsoleMenuItem implements StructuredInfo {
  private final String name;
  /**
   * Volatile so that a link set by setLink is seen by threads that render the item later, without
   * locking.
   */
  private volatile String link;

  public WebConsoleMenuItem(String name, String link) {
    this.name = name;
    this.link = link;
  }

  public String getName() {
    return name;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  /**
   * A new mutable map on each call, so a subclass can add its own keys.
   */
  @Override
  public Map<String, Object> jsonObjectAsMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("name", name);
    map.put("link", link);
    return map;
  }
}
