/*
 * Startup failure for content generators whose operations or toolbar buttons are defined
 * inconsistently.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.exceptions.StartupException;

public class IncorrectContentDefinition extends StartupException
{
    public IncorrectContentDefinition(String message)
    {
        super(message);
    }
}
