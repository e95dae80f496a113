/*
 * Registers an OperationInvoker for each public method annotated with Operation on a content
 * class. It also registers one for a companion method whose name is the operation's name plus
 * "Form". With scanClass, each invoker resolves its target through the supplied provider at call
 * time; with scanObject, every invoker is bound to the given object. All invokers read extra
 * parameter names from the request parameter "fieldNames".
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.content.form.Form;

import java.lang.reflect.Method;

public class OperationScanner {

    public void scanClass(Class contentClass, String operationPackage, InvokerRegistry invokerRegistry,
                          InvokerInstanceProvider invokerInstanceProvider) {
        scan(null, contentClass, operationPackage, invokerRegistry, invokerInstanceProvider);
    }

    public void scanObject(Object contentGenerator, String operationPackage, InvokerRegistry invokerRegistry) {
        scan(contentGenerator, contentGenerator.getClass(), operationPackage, invokerRegistry, null);
    }


    private void scan(Object contentGenerator, Class<?> contentClass, String operationPackage,
                      InvokerRegistry invokerRegistry, InvokerInstanceProvider invokerInstanceProvider) {
        // getMethods covers public methods only, including inherited ones.
        for (Method method : contentClass.getMethods()) {
            if (method.getAnnotation(Operation.class) != null) {
                OperationInvoker operationInvoker = createOperationInvoker(invokerInstanceProvider, contentGenerator, operationPackage, method);
                invokerRegistry.register(operationInvoker.getName(), operationInvoker);
                // Example: operation "rename" looks for "renameForm". The first public method with
                // that name is used whatever its parameters, and it is registered even without the
                // annotation.
                Method formMethod = getMethod(contentClass, getFormMethodName(method));
                if (formMethod != null) {
                    if (Form.class.isAssignableFrom(formMethod.getReturnType())) {
                        OperationInvoker formInvoker = createOperationInvoker(invokerInstanceProvider, contentGenerator, operationPackage, formMethod);
                        invokerRegistry.register(formInvoker.getName(), formInvoker);
                    } else {
                        // A companion with the wrong return type aborts the scan; invokers
                        // registered before it stay registered.
                        throw new IncorrectContentDefinition("Form method '" + formMethod.getName() + "' must have return type '" + Form.class.getName() + "'");
                    }
                }
            }
        }
    }

    private Method getMethod(Class<?> contentClass, String name) {
        for (Method method : contentClass.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }

    private OperationInvoker createOperationInvoker(InvokerInstanceProvider invokerInstanceProvider, Object contentGenerator, String operationPackage, Method method) {
        if (invokerInstanceProvider == null) {
            // With no provider, each invocation targets the fixed object passed to scanObject.
            invokerInstanceProvider = invocationContext -> contentGenerator;
        }
        return new OperationInvoker(invokerInstanceProvider, operationPackage, method, "fieldNames");
    }

    static String getFormMethodName(Method method) {
        return method.getName() + "Form";
    }

    public interface InvokerRegistry {

        void register(String name, Invoker invoker);
    }
}
