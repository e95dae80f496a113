package com.dalsatro.n6platform.util.basic;

import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;
import com.dalsatro.n6platform.util.function.ThrowableCheckedComputable;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods to process runnables and corresponding exceptions. <br> Naming : R suffix
 * refers to runnables, C suffix refers to computables.
 */
public class Guards {

  private static final Logger LOG = LoggerFactory.getLogger(Guards.class);

  /**
   * Returns its argument so the check can sit inline in an assignment.
   */
  public static <T> T notNull(T obj, String name) {
    if (obj == null) {
      throw new IllegalArgumentException(name +" can not be null");
    } else {
      return obj;
    }
  }

  /**
   * Null fails in notNull first, with that method's message, before the blank check.
   */
  public static String notBlank(String object, String name) {
    notNull(object,name);
    if (StringUtils.isBlank(object)) {
      throw new IllegalArgumentException("Field " + name + " cannot be blank.");
    } else {
      return object;
    }
  }

  /**
   * Counterpart of empty(String); both use the StringUtils blank checks.
   */
  public static boolean notEmpty(String str){
    return StringUtils.isNotBlank(str);
  }

  public static boolean empty(String str){
    return StringUtils.isBlank(str);
  }

  /**
   * Null and empty count the same, so callers need no separate null check; the array and map
   * overloads follow the same rule.
   */
  public static  boolean empty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static <T> boolean empty(T[] arrays){
    return arrays == null || arrays.length == 0;
  }

  public static  <T> boolean notEmpty(T[] arrays){
    return !empty(arrays);
  }

  public static  boolean notEmpty(Collection<?> collection) {
    return !empty(collection);
  }

  public static boolean notEmpty(Map<?,?> map){
    return !empty(map);
  }

  public static boolean empty(Map<?,?> map){
    return map == null || map.isEmpty();
  }

