/*
 * Supplies the object an operation is invoked on.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

public interface InvokerInstanceProvider<T>
{
    public T getInstance(InvocationContext invocationContext);
}
