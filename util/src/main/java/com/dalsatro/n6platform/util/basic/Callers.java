/*
 * Reports a method from the current call stack: caller() skips the leading frames that belong to
 * Callers itself and returns the method name of the first other frame, or "unknown caller" if
 * there is none.
 */
package com.dalsatro.n6platform.util.basic;

import java.util.function.Function;
import java.util.function.Predicate;

public class Callers {

    public static String caller(Predicate<StackWalker.StackFrame> p, Function<StackWalker.StackFrame, String> mapper) {
        return StackWalker.getInstance().walk(s -> s
                .dropWhile(p)
                .map(mapper).findFirst().orElse("unknown caller"));

    }

    public static String caller() {
        return caller(f -> f.getClassName().equals(Callers.class.getName()), StackWalker.StackFrame::getMethodName);
    }

}
