/*
 * Builds one module's console menu: a top-level entry named after the module, holding one sorted
 * submenu per category, each holding page links. Category submenus come from a memoizer whose
 * function also attaches each new submenu to the top-level entry, so adding a page under a new
 * category makes that category appear. Page paths are turned into lowercase slash-separated links.
 * The addedCategories set records which categories were used. Removal consults it first, so
 * removing from an unknown category never runs the memoizer function.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.util.cache.Memoizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModuleMenu {
  private final WebConsoleMenu webConsoleMenu;
  private final Memoizer<String, WebConsoleMenu>  categoryMemoizer;
  /**
   * Synchronized because pages may be added and removed from several threads.
   */
  private final Set<String> addedCategories = Collections.synchronizedSet(new HashSet<>());

  public ModuleMenu(ModuleInfo moduleInfo) {
    this.webConsoleMenu = new WebConsoleMenu(moduleInfo.getName(), null, moduleInfo.getImage(), true, moduleInfo.getShortName());
    this.categoryMemoizer = new Memoizer<>((category) -> {
      WebConsoleMenu webConsoleMenuItem = new WebConsoleMenu(category, null, null, true, category);
      this.webConsoleMenu.addItem(webConsoleMenuItem);
      return webConsoleMenuItem;
    });
  }

  public void addItem(String path, String menuCategory, String menuTitle, boolean modulePrimaryPage) {
    // For example "Admin.Users" becomes "/admin/users". WebPageRegistryImpl builds its page keys
    // the same way, so the menu links match the stored pages.
    String link = "/" + path.toLowerCase().replace('.', '/');
    //Only the primary menu gets written to the top level link. If the module has submenus, the top level link goes
    //to the first added submenu.
    if (modulePrimaryPage || webConsoleMenu.getLink() == null) webConsoleMenu.setLink(link);
    WebConsoleMenu categoryMenu = categoryMemoizer.compute(menuCategory);
    addedCategories.add(menuCategory);
    categoryMenu.addItem(new WebConsoleMenuItem(menuTitle, link));
  }

  public boolean removeItem(String menuCategory, String menuTitle) {
    // Returning early here keeps compute from building and attaching an empty submenu for a
    // category that was never added.
    if (!addedCategories.contains(menuCategory)) return false;
    WebConsoleMenu categoryMenu = categoryMemoizer.compute(menuCategory);
    // True if at least one entry with this title was removed from the category.
    return categoryMenu.removeItem(menuTitle);
  }

  public WebConsoleMenu getWebConsoleMenu() {
    return webConsoleMenu;
  }
}
