/*
 * Keeps one permission per role in a concurrent map and answers lookups by role and by group.
 * Registering a role that already exists merges the new groups into the stored permission instead
 * of replacing it. Only the first registration of a role is handed to the shared roles cache. The
 * set-returning methods build new sets, so callers can change them without affecting the registry.
 */
package com.dalsatro.n6platform.server.core.auth.internal;

import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.AuthPermissionRegistry;
import com.dalsatro.n6platform.server.core.auth.RolesCache;

import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@Singleton
public class AuthPermissionRegistryImpl implements AuthPermissionRegistry {

    private final Map<String, AuthPermission> roleToPermission = new ConcurrentHashMap<>();

    @Override
    public void register(AuthPermission authPermission) {
     
        // putIfAbsent is atomic, so two threads registering the same role end with one stored
        // entry. The groups of the later one are added to the stored permission, and its own
        // object is dropped.
        AuthPermission current = roleToPermission.putIfAbsent(authPermission.getRole(), authPermission);
        if (current != null) {
            current.addGroups(authPermission.getGroups());
        } else {
        	RolesCache.INS.addRole(authPermission);
        }
    }

    @Override
    public Set<AuthPermission> getAllPermissions() {
        return new HashSet<>(roleToPermission.values());
    }

    @Override
    public Set<String> getAllRoles() {
        return new HashSet<>(roleToPermission.keySet());
    }

    @Override
    public @Nullable AuthPermission getAuthPermission(String role) {
        return roleToPermission.get(role);
    }

    @Override
    public Set<AuthPermission> findByGroup(String group) {
        // Scans every permission, e.g. WC_VIEW with groups {A} and WC_OPERATOR with {A, B} both
        // match group "A", while only WC_OPERATOR matches "B".
        return getAllPermissions().stream().filter(p -> p.getGroups().contains(group)).collect(Collectors.toSet());
    }
}
