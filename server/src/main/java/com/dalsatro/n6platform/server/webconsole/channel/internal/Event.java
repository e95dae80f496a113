package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

/**
 * An Event returned by a {@link ContentChannel} when polling for updates.
 */
public abstract class Event implements StructuredInfo {

}