  /**
   * Passes when at least one argument is non-null, and throws when all are null or none are given.
   * A call with one String after the message binds to notNull(T, String) instead, since
   * non-varargs overloads are chosen first.
   */
  public static void notNull(String message, Object... objs){
    boolean anyNotNull = false;
    for(Object obj : objs){
      if(obj != null){
        anyNotNull = true;
        break;
      }
    }
    if(!anyNotNull){
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Runs a runnable. Exceptions are swallowed. Swallowed exception is logged at trace level.
   *
   * @param runnable Runnable to be run, throws Exception
   */
  public static void swallow(CheckedRunnable runnable) {
    // Only Exception is caught, so Errors still propagate; failures show only with trace logging
    // on.
    swallowR(runnable);
  }

  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at trace
   * level in swallow <br> Else the return value provided is returned
   *
   * @param computable Computable to be run.
   * @param returnOnException If computable throws an exception and returnOnException is provided
   * this value will be returned.
   *
   * @return returnOnException or computable result
   */
  public static <T> T swallow(CheckedComputable<T> computable, T returnOnException) {
    return swallowC(computable, returnOnException);
  }

  /**
   * Runs a runnable. Exceptions are swallowed. Swallowed exception is logged at trace level.
   *
   * @param runnable Runnable to be run, throws Exception
   */
  public static void swallowR(CheckedRunnable runnable) {
    try {
      runnable.run();
    } catch (Exception throwable) {
      // The check skips the logging call entirely when trace is off.
      if (LOG.isTraceEnabled()) {
        LOG.trace("Swallow : ", throwable);
      }
    }
  }
  /**
   * Runs a runnable. Exceptions are swallowed. Swallowed exception is logged at warn level
   * on the given logger.
   *
   * @param runnable Runnable to be run, throws Exception
   */
  public static void swallowR(CheckedRunnable runnable, Logger log) {
    try {
      runnable.run();
    } catch (Exception throwable) {
      // The message fills the {} placeholder, and the throwable, as the last argument, is logged
      // with its stack trace.
      log.warn("Exception Swallowed:{}", throwable.getMessage(), throwable);
    }
  }

  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at trace
   * level in swallow <br> Else the return value provided is returned
   *
   * @param computable Computable to be run.
   * @param returnOnException If computable throws an exception and returnOnException is provided
   * this value will be returned.
   *
   * @return returnOnException or computable result
   */
  public static <T> T swallowC(CheckedComputable<T> computable, T returnOnException) {
    try {
      // Errors are not caught here, so returnOnException is used only for an Exception.
      return computable.compute();
    } catch (Exception t) {

      if (LOG.isTraceEnabled()) {
        LOG.trace("Swallow : ", t);
      }
      return returnOnException;
    }
  }

  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at warn
   * level on the given logger <br> Else the return value provided is returned
   *
   * @param computable Computable to be run.
   * @param returnOnException If computable throws an exception and returnOnException is provided
   * this value will be returned.
   *
   * @return returnOnException or computable result
   */
  public static <T> T swallowC(CheckedComputable<T> computable, T returnOnException, Logger log) {
    try {
      return computable.compute();
    } catch (Exception e) {
      log.warn("Exception Swallowed:{}", e.getMessage(), e);
      return returnOnException;
    }
  }

  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at warn
   * level on the given logger <br> Else the fallback computable result is returned
   *
   * @param computable Computable to be run.
   * @param returnOnException Fallback computable to be run if computable throws an exception.
   *
   * @return fallback result or computable result
   */
  public static <T> T swallowC(CheckedComputable<T> computable, CheckedComputable<T> returnOnException, Logger log) {
    try {
      return computable.compute();
    } catch (Exception e) {
      log.warn("Exception Swallowed:{}", e.getMessage(), e);
      // The fallback runs with a null default, so if it also throws, that failure is logged too
      // and null is returned.
      return swallowC(returnOnException, (T) null, log);
    }
  }

  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at the warn
   * level in swallow <br> Else the fallback computable result is returned
   *
   * @param computable Computable to be run.
   * @param returnOnException Fallbackcomputable Computable to be run.
   *
   * @return fallback result or computable result
   */
  public static <T> T swallowCC(CheckedComputable<T> computable, CheckedComputable<T> returnOnException) {
    try {
      return computable.compute();
    } catch (Exception e) {
      LOG.warn("Exception Swallowed:{}", e.getMessage(), e);
      // Same as the fallback overload of swallowC but on this class's logger; a failing fallback
      // yields null.
      return swallowC(returnOnException, (T) null, LOG);
    }
  }

  /**
   * Runs a runnable. Exceptions are swallowed. <br> Swallowed exception is logged at trace
   * level. <br> Unlike swallow any Throwable is swallowed. <br> Finalize is run in the finalize
   *
   * @param runnable Runnable to be run, throws Exception
   * @param finalize A finalize to be run, doesnt throw Exception
   */
  public static void swallowFinalize(CheckedRunnable runnable,
          Runnable finalize) {
    try {
      runnable.run();
    } catch (Throwable throwable) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Swallow : ", throwable);
      }
    } finally {
      // Runs on every path; an exception from finalize is not caught and reaches the caller.
      finalize.run();
    }
  }
  /**
   * Runs a computable. Exceptions are swallowed. <br> Swallowed exception is logged at trace
   * level. <br> Unlike swallow any Throwable is swallowed. <br> Else the return value provided is
   * returned <br> Finalize is run in the finalize
   *
   * @param computable Computable to be run.
   * @param returnOnException If computable throws an exception and returnOnException is provided
   * this value will be returned.
   * @param finalize Runnable to be run in the finalize
   *
   * @return returnOnException or computable result
   */
  public static <T> T swallowFinalize(CheckedComputable<T> computable,
          T returnOnException, Runnable finalize) {
    try {
      return computable.compute();
    } catch (Throwable t) {

      if (LOG.isTraceEnabled()) {
        LOG.trace("Swallow : ", t);
      }
      return returnOnException;
    } finally {
      // If finalize throws, its exception replaces the computed or default result.
      finalize.run();
    }
  }

  /**
   * Runs a computable. Exceptions in exceptions are swallowed. Swallowed exception is logged at
   * trace logging level. Unchecked exceptions are thrown as is. Other exceptions are wrapped in
   * RuntimeException
   *
   * @param computable Computable to be run.
   * @param exceptions Exceptions to be swallowed.
   *
   * @return computable result or null if exception is swallowed
   */
  @SafeVarargs
  public static <T> T swallowOnC(CheckedComputable<T> computable, Class<? extends Throwable>... exceptions) {
    // A swallowed exception yields null here.
    return swallowOnC(computable, null, exceptions);
  }

