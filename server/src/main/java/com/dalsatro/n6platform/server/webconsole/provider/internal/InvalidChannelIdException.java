/*
 * API error for an unknown channel id, reported as field channelId with the given value, that
 * never raises an incident.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;

public class InvalidChannelIdException extends ServerApiException
{
    public InvalidChannelIdException(String channelId)
    {
        super("Invalid channelId", "channelId", channelId);
    }

    @Override
    public boolean raiseIncident()
    {
        return false;
    }
}
