// Stand-in for the Facebook SDK 3 internal helpers (the SDK is not rebuilt here). Called members
// only: quiet reflection that gives null where the real lookup or call fails.
package com.facebook.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Utility {
    private Utility() {
    }

    public static Method getMethodQuietly(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Method getMethodQuietly(String className, String methodName, Class<?>... parameterTypes) {
        try {
            return getMethodQuietly(Class.forName(className), methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Object invokeMethodQuietly(Object receiver, Method method, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }
}