  /**
   * Runs a computable. Exceptions in exceptions are swallowed. Swallowed exception is logged at
   * trace logging level. Unchecked exceptions are thrown as is. Other exceptions are wrapped in
   * RuntimeException. Returns returnOnException if an Exception that should be swallowed is
   * thrown.
   *
   * @param computable Computable to be run.
   * @param returnOnException Value to return if one of the exceptions is thrown
   * @param exceptions Exceptions to be swallowed.
   *
   * @return computable result or returnOnException if exception is swallowed
   */
  @SafeVarargs
  public static <T> T swallowOnC(CheckedComputable<T> computable,
          T returnOnException, Class<? extends Throwable>... exceptions) {
    try {
      return computable.compute();
    } catch (Throwable t) {
      for (Class<? extends Throwable> error : exceptions) {
        // isAssignableFrom also matches subclasses, so listing Exception.class swallows every
        // checked and unchecked exception; an empty list swallows nothing.
        if (error.isAssignableFrom(t.getClass())) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Swallow : ", t);
          }
          return returnOnException;
        }
      }
      // Unmatched unchecked exceptions are rethrown as is; checked exceptions and Errors are
      // wrapped in RuntimeException.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * Runs a runnable. Exceptions in exceptions are swallowed. Swallowed exception is logged at
   * trace logging level. Unchecked exceptions are thrown as is. Other exceptions are wrapped in
   * RuntimeException
   *
   * @param runnable Runnable to be run.
   * @param exceptions Exceptions to be swallowed.
   */
  @SafeVarargs
  public static void swallowOnR(CheckedRunnable runnable, Class<? extends Exception>... exceptions) {
    // Only Exception is caught, so Errors pass through unwrapped, unlike swallowOnC, which wraps
    // them.
    try {
      runnable.run();
    } catch (Exception t) {
      for (Class<? extends Exception> error : exceptions) {
        if (error.isAssignableFrom(t.getClass())) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Swallow : ", t);
          }
          return;
        }
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * Runs the runnable. Throws the exceptions without being checked.
   *
   * Throws exception that are thrown in the runnable.
   *
   * @param runnable Runnable to be run
   */
  public static void unchecked(CheckedRunnable runnable) {
    uncheckedR(runnable);
  }

  /**
   * Runs the runnable. Throws the exceptions without being checked.
   *
   * Throws exception that are thrown in the runnable.
   *
   * @param runnable Runnable to be run
   */
  public static void uncheckedR(CheckedRunnable runnable) {
    runnable.unchecked().run();
  }

  /**
   * Runs and returns computable result. Throws the exceptions without being checked.
   *
   * Throws exception that are thrown in the computable.
   *
   * @param computable Computable to be run
   */
  public static <T> T unchecked(CheckedComputable<T> computable) {
    return uncheckedC(computable);
  }

  /**
   * Runs and returns computable result. Throws the exceptions without being checked.
   *
   * Throws exception that are thrown in the computable.
   *
   * @param computable Computable to be run
   */
  public static <T> T uncheckedC(CheckedComputable<T> computable) {
    return computable.unchecked().compute();
  }

  /**
   * Runs and returns computable result. Throws the exceptions without being checked.
   *
   * Throws exception that are thrown in the computable.
   *
   * @param computable Computable to be run
   */
  public static <T> T uncheckedT(ThrowableCheckedComputable<T> computable) {
    return computable.unchecked().compute();
  }

  /**
   * Runs a computable. Exceptions are rethrown wrapped in a RuntimeException with the given
   * error message.
   *
   * @param computable Computable to be run
   * @param errorMessage Message of the wrapping RuntimeException
   */
  public static <T> T uncheckedC(CheckedComputable<T> computable, String errorMessage) {
    try {
      return computable.compute();
    } catch (Exception t) {
      // The original exception is kept as the cause.
      throw new RuntimeException(errorMessage, t);
    }
  }

  /**
   * Runs a computable. If it throws an exception, the runtime exception supplied by
   * {@code exceptionProvider} is thrown instead
   *
   * @param computable Computable to be run, throws Exception
   * @param exceptionProvider A function to provide which runtime exception to throw
   *
   * @return computable result
   */
  public static <T> T uncheckedC(CheckedComputable<T> computable,
          Function<Throwable, ? extends RuntimeException> exceptionProvider) {
    try {
      return computable.compute();
    } catch (Exception t) {
      // The provider gets the original so it can chain it as the cause; if it returns null, throw
      // raises NullPointerException.
      throw exceptionProvider.apply(t);
    }
  }

  /**
   * Runs an executable. If, the runnable throws an exception, we rethrow the exception based upon
   * a function provided
   *
   * @param runnable Runnable to be run, throws Exception
   * @param exceptionProvider A function to provide which runtime exception to throw
   */
  public static void uncheckedR(CheckedRunnable runnable,
          Function<Throwable, ? extends RuntimeException> exceptionProvider) {
    try {
      runnable.run();
    } catch (Exception t) {
      // Same contract as the computable overload above.
      throw exceptionProvider.apply(t);
    }
  }

  /**
   * Use this generics trick to throw a checked exception without declaring it
   *
   * @param <T> inferred type of the exception to throw
   * @param <R> inferred, but ignored  return type
   *
   * @throws T pretty much any Throwable object you give it
   */
  @SuppressWarnings({"unchecked", "UnusedReturnValue"})
  public static <T extends Throwable, R> R sneakyThrow(Throwable t) throws T {
    // The cast is to an erased type variable, so it does nothing at runtime and a checked
    // exception escapes without a throws clause. With no other constraint, Java infers T as
    // RuntimeException, so callers need not declare it.
    throw (T) t;
  }

}
