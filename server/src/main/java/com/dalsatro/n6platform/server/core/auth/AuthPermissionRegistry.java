package com.dalsatro.n6platform.server.core.auth;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.auth.internal.AuthPermissionRegistryImpl;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * This interface allows for registration of permissions
 */
@ImplementedBy(AuthPermissionRegistryImpl.class)
public interface AuthPermissionRegistry {

    /**
     * Register permission in the registry
     * @param authPermission - permission to register
     */
    void register(AuthPermission authPermission);

    /*
     * This method returns all permissions stored in the registry
     * @return permissions - stored in registry
     */
    Set<AuthPermission> getAllPermissions();

    /**
     * This method returns all roles stored in the registry
     * @return roles - stored in registry
     */
    Set<String> getAllRoles();

    /**
     * This method returns permission stored under a role
     * @return permission - stored under a role
     */
    @Nullable AuthPermission getAuthPermission(String role);

    /**
     * This method returns all permissions that contain specified group
     * @param group- group name to search for
     * @return permissions- that contain group
     */
    Set<AuthPermission> findByGroup(String group);
}
