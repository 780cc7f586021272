package com.syrirex.sdk.core.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes an interface view of an object whose class does not implement it: each call goes to the
 * method of the same name and parameters of the target.
 */
public class ProxyBase {

    protected Object createProxy(Class<?> iface, final Class<?> targetClass, final Object target) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
            Method m = targetClass.getMethod(method.getName(), method.getParameterTypes());
            m.setAccessible(true);
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
