package com.dalsatro.n6platform.util.basic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks cause chains, starting with the throwable itself.
 */
public class ExceptionUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ExceptionUtils.class);

  private ExceptionUtils() {
  }

  /**
   * No Throwable bound on T, so interfaces that exceptions implement can be looked up too.
   */
  public static <T> T getException(Throwable throwable, Class<T> type) {
    for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  public static boolean containsException(Throwable throwable, Class<? extends Throwable> type) {
    return getException(throwable, type) != null;
  }

  public static boolean containsMessage(Throwable throwable, String message) {
    for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (t.getMessage() != null && message != null && t.getMessage().contains(message)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The message of the deepest cause that has one, else the throwable's class name.
   */
  public static String getMessage(Throwable throwable) {
    if (throwable == null) {
      return null;
    }
    String message = null;
    for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (t.getMessage() != null) {
        message = t.getMessage();
      }
    }
    return message == null ? throwable.getClass().getName() : message;
  }

  public static boolean hasInterruptedException(Throwable throwable) {
    return containsException(throwable, InterruptedException.class);
  }

  /**
   * Installs a default handler that logs an uncaught exception and exits the JVM. The exit runs on
   * a daemon thread of its own, so an exception thrown in a shutdown hook cannot block the shutdown.
   */
  public static void exitOnUncaughtException() {
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      LOG.error("Uncaught exception in thread {}, exiting", thread.getName(), e);
      Thread exit = new Thread(() -> System.exit(1), "UncaughtExceptionExit");
      exit.setDaemon(true);
      exit.start();
    });
  }
}
