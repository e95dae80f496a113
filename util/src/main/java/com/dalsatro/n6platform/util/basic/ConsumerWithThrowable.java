/*
 * Declares a one-argument action whose accept may throw the checked type T.
 */
package com.dalsatro.n6platform.util.basic;

public interface ConsumerWithThrowable<O, T extends Throwable> {

    void accept(O input) throws T;

}
