/*
 * Gives the server's logical name and its modules, plus override modules, which default to none.
 */
package com.dalsatro.n6platform.server.core.config;

import java.util.Collections;
import java.util.List;

public interface ServerConfiguration {

  N6Module[] getModules();

  String getLogicalName();
  
  default List<N6Module> getOverridesModules() {
    return Collections.emptyList();
  }
}
