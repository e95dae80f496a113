package com.dalsatro.n6platform.server.webconsole.provider.internal;

/**
 * Called only after a password-protected operation has completed without throwing.
 */
public interface ContentRegistryEventListener
{
    /**
     * Called when invocation of operation is initiated by user session having username/password.
     * @param invocationContext - operation
     */
    void onInvocation(InvocationContext invocationContext);
}
