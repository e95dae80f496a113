package com.dalsatro.n6platform.server.core.config;

import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A class together with the module it was loaded from, shown as a field value. The module is null
 * for classes no exposed module owns.
 */
public class ClassInfo implements StructuredInfo {

    private final ModuleInfo moduleInfo;
    private final Class<?> clazz;

    public ClassInfo(ModuleInfo moduleInfo, Class<?> clazz) {
        this.moduleInfo = moduleInfo;
        this.clazz = clazz;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", IncidentUtil.getSimpleNameWithOuterClass(clazz));
        map.put("className", clazz.getName());
        map.put("module", moduleInfo == null ? null : moduleInfo.getName());
        map.put("image", moduleInfo == null ? null : moduleInfo.getImage());
        return map;
    }
}
