/*
 * A named, callable operation; the registry authenticates first when it requires a password.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

public interface Invoker {
    public Object invoke(InvocationContext invocationContext);
    public String getName();
    public boolean requiresPassword();
    public String[] getAccessRoles();
}
