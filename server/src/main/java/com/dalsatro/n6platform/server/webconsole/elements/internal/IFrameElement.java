/*
 * A page element that embeds another page by its source address and serialises itself as a map of
 * its element type, id and source.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import java.util.HashMap;
import java.util.Map;

public class IFrameElement extends PageElement {
  private final String src;

  public IFrameElement(String id, String src) {
    super(id, DisplayType.IFrame);
    this.src = src;
  }

  @Override
  public Map<String, Object> jsonObjectAsMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("elementType", displayType);
    map.put("id", id);
    map.put("src", src);
    return map;
  }
}
