package com.dalsatro.n6platform.util.cache;

import java.util.concurrent.Callable;

/**
 * Computes its one item on the first get and keeps it until clear. A failure is not kept.
 */
public class SingleItemCache<T> {

  private final Callable<T> loader;
  private volatile T item;
  private volatile boolean loaded;

  public SingleItemCache(Callable<T> loader) {
    this.loader = loader;
  }

  public synchronized T get() {
    if (!loaded) {
      synchronized (this) {
        if (!loaded) {
          try {
            item = loader.call();
          } catch (RuntimeException e) {
            throw e;
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
          loaded = true;
        }
      }
    }
    return item;
  }

  public synchronized void clear() {
    loaded = false;
    item = null;
  }
}
