/*
 * A menu entry with a name and link that also holds child entries, which can be plain items or
 * further menus. When the sorted flag is set, children are kept in name order. Adding, removing
 * and serialising children all lock the items list. Serialising extends the parent item's map with
 * the short name, a copy of the children and, when present, the image.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class WebConsoleMenu extends WebConsoleMenuItem implements StructuredInfo {
  private final List<WebConsoleMenuItem> items;
  private final boolean sorted;
  private final String shortName;
  private final String image;

  public WebConsoleMenu(String name, String link, String image, boolean sorted, String shortName) {
    super(name, link);
    this.image = image;
    this.sorted = sorted;
    this.shortName = shortName;
    this.items = new ArrayList<>();
  }
  
  public void addItem(WebConsoleMenuItem webConsoleMenuItem) {
    synchronized (items) {
      items.add(webConsoleMenuItem);
      // The whole list is re-sorted after each add. List.sort is stable, so entries with equal
      // names keep the order they were added in.
      if (sorted) items.sort(Comparator.comparing(WebConsoleMenuItem::getName));
    }
  }

  public boolean removeItem(String menuItemName) {
    synchronized (items) {
      // Removes every child with this name, not only the first; returns false when none matched.
      return items.removeIf(it -> it.getName().equals(menuItemName));
    }
  }

  @Override
  public Map<String, Object> jsonObjectAsMap() {
    Map<String, Object> map = super.jsonObjectAsMap();
    synchronized (items) {
      map.put("shortName", shortName);
      // A copy taken under the lock, so later adds or removes do not change the returned map.
      map.put("items", new ArrayList<>(items));
      if (image != null) {
        //If an image is present, add it to the JSON. Otherwise don't add the json key.
        map.put("image", image);
      }
    }
    return map;
  }
}
