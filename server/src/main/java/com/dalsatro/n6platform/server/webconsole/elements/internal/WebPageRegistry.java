/*
 * Defines how modules register console pages, with their menu entries and element ids, and
 * register the page elements themselves by id. Guice binds it to WebPageRegistryImpl unless
 * another binding is given.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

import com.google.inject.ImplementedBy;

import java.util.List;

@ImplementedBy(WebPageRegistryImpl.class)
public interface WebPageRegistry {
  void registerPage(Class<?> moduleClass, String path, String menuCategory, String menuTitle, List<String> elements, String menuPath, boolean modulePrimaryPage);

  boolean unregisterPage(Class<?> moduleClass, String path, String menuCategory, String menuTitle, String menuPath);

  void registerElement(PageElement pageElement);

  boolean unregisterElement(PageElement pageElement);
}
