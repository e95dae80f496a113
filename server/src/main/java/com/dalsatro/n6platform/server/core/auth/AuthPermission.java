package com.dalsatro.n6platform.server.core.auth;

import java.util.Set;

/**
 * This interface represents permission for particular role defined in server module
 */
public interface AuthPermission {

    /**
     * This method returns the role name
     * @return - role name
     */
    String getRole();

    /**
     * This method returns image path
     * @return - image path for front end
     */
    String getRoleImage();

    /**
     * This method returns groups for particular role
     * @return - groups available for this role
     */
    Set<String> getGroups();

    /**
     * This method adds groups to this permission dynamically
     * @param validGroupsFromAuthN the groups to add
     */
    void addGroups(Set<String> validGroupsFromAuthN);
}
