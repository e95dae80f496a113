package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Map;

/**
 * A field or an operation of a content type, as described to the web console.
 */
public abstract class ContentMetaDataMember implements StructuredInfo
{
    protected final String name;
    protected final String type;

    protected ContentMetaDataMember(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Leaves the key out when the value is null or empty, so a missing key means the default.
     */
    protected void addStringParameter(Map<String, Object> map, String key, String value)
    {
        if (value != null && !value.isEmpty())
        {
            map.put(key, value);
        }
    }
}
