package com.dalsatro.n6platform.util.basic;

import java.util.function.Function;

public final class Runnables {
  private Runnables() {

  }

  /**
   * Empty Runnable (no runnable)
   */
  private static final Runnable EMPTY_RUNNABLE = new Runnable() {
    public void run() {
      // Nothing
    }
  };

  /**
   * Returns empty Runnable
   *
   * @return empty Runnable
   */
  public static Runnable doNothing() {
    // Returns the same shared instance on every call.
    return EMPTY_RUNNABLE;
  }

  /**
   * Runs a runnable by renaming the thread. You can rename the thread by renaming it to a new
   * name where the renameFunction defines the new name. After the run, the Thread is renamed to
   * the old thread name.
   *
   * @param executable Runnable to be renamed and run
   * @param renameFunction Functions rename the thread name based on the current thread name.
   * @param finalizer Block to be executed as finalizer
   */
  public static Runnable renamableRunnable(Runnable executable, Function<String, String> renameFunction, Runnable finalizer) {
    return new RenamableRunnable(executable, renameFunction,finalizer);
  }

  /**
   * This wraps three Runnable units beforeExecute, executable, afterExecute to
   * for a Runnable with lifecycle.
   *
   * @param beforeExecute Runnable to be executed before executing the executable
   * @param executable Runnable with the actual business logic
   * @param afterExecute Runnable to be exected after executing the executable
   */
  public static Runnable lifecycleRunnable(Runnable beforeExecute, Runnable executable, Runnable afterExecute) {
    // beforeExecute and afterExecute may be null and are then skipped.
    return new LifecycleRunnable( beforeExecute, executable, afterExecute);
  }

  private static class LifecycleRunnable implements Runnable {

    private final Runnable beforeExecute;
    private final Runnable executable;
    private final Runnable afterExecute;

    private LifecycleRunnable(Runnable beforeExecute, Runnable executable, Runnable afterExecute) {
      this.beforeExecute = beforeExecute;
      this.executable = executable;
      this.afterExecute = afterExecute;
    }

    @Override
    public void run() {
      // afterExecute runs in finally, even when beforeExecute throws and executable is skipped; if
      // afterExecute also throws, its exception replaces the earlier one.
      try {
        if (beforeExecute != null) {
          beforeExecute.run();
        }
        // A null executable throws NullPointerException here, after beforeExecute has run.
        executable.run();
      } finally {
        if (afterExecute != null) {
          afterExecute.run();
        }
      }
    }

  }
}
