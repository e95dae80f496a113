/*
 * Permission for one role whose groups come from two sources. One is a comma-separated
 * StringConfig, re-read by a listener on each change. The other is groups added at runtime through
 * addGroups, which survive config changes and are never removed.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Default authorization permission data
 */
public class DefaultAuthPermission implements AuthPermission {

    private final String role;
    private final String roleImage;
    /**
     * Replaced whole on each config change, so a reader sees the old set or the new one, never a
     * half-built set.
     */
    private final AtomicReference<Set<String>> configuredGroups;
    private final Set<String> addedGroups;

    public DefaultAuthPermission(String role, StringConfig groups, String roleImage) {
        this.role=role;
        this.roleImage=roleImage;
        this.configuredGroups= new AtomicReference<Set<String>>();
        this.addedGroups=new HashSet<>();
        // Loaded before the listener is registered, so getGroups never meets a null reference.
        configAuthGrp(groups);
        groups.addListener(()-> configAuthGrp(groups));
    }

    @Override
    public String getRole() {
        return role;
    }

    @Override
    public String getRoleImage() {
        return roleImage;
    }

    @Override
    public Set<String> getGroups() {
        // Returns a new union set; e.g. config "admin,ops" plus added {audit} gives {admin, ops,
        // audit}.
        Set<String> allGroups = new HashSet<>(configuredGroups.get());
        allGroups.addAll(addedGroups);
        return allGroups;
    }

    @Override
    public void addGroups(Set<String> groups) {
        addedGroups.addAll(groups);
    }

    private void configAuthGrp(StringConfig groups) {
        configuredGroups.set(new HashSet<>(StringUtils.splitOmitEmpty(groups.get(), ',')));
    }
}
