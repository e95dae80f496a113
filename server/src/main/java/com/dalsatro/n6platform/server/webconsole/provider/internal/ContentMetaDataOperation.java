/*
 * Turns one operation and its Operation annotation into a map for the web console, with memberType
 * and type both fixed to "Operation". Optional settings are copied only when set. Declared access
 * roles are resolved through RolesCache, and the parameter list is always present. The annotation
 * must be non-null, since every path reads it.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.RolesCache;
import com.dalsatro.n6platform.server.core.content.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentMetaDataOperation extends ContentMetaDataMember
{
    private final Operation operationAnnotation;
    private final String formName;

    public ContentMetaDataOperation(String name, Operation operationAnnotation, String type, String formName)
    {
        super(name, type);
        this.operationAnnotation = operationAnnotation;
        this.formName = formName;
    }

    public Map<String, Object> jsonObjectAsMap()
    {
        Map<String, Object> map = new HashMap<>();

        map.put("name", name);
        map.put("memberType", "Operation");
        map.put("type", "Operation");
        if(operationAnnotation.hidden())
        {
            map.put("hidden", operationAnnotation.hidden());
        }
        if(!operationAnnotation.caption().isEmpty())
        {
            map.put("caption", operationAnnotation.caption());
        }
        // Any non-zero width is written, negative ones included, unlike the field mapping, which
        // requires a positive width.
        if(operationAnnotation.width() != 0)
        {
            map.put("width", operationAnnotation.width());
        }
        if(!operationAnnotation.imagePath().isEmpty())
        {
            map.put("imagePath", operationAnnotation.imagePath());
        }
        if(!operationAnnotation.operationName().isEmpty())
        {
            map.put("operationName", operationAnnotation.operationName());
        }
        if(operationAnnotation.requiresPassword())
        {
            map.put("requiresPassword", true);
        }
        if(operationAnnotation.hiddenCondition().length() > 0)
        {
            map.put("hiddenCondition", operationAnnotation.hiddenCondition());
        }
        // Each declared role name is looked up in RolesCache.INS, and names with no registered
        // role are dropped. With roles {"admin", "other"} and only "admin" known, the list holds
        // one entry; it can even be empty.
        if(operationAnnotation.accessRoles().length > 0)
        {
            List<Map<String, String>> roles = new ArrayList<>();
            for (String accessRole : operationAnnotation.accessRoles())
            {
                AuthPermission role = RolesCache.INS.getRole(accessRole);
                if(role != null)
                {
                    Map<String, String> roleDef = new HashMap<>();
                    roleDef.put("roleImage", role.getRoleImage());
                    roleDef.put("role", role.getRole());
                    roles.add(roleDef);
                }
            }
            map.put("accessRoles", roles);
        }
        // Every declared parameter is reported with type String; with none declared, the key still
        // maps to an empty list.
        List<Map<String, Object>> parameters = new ArrayList<>();
        for (String parameter : operationAnnotation.parameters())
        {
            Map<String, Object> param = new HashMap<>();
            param.put("name", parameter);
            param.put("type", "String");
            parameters.add(param);
        }
        map.put("parameters", parameters);
        // formName is written only when the constructor received a non-null value.
        if(formName != null)
        {
            map.put("formName", formName);
        }
        return map;
    }
}
