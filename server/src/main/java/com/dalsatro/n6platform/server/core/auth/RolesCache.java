package com.dalsatro.n6platform.server.core.auth;

import com.dalsatro.n6platform.server.core.config.types.StringConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In memory singleton class to store in memory roles
 */
public enum RolesCache {

    INS;

    private Map<String, AuthPermission> map=new ConcurrentHashMap<>();

    /**
     * This method takes one entry in the map for storing role as a key and AuthPermission object as a value.
     * @param authPermission- permission object to extract role and put in map
     */
    public void addRole(AuthPermission authPermission){
        map.put(authPermission.getRole(),authPermission);
    }

    /**
     * This method returns a role if present in the map. However if the key is not there it returns a default permission with no configured groups.
     * @param role- key in map to be searched
     */
    public AuthPermission getRole(String role){
        return map.getOrDefault(role,new DefaultAuthPermission(role,new StringConfig(""),null));
    }
}
