/*
 * Edits one Config-typed member of a content object from the web console. invoke looks up the
 * target instance, reads the Config through ContentMetaData's getter, applies the new string
 * value, and persists overrides unless the config is volatile. It then records display name, icon
 * and old and new values on the invocation context, and reports any failure as InvalidUserInput.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.ConfigState;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;

import java.util.HashMap;
import java.util.Map;

class ConfigEditInvoker<T, U> implements Invoker {

    public static final String VALUE = "value";

    public static final Icon OVERRIDE_ICON = new Icon("Override", "/server/images/overridden.png", "Manual override of property");
    public static final Icon VOLATILE_ICON = new Icon("Change", "/server/images/volatile.png", "Manual change of volatile value");

    private final InvokerInstanceProvider invokerInstanceProvider;
    private final ContentMetaData<T, U> contentMetaData;
    private final String field;
    private final ModuleConfiguration moduleConfiguration;

    public ConfigEditInvoker(InvokerInstanceProvider invokerInstanceProvider, ContentMetaData<T, U> contentMetaData, String field, ModuleConfiguration moduleConfiguration) {
        this.invokerInstanceProvider = invokerInstanceProvider;
        this.contentMetaData = contentMetaData;
        this.field = field;
        this.moduleConfiguration = moduleConfiguration;
    }

    @Override
    public Object invoke(InvocationContext invocationContext) {
        try {
            T instance = (T) invokerInstanceProvider.getInstance(invocationContext);
            Config config = (Config) contentMetaData.getFieldValue(instance, field);
            String stringValue = invocationContext.getParameter(VALUE, String.class);
            // Captured before set so the previous value can be reported alongside the new one.
            String oldValue = config.toString();
            config.set(stringValue);
            // Volatile changes stay in memory only; any other state triggers persistOverrides
            // after set has already applied the value, so a persistence failure reaches the catch
            // below with the change in place.
            if (config.getConfigState() != ConfigState.VOLATILE)
                moduleConfiguration.persistOverrides();
            // Uses the config's storage name when present, otherwise the same contentType.field
            // string that getName returns.
            invocationContext.setDisplayName(config.getStorage() == null ? contentMetaData.getContentType() + "." + field : config.getStorage());
            invocationContext.setDisplayIcon(config.getConfigState() == ConfigState.VOLATILE ? VOLATILE_ICON : OVERRIDE_ICON);
            Map<String, Object> map = new HashMap<>();
            map.put("oldValue", oldValue);
            map.put("newValue", stringValue);
            invocationContext.setDisplayParameters(map);
            return stringValue;
        } catch (Throwable t) {
            // Every Throwable becomes InvalidUserInput naming the exception class and its quoted
            // message; a null message appears as the text null, e.g. due to
            // java.lang.IllegalStateException null.
            throw new InvalidUserInput(
                    "Failed to update property due to " + t.getClass().getName() + " " + (t.getMessage() == null ? null : ("\"" + t.getMessage() + "\"")), null, null);
        }
    }

    @Override
    public String getName() {
        // Matches the key under which ContentMetaData stores this invoker in its invokers map.
        return contentMetaData.getContentType() + "." + field;
    }

    @Override
    public boolean requiresPassword() {
        return true;
    }

    @Override
    public String[] getAccessRoles() {
        return new String[] { "WC_OPERATOR" };
    }
}
