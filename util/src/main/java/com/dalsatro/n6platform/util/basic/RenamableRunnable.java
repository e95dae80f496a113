package com.dalsatro.n6platform.util.basic;

import java.util.function.Function;

public class RenamableRunnable implements Runnable {
  private final Runnable runnable;
  private final Runnable finalizer;
  private final Function<String,String> renameFunction;

  /**
   * Runs a runnable by renaming the thread. You can rename the thread by renaming it to a new
   * name where the renameFunction defines the new name. After the run, the Thread is renamed to
   * the old thread name.
   *
   * @param runnable Runnable to be renamed and run
   * @param renameFunction Functions rename the thread name based on the current thread name.
   * @param finalizer Block to be executed as finalizer
   */
  public RenamableRunnable(Runnable runnable, Function<String, String> renameFunction, Runnable finalizer) {
    this.runnable = runnable;
    this.finalizer = finalizer;
    this.renameFunction = renameFunction;
  }

  @Override
  public void run() {
    ThreadRenamer threadRenamer = new ThreadRenamer(Thread.currentThread());
    // The original name is restored only if rename reports it changed the name.
    boolean renamed = threadRenamer.rename(renameFunction);
    try {
      runnable.run();
    } finally {
      // Nested finally blocks run the finalizer even when the runnable throws, and restore the
      // name even when the finalizer throws.
      try {
        finalizer.run();
      } finally {
        if (renamed) {
          threadRenamer.renameToOriginal();
        }
      }
    }
  }
}
