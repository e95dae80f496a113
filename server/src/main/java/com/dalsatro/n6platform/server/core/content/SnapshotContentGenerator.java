/*
 * Declares its content class and returns the next snapshot collection on each call.
 */
package com.dalsatro.n6platform.server.core.content;

import java.util.Collection;

public interface SnapshotContentGenerator<T, U> {

    Class<T> getContentClass();

    Collection<T> nextSnapshot();

}
