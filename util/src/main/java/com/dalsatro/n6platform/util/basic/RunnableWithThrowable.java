/*
 * Callback whose run may throw any Throwable, including errors.
 */
package com.dalsatro.n6platform.util.basic;

public interface RunnableWithThrowable {
  void run() throws Throwable;
}
