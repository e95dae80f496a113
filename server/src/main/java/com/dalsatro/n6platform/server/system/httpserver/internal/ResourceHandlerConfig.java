/*
 * Holds one classpath resource registration: its context path, resource base and an optional path
 * rewriter.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import java.util.function.UnaryOperator;

public record ResourceHandlerConfig(String contextPath, String resourceBase, UnaryOperator<String> pathManipulator) {
}
