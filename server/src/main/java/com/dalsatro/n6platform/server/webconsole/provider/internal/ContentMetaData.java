/*
 * Builds, by reflection over a @Content-annotated class, the metadata the web console uses to list
 * and edit that content. The constructor resolves type, category, menu path and menu text, with an
 * override's non-null values winning over the annotation. It collects invokers from
 * OperationScanner, derives the sort order, and walks the annotation's members list to find each
 * getter, splitting them into operation members and plain fields. Plain fields go into getterMap,
 * which getFieldValue, getContentId and asMap use to read instance values, and Config-typed fields
 * also get a ConfigEditInvoker. An inconsistent definition aborts construction with
 * IncorrectContentDefinition.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.RolesCache;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataProvider;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.ReflectionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentMetaData<T, U> implements ContentMetaDataProvider<T> {

    /**
     * Member name to getter, for plain field members only; operation members are never added, so
     * getFieldValue cannot read them.
     */
    private final Map<String, Method> getterMap = new HashMap<>();
    private final String contentIdField;
    private final Class<U> contentIdType;
    private final List<ContentMetaDataMember> members = new ArrayList<>();
    private final List<ContentMetaDataOperation> operations = new ArrayList<>();
    private final List<Map<String, String>> sortData = new ArrayList<>();
    /**
     * Keyed by qualified name such as contentType.method; a later put with the same key replaces
     * the earlier invoker.
     */
    private final Map<String, Invoker> invokers = new HashMap<>();
    /**
     * Empty after construction; filled only through addToolbarButtonDetails.
     */
    private final List<ToolbarButtonDetails> toolbarButtonDetailses = new ArrayList<>();
    private final Content content;
    private final Class<T> contentClass;
    private final String contentType;
    private final String category;
    private final String menuText;
    private final String menuPath;
    private final boolean pausable;

    public static final String FIELD_NAMES = "fieldNames";
    /**
     * Accepts one or more ASCII letters, digits, dots, hyphens or underscores: server.threads
     * matches, my type fails on the space.
     */
    public static final Pattern validName = Pattern.compile("[0-9a-zA-Z\\.\\-_]+");

    public ContentMetaData(Class<T> contentClass) {
        // No override, instance provider or module configuration, and not pausable.
        this(null, contentClass, null, null, false);
    }

    public ContentMetaData(ContentMetaDataOverride contentMetaDataOverride, Class<T> contentClass, InvokerInstanceProvider<T> invokerInstanceProvider,
                           ModuleConfiguration moduleConfiguration, boolean pausable) {
        this.contentClass = contentClass;
        this.pausable = pausable;
        this.content = contentClass.getAnnotation(Content.class);
        notNull(content, "ContentClass '" + contentClass.getName() + "' does not have a @Content annotation");
        this.contentType = contentMetaDataOverride != null && contentMetaDataOverride.getContentType() != null ? contentMetaDataOverride.getContentType() : content.contentType();
        this.category = contentMetaDataOverride != null && contentMetaDataOverride.getCategory() != null ? contentMetaDataOverride.getCategory() : content.category();
        // An empty annotation menuPath becomes null, while a non-null override value is taken as
        // is, even if empty.
        this.menuPath = contentMetaDataOverride != null && contentMetaDataOverride.getMenuPath() != null ? contentMetaDataOverride.getMenuPath() : content.menuPath().isEmpty() ? null : content.menuPath();
        String contentIdFieldTmp = null;
        // Runs before the members loop so the form invoker lookup below can find the invokers the
        // scanner produced.
        new OperationScanner().scanClass(contentClass, contentType, invokers::put, invokerInstanceProvider);
        Class<?> contentIdTypeTmp = null;
        if (content.sortBy().length > 0) {
            for (String fieldName : content.sortBy()) {
                // Entries read name or name:direction: price:desc gives price with desc, price
                // gives asc, and a:b:c has three parts, so it yields a with asc.
                String[] split = fieldName.split(":");
                String name = split[0];
                String direction = split.length == 2 ? split[1] : "asc";
                addSortData(name, direction);
            }
        } else {
            // Without sortBy, sorting defaults to a field named after the content type, ascending.
            addSortData(contentType, "asc");
        }
        for (String member : content.members()) {
            // Getter lookup tries getX, then isX, then a method named exactly like the member; for
            // member enabled that is getEnabled, isEnabled, enabled. Only public methods,
            // inherited ones included, are considered.
            Method method = getMethod(contentClass, "get" + StringUtils.toUpperCaseFirst(member));
            if (method == null)
                method = getMethod(contentClass, "is" + StringUtils.toUpperCaseFirst(member));
            if (method == null)
                method = getMethod(contentClass, member);
            notNull(method, "Field '" + member + "' does not have a public getter in '" + contentClass.getName() + "'");
            Operation operation = method.getAnnotation(Operation.class);
            // A getter carrying @Operation becomes an operation member, listed in both members and
            // operations but kept out of getterMap.
            if (operation != null) {
                String formMethodName = OperationScanner.getFormMethodName(method);
                Invoker formInvoker = invokers.get(contentType + "." + formMethodName);
                // The form reference is set only when the scanner registered an invoker under
                // contentType.formMethodName; otherwise it is null.
                ContentMetaDataOperation metaDataOperation =
                        new ContentMetaDataOperation(member, operation, method.getReturnType().getSimpleName(), formInvoker == null ? null : contentType + "." + formMethodName);
                members.add(metaDataOperation);
                operations.add(metaDataOperation);
            } else {
                // A method-level @Field wins; otherwise the annotation is taken from a field of
                // the same name declared directly in the content class.
                Field fieldAnnotation = method.getAnnotation(Field.class) == null ? getFieldAnnotation(contentClass, member) : method.getAnnotation(Field.class);
                if (fieldAnnotation != null && fieldAnnotation.contentId()) {
                    // A second contentId field aborts construction.
                    if (contentIdFieldTmp != null)
                        throw new IncorrectContentDefinition("Class can have only one contentId field in '" + contentClass.getName() + "'");
                    contentIdFieldTmp = member;
                    contentIdTypeTmp = method.getReturnType();
                }
                getterMap.put(member, method);
                members.add(new ContentMetaDataField(member, fieldAnnotation, method.getReturnType().getSimpleName()));
                // Config-typed members get an editing invoker stored under contentType.member,
                // replacing any scanned invoker with that key.
                if (Config.class.isAssignableFrom(method.getReturnType())) {
                    ConfigEditInvoker<T, U> configEditInvoker = new ConfigEditInvoker<>(invokerInstanceProvider, this, member, moduleConfiguration);
                    invokers.put(configEditInvoker.getName(), configEditInvoker);
                }
            }
        }
        // Every public method annotated with @Field must be one of the getters found above; any
        // other fails construction.
        for (Method method : contentClass.getMethods()) {
            if (method.getAnnotation(Field.class) != null && !getterMap.containsValue(method))
                throw new IncorrectContentDefinition("Method '" + method.getName() + "' is annotated with @Field annotation but not part of @Content.members list in '" + contentClass.getName() + "'");
        }
        this.contentIdField = contentIdFieldTmp;
        this.contentIdType = (Class<U>) contentIdTypeTmp;
        // Validated after scanning, so an invalid type name fails only once all members have been
        // processed.
        checkValidContentName(contentType);
        // An empty annotation menuText falls back to the content type.
        this.menuText = contentMetaDataOverride != null && contentMetaDataOverride.getMenuText() != null ? contentMetaDataOverride.getMenuText() : content.menuText().isEmpty() ? contentType : content.menuText();
    }

    private Field getFieldAnnotation(Class<T> contentClass, String member) {
        // A missing field is swallowed to null, which yields no annotation; superclass fields are
        // not searched because getDeclaredField only looks at this class.
        java.lang.reflect.Field field = Guards.swallow(() -> contentClass.getDeclaredField(member), null);
        return field == null ? null : field.getAnnotation(Field.class);
    }

    private void notNull(Object value, String message) {
        if (value == null)
            throw new IncorrectContentDefinition(message);
    }

    private void addSortData(String fieldName, String direction) {
        Map<String, String> map = new HashMap<>();
        map.put("field", fieldName);
        map.put("direction", direction);
        sortData.add(map);
    }

    private Method getMethod(Class<?> contentClass, String name) {
        // Returns the first public method with that name; getMethods has no defined order, so with
        // overloads the chosen one is not predictable.
        for (Method method : contentClass.getMethods()) {
            if (method.getName().equals(name))
                return method;
        }
        return null;
    }

    public Object getFieldValue(T t, String field) {
        Method method = getterMap.get(field);
        return ReflectionUtils.invokeMethod(t, method);
    }

    public U getContentId(T t) {
        // Null when the class declares no contentId field.
        return contentIdField == null ? null :
                (U) getFieldValue(t, contentIdField);
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public Map<String, Object> asMap(T t) {
        Map<String, Object> map = new HashMap<>();
        // Walks only plain field members, reading each through its getter on every call.
        for (String field : getterMap.keySet()) {
            Object fieldValue = getFieldValue(t, field);
            if (fieldValue instanceof Config) {
                // A Config value is replaced by a nested map of simple class name, string form,
                // storage and state instead of the Config object itself.
                Map<String, Object> config = new HashMap<>();
                config.put("type", fieldValue.getClass().getSimpleName());
                config.put("config", fieldValue.toString());
                config.put("storage", ((Config) fieldValue).getStorage());
                config.put("state", ((Config) fieldValue).getConfigState());
                map.put(field, config);
            } else {
                map.put(field, fieldValue);
            }
        }
        for (ContentMetaDataOperation operation : operations) {
            // Operation members appear with their own name as value, e.g. restart maps to restart.
            map.put(operation.getName(), operation.getName());
        }
        return map;
    }

    public List<ContentMetaDataMember> getMembers() {
        // Returns the internal list itself, not a copy, as getSortData and getToolbarButtonDetails
        // also do.
        return members;
    }

    public List<Map<String, String>> getSortData() {
        return sortData;
    }

    public Collection<Invoker> getInvokers() {
        return invokers.values();
    }

    public Class<U> getContentIdType() {
        return contentIdType;
    }

    public String getCategory() {
        return category;
    }

    public boolean isSingleResult() {
        return content.singleResult();
    }

    public String getMenuText() {
        return menuText;
    }

    public boolean hideFromMenu() {
        return content.hideFromMenu();
    }

    public boolean menuDefault() {
        return content.menuDefault();
    }

    public String[] getSupplementContentTypes() {
        return content.supplementElements();
    }

    public List<ToolbarButtonDetails> getToolbarButtonDetails() {
        return toolbarButtonDetailses;
    }

    public String[] getToolbarButtons() {
        return content.toolbarButtons();
    }

    public Class<T> getContentClass() {
        return contentClass;
    }

    public String getMenuPath() {
        return menuPath;
    }

    public static void checkValidContentName(String name) {
        Matcher matcher = validName.matcher(name);
        if (!(matcher.matches()))
            throw new IncorrectContentDefinition("Invalid content type name '" + name + "'. Content type may only contain letters, digits and dots.");
    }

    public void addToolbarButtonDetails(String name, boolean requiresPassword, String[] accessRoles) {
        toolbarButtonDetailses.add(new ToolbarButtonDetails(name, requiresPassword, accessRoles));
    }

    public static class ToolbarButtonDetails implements StructuredInfo {

        private final String name;
        private final boolean requiresPassword;
        private final String[] accessRoles;

        public ToolbarButtonDetails(String name, boolean requiresPassword, String[] accessRoles) {
            this.name = name;
            this.requiresPassword = requiresPassword;
            this.accessRoles = accessRoles;
        }

        @Override
        public Map<String, Object> jsonObjectAsMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("requiresPassword", requiresPassword);
            List<Map<String, String>> roles = new ArrayList<>();
            for (String accessRole : accessRoles) {
                // Roles are resolved through RolesCache.INS each time this map is built; names it
                // returns null for are left out of accessRoles.
                AuthPermission role = RolesCache.INS.getRole(accessRole);
                if (role != null) {
                    Map<String, String> mapVal = new HashMap<>();
                    mapVal.put("role", role.getRole());
                    mapVal.put("roleImage", role.getRoleImage());
                    roles.add(mapVal);
                }
            }
            map.put("accessRoles", roles);
            return map;
        }
    }

    public boolean isPausable() {
        return pausable;
    }
}
