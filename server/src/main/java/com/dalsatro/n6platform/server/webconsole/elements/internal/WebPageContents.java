/*
 * Holds what a registered page contains: the ids of its elements, which are looked up only when
 * the page is requested, and an optional menu path.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import java.util.List;

public class WebPageContents {

  private final List<String> elements;
  private final String menuPath;

  public WebPageContents(List<String> elements, String menuPath) {
    this.elements = elements;
    this.menuPath = menuPath;
  }

  public List<String> getElements() {
    return elements;
  }

  public String getMenuPath() {
    return menuPath;
  }
}
