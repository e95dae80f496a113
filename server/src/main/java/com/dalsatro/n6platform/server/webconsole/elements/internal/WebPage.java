/*
 * Gathers what the console needs to render one page. It holds the resolved path, the whole console
 * menu, the page's resolved elements, the environment and cluster details of this server node, the
 * build name, the start time and the menu path. WebPageRegistryImpl builds one per request.
 * jsonObjectAsMap exposes each value under a fixed key.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPage implements StructuredInfo {

  private final String path;
  private final WebConsoleMenu webConsoleMenu;
  private final List<PageElement> elements;
  private final StringConfig environment;
  private final String logicalName;
  private final StringConfig clusterNodeName;
  private final StringConfig cluster;
  /**
   * Boxed, so nodeIndex and nodeCount can be null; HashMap accepts null values, and null is then
   * stored under their keys.
   */
  private final Integer nodeIndex;
  private final Integer nodeCount;
  private final List<String> deployments;
  private final String buildName;
  /**
   * The registry fills this with the JVM start time in milliseconds since the epoch.
   */
  private final long startTime;
  /**
   * The registry sets this to the page's registered menu path, or to the resolved page path when
   * none was registered.
   */
  private final String menuPath;

  public WebPage(String path,
                 WebConsoleMenu webConsoleMenu,
                 List<PageElement> elements,
                 StringConfig environment,
                 String logicalName,
                 StringConfig clusterNodeName,
                 StringConfig cluster,
                 Integer nodeIndex,
                 Integer nodeCount,
                 List<String> deployments,
                 String buildName,
                 long startTime,
                 String menuPath) {
    this.path = path;
    this.webConsoleMenu = webConsoleMenu;
    this.elements = elements;
    this.environment = environment;
    this.logicalName = logicalName;
    this.clusterNodeName = clusterNodeName;
    this.cluster = cluster;
    this.nodeIndex = nodeIndex;
    this.nodeCount = nodeCount;
    this.deployments = deployments;
    this.buildName = buildName;
    this.startTime = startTime;
    this.menuPath = menuPath;
  }

  @Override
  public Map<String, Object> jsonObjectAsMap() {
    Map<String, Object> m = new HashMap<>();
    m.put("menu", webConsoleMenu);
    m.put("menuPath", menuPath);
    m.put("elements", elements);
    m.put("environment", environment);
    m.put("logicalName", logicalName);
    m.put("clusterNodeName", clusterNodeName);
    m.put("cluster", cluster);
    m.put("buildName", buildName);
    m.put("path",path);
    // Autoboxed to a Long in the map.
    m.put("startTime", startTime);
    m.put("nodeIndex", nodeIndex);
    m.put("nodeCount", nodeCount);
    m.put("deployments", deployments);
    return m;
  }

  public WebConsoleMenu getWebConsoleMenu() {
    return webConsoleMenu;
  }
}
