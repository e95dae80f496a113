package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * An element of a web page, registered under its id; the page lists elements by id.
 */
public class PageElement implements StructuredInfo {
  protected final String id;
  protected final DisplayType displayType;

  public PageElement(String id, DisplayType displayType) {
    this.id = id;
    this.displayType = displayType;
  }

  public String getId() {
    return id;
  }

  @Override
  public Map<String, Object> jsonObjectAsMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("elementType", displayType);
    map.put("id", id);
    return map;
  }
}
