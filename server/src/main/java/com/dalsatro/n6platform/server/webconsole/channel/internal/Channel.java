/*
 * Holds the description of an authenticated channel that is returned to the client: its id, the
 * user name, and the permissions granted at login. jsonObjectAsMap turns each permission into a
 * small map with role and roleImage entries.
 */
package com.dalsatro.n6platform.server.webconsole.channel.internal;

import com.google.common.collect.ImmutableMap;
import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Channel implements StructuredInfo {
    private final String channelId;
    private final Set<AuthPermission> userRoles;
    private final String username;

    public Channel(final String channelId, final Set<AuthPermission> userRoles, final String username) {
        this.channelId = channelId;
        this.userRoles = userRoles;
        this.username = username;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        final List<Map<String, Object>> roles = new ArrayList<>();
        for (AuthPermission authPermission: userRoles) {
            final Map<String, Object> role = new HashMap<>();
            role.put("role", authPermission.getRole());
            role.put("roleImage", authPermission.getRoleImage());
            roles.add(role);
        }
        // ImmutableMap.of rejects null values, so a null channelId or username makes this throw
        // NullPointerException.
        return ImmutableMap.of(
            "channelId", channelId,
            "userRoles", roles,
            "username", username
        );
    }
}
