package com.dalsatro.n6platform.server.core.incidents;

/**
 * Builds the short names that incident classes are made of.
 */
public final class IncidentUtil {

    private IncidentUtil() {
    }

    /**
     * Simple class name of the deepest cause, e.g. "SocketTimeoutException" for a RuntimeException
     * caused by it.
     */
    public static String getRootCauseName(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName();
    }

    /**
     * Class name without package, nested names joined by dots: "Outer.Inner", "Outer.1" for an
     * anonymous class. A lambda class counts as the class that declares it.
     */
    public static String getSimpleNameWithOuterClass(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        String packageName = clazz.getPackageName();
        String name = packageName.isEmpty() ? clazz.getName() : clazz.getName().substring(packageName.length() + 1);
        int lambda = name.indexOf("$$");
        if (lambda > 0) {
            name = name.substring(0, lambda);
        }
        return name.replace('$', '.');
    }
}
