package com.dalsatro.n6platform.util.basic;

import java.util.function.Function;

/**
 * The name is captured at construction, so renameToOriginal() restores that name even after
 * several renames.
 */
public class ThreadRenamer {

    private final Thread thread;
    private final String originalThreadName;

    public ThreadRenamer(Thread thread) {
        this.thread = thread;
        this.originalThreadName = thread.getName();
    }

    /**
     * Renames thread only when the original thread name is different from the result of renaming attempt.
     *
     * @param renameTo function to rename. The parameter of function is the name of current thread.
     * @return true - rename applied successfully, false - the new name equals the original name or renaming threw an exception.
     */
    public boolean rename(Function<String, String> renameTo) {
        // The function gets the current name, but the result is compared with the name captured at
        // construction.
        final String newThreadName = renameTo.apply(thread.getName());
        boolean renamed = false;
        if (!originalThreadName.equals(newThreadName)) {
            try {
                thread.setName(newThreadName);
                renamed = true;
            }catch (Throwable ignored) { }
        }
        return renamed;
    }

    public void renameToOriginal() {
        thread.setName(originalThreadName);
    }

}
