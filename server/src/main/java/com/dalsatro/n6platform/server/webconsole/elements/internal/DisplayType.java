/*
 * Names the kinds of element a console page can display.
 */
package com.dalsatro.n6platform.server.webconsole.elements.internal;

public enum DisplayType {
  Grid,
  Chart,
  Log,
  IFrame
}
