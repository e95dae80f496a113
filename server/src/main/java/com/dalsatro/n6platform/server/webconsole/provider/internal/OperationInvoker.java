/*
 * Wraps one reflected method so a web console request can call it by name, building its arguments
 * from the request. invoke gets the target object from the instance provider and maps each
 * parameter name onto the method's parameter types in order. The names come from the Operation
 * annotation plus an optional list carried in the request. It then calls the method with
 * Responsible pointing at the target's class and records a display name, icon and parameters on
 * the context. requiresPassword and getAccessRoles read the same annotation.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.util.basic.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationInvoker implements Invoker {

    private final InvokerInstanceProvider invokerInstanceProvider;
    private final Method method;
    private final String name;
    private final Operation operation;
    private final String parametersField;

    private static final String OPERATION = "Operation";
    public static final Icon ICON = new Icon(OPERATION, "/server/images/operation.png", "Manual WebConsole operation");
    /**
     * Request keys in this set are left out of the display parameters that invoke builds after
     * each call.
     */
    protected static final Set<String> exclude = Collections.synchronizedSet(
            new HashSet<>(Arrays.asList("password", "timeTag", "channelId", "operation", "command")));

    public OperationInvoker(InvokerInstanceProvider invokerInstanceProvider, String operationPackage, Method method, String parametersField) {
        this.invokerInstanceProvider = invokerInstanceProvider;
        this.method = method;
        this.parametersField = parametersField;
        // Null when the method lacks the annotation; invoke then passes no arguments, and the
        // access methods report no password and no roles.
        this.operation = method.getAnnotation(Operation.class);
        // Example: package "a.b" and method "run" give "a.b.run"; OperationScanner registers the
        // invoker under this name, and it also appears in errors and as the display name.
        this.name = operationPackage + "." + method.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object invoke(InvocationContext invocationContext) {
        Object instance = invokerInstanceProvider.getInstance(invocationContext);
        if (instance == null) {
            throw new ContentApiException("Instance not found to invoke operation", OPERATION, name);
        }

        Object[] params;
        if (operation != null) {
            // Copy the fixed names into a mutable list so names sent with the request can be
            // appended after them.
            List<String> parameters = new ArrayList<>(Arrays.asList(operation.parameters()));
            if (parametersField != null) {
                //noinspection unchecked
                List<String> fieldNames = invocationContext.getParameter(parametersField, List.class);
                if (fieldNames != null) {
                    parameters.addAll(fieldNames);
                }
            }
            // Positions with no name stay null; for example, a three-argument method given two
            // names receives null as its third argument.
            params = new Object[method.getParameterTypes().length];
            Class<?>[] parameterTypes = method.getParameterTypes();
            validate(parameterTypes);
            // A method whose only parameter is RawRequestParam gets the whole parameter map, and
            // the name list is ignored.
            if (parameterTypes.length == 1 && RawRequestParam.class.equals(parameterTypes[0])) {
                params[0] = new RawRequestParam(invocationContext.getParameterMap());
            } else {
                // Throws when there are more names than method parameters, which keeps params[i]
                // below within the array.
                checkParameters(parameters, parameterTypes);
                int i = 0;
                for (String parameter : parameters) {
                    // A parameter named "username" takes the logged-in user's name when the
                    // context has one. Otherwise each value is read from the request and converted
                    // to the type at the same position.
                    params[i] = "username".equals(parameter) && invocationContext.getUserName() != null ? invocationContext.getUserName() : invocationContext.getParameter(parameter, parameterTypes[i]);
                    i++;
                }
            }
        } else {
            params = new Object[]{};
        }
        Object result;
        // takeBack sits in finally so the hand-over is undone even when the method throws; in that
        // case no display data is set.
        Responsible.handOver(instance.getClass());
        try {
            result = ReflectionUtils.invokeMethod(instance, method, params);
        } finally {
            Responsible.takeBack();
        }
        invocationContext.setDisplayName(name);
        invocationContext.setDisplayIcon(ICON);

        // Only the first value of each key is kept, and keys with an empty value array are
        // skipped.
        Map<String, Object> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> entry : invocationContext.getParameterMap().entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().length > 0 && !exclude.contains(key)) {
                parameters.put(key, entry.getValue()[0]);
            }
        }
        invocationContext.setDisplayParameters(parameters);
        return result;
    }

    /**
     * Fewer names than parameters is allowed; only a surplus fails.
     */
    void checkParameters(List<String> parameters, Class<?>[] parameterTypes) {
        if (parameters.size() > parameterTypes.length) {
            throw new ContentApiException("Invalid number of parameters for operation " + name, OPERATION, name);
        }
    }

    /**
     * Rejects RawRequestParam combined with other parameters, because invoke only fills it when it
     * is the sole parameter.
     */
    private void validate(Class<?>[] parameterTypes) {
        boolean isRawRequestParam = false;
        for (Class<?> parameterType : parameterTypes) {
            if (RawRequestParam.class.equals(parameterType)) {
                isRawRequestParam = true;
                break;
            }
        }
        if (isRawRequestParam && parameterTypes.length > 1) {
            throw new ContentApiException("operation invoke with RawRequestParam has multiple args", OPERATION, this.name);
        }
    }

    @Override
    public boolean requiresPassword() {
        // A method without the annotation requires no password.
        return operation != null && operation.requiresPassword();
    }

    @Override
    public String[] getAccessRoles() {
        // A method without the annotation declares no access roles.
        return operation != null ? operation.accessRoles() : new String[0];
    }
}
