/*
 * Read by ContentRegistryImpl.invoke for the operation name, credentials and remote host, and by
 * ContentInvokerInstanceProvider for the content id. Display name, icon and parameters are set and
 * read back through paired accessors.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

/**
 * Class which captures all the necessary items to invoke an operation
 */
public interface InvocationContext extends StructuredInfo
{
    String getOperationName();
    String getUserName();
    String getPassword();
    String getAccessToken();
    <U> U getParameter(String name, Class<U> expectedClass);
    <U> U getContentId(Class<U> expectedIdType);
    String getRemoteHost();

    Map<String, String[]> getParameterMap();

    void setDisplayParameters(Map<String, Object> displayParameters);
    void setDisplayName(String name);
    void setDisplayIcon(Icon icon);
    /**
     * invoke replaces the supplied user name with the authenticated one before the operation runs.
     */
    void setUsername(String username);

    Icon getDisplayIcon();
    Map<String, Object> getDisplayParameters();
    String getDisplayName();
}
