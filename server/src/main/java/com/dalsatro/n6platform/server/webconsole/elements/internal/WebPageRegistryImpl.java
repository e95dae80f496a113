/*
 * Keeps the console's state in three concurrent maps. Module menus are built once at construction
 * from the module list. Pages are keyed by their slash-separated path, and elements are keyed by
 * id. Registering a page adds a menu entry under its module unless the page has its own menu path,
 * stores the page's element ids, and may make it the default page. getWebPage resolves a request
 * path by falling back to ever shorter parent paths, then to the default page. It then builds a
 * WebPage from the stored element ids and the current server info.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@Singleton
public class WebPageRegistryImpl implements WebPageRegistry {
  private final ConcurrentMap<ModuleInfo, ModuleMenu> moduleMenuMap;
  private final ConcurrentMap<String, WebPageContents> pageMap;
  private final ConcurrentMap<String, PageElement> elementMap;
  private final ModuleInfoProvider moduleInfoProvider;
  private final ServerInfoProvider serverInfoProvider;
  private final WebConsoleMenu webConsoleMenu;
  /**
   * The first module in the provider's list; a primary page of this module always becomes the
   * default page.
   */
  private final ModuleInfo defaultModuleInfo;
  /**
   * Path served for an empty request path; null until a primary page is registered.
   */
  private final AtomicReference<String> defaultPath;

  @Inject
  public WebPageRegistryImpl(ModuleInfoProvider moduleInfoProvider, ServerInfoProvider serverInfoProvider) {
    this.moduleMenuMap = new ConcurrentHashMap<>();
    this.pageMap = new ConcurrentHashMap<>();
    this.elementMap = new ConcurrentHashMap<>();
    // Not sorted, so module menus stay in the provider's list order.
    this.webConsoleMenu = new WebConsoleMenu("N6", null, null, false, "N6");
    this.defaultPath = new AtomicReference<>();

    this.moduleInfoProvider = moduleInfoProvider;
    this.serverInfoProvider = serverInfoProvider;
    ModuleInfo tmpModuleInfo = null;
    for (ModuleInfo moduleInfo : moduleInfoProvider.getModuleInfoList()) {
      ModuleMenu moduleMenu = new ModuleMenu(moduleInfo);
      moduleMenuMap.putIfAbsent(moduleInfo, moduleMenu);
      webConsoleMenu.addItem(moduleMenu.getWebConsoleMenu());
      if (tmpModuleInfo == null) tmpModuleInfo = moduleInfo;
    }
    defaultModuleInfo = tmpModuleInfo;
  }

  @Override
  public void registerPage(Class<?> moduleClass, String path, String menuCategory, String menuTitle, List<String> elements, String menuPath, boolean modulePrimaryPage) {
    ModuleInfo moduleInfo = moduleInfoProvider.getModuleInfo(moduleClass);
    AssertionUtils.notNull(moduleInfo, "moduleInfo");
    // A page with its own menu path gets no menu entry.
    if (menuPath == null) {
      moduleMenuMap.get(moduleInfo).addItem(path, menuCategory, menuTitle, modulePrimaryPage);
    }
    String contextPath = "/" + path.toLowerCase().replace('.', '/');
    // A later registration under the same path replaces the earlier contents.
    pageMap.put(contextPath, new WebPageContents(elements, menuPath));
    // A primary page of the default module always takes the default, while other modules' primary
    // pages take it only while it is empty. Example: if module B registers a primary page first,
    // it becomes the default; a later primary page of the default module A replaces it, and
    // further B pages do not.
    if (modulePrimaryPage && (moduleInfo == defaultModuleInfo || defaultPath.get() == null)) {
      defaultPath.set(contextPath);
    }
  }

  @Override
  public boolean unregisterPage(Class<?> moduleClass, String path, String menuCategory, String menuTitle, String menuPath) {
    ModuleInfo moduleInfo = moduleInfoProvider.getModuleInfo(moduleClass);
    AssertionUtils.notNull(moduleInfo, "moduleInfo");
    boolean removedAll = true;
    if (menuPath == null) {
      // False when the category was never added or no entry had this title.
      removedAll = moduleMenuMap.get(moduleInfo).removeItem(menuCategory, menuTitle);
    }
    String contextPath = "/" + path.toLowerCase().replace('.', '/');
    boolean removedPage = pageMap.remove(contextPath) != null;
    // Clears the default only if it points at this page; no other page is promoted in its place.
    defaultPath.compareAndSet(contextPath, null);
    // Both removals above have already run; the result is true only if both succeeded.
    return removedAll && removedPage;
  }

  @Override
  public void registerElement(PageElement pageElement) {
    PageElement oldElement = elementMap.putIfAbsent(pageElement.getId(), pageElement);
    // putIfAbsent checks and inserts in one atomic step, so when two registrations of one id race,
    // exactly one of them throws.
    if (oldElement != null) throw new ServerApiException("Element already registered", "id", pageElement.getId());
  }

  @Override
  public boolean unregisterElement(PageElement pageElement) {
    return elementMap.remove(pageElement.getId()) != null;
  }

  /**
   * Example: "/admin/users/42/" loses its trailing slash; if "/admin/users/42" is not registered,
   * "/admin/users" is tried next, and so on down to "", which maps to the default path.
   */
  public WebPage getWebPage(String path) {
    // Only one trailing slash is removed.
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    if (path.isEmpty()) path = defaultPath.get();
    // Reached when no page matched and no primary page is registered as the default.
    if (path == null) throw new ServerApiException("Default page not registered", "path", "/");
    WebPageContents webPageContents = pageMap.get(path);
    if (webPageContents == null) {
      int lastSlash = path.lastIndexOf('/');
      path = lastSlash != -1 ? path.substring(0, lastSlash) : "";
      return getWebPage(path);
    }

    // Ids with no registered element become null entries in the list.
    List<PageElement> pageElements = webPageContents.getElements().stream()
        .map(elementMap::get)
        .collect(Collectors.toList());


    // The fallback is the resolved path, which may be a parent of the requested path.
    String menuPath = webPageContents.getMenuPath() == null ? path : webPageContents.getMenuPath();
    return new WebPage(path,
        webConsoleMenu,
        pageElements,
        serverInfoProvider.getEnvironment(),
        serverInfoProvider.getLogicalName(),
        serverInfoProvider.getClusterNodeName(),
        serverInfoProvider.getCluster(),
        serverInfoProvider.getNodeIndex(),
        serverInfoProvider.getNodeCount(),
        serverInfoProvider.getDeployments(),
        serverInfoProvider.getBuildNumber(),
        ManagementFactory.getRuntimeMXBean().getStartTime(),
        menuPath);
  }

  /**
   * Null when no element has this id.
   */
  public PageElement getPageElement(String id) {
    return elementMap.get(id);
  }
}
