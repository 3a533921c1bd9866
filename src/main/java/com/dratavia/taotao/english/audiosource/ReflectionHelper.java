/*
 * Calls a method by name on an object through reflection, including non-public methods, and
 * returns its result, or null when lookup or invocation fails.
 */
package com.dratavia.taotao.english.audiosource;

import java.lang.reflect.Method;

public class ReflectionHelper {
    public static int state;
    public static int STATE_NONE = -1;
    public static int STATE_ERROR = -2;

    /**
     * 调用隐藏的方法
     */
    public static Object invokeDeclaredMethod(Object obj, String methodName,
                                              Class[] parameterTypes, Object[] parameters){
        Object result = null;
        try {
            // getDeclaredMethod searches only the object's runtime class, so a method declared in
            // a superclass is not found and null is returned.
            Method declaredMethod = obj.getClass().getDeclaredMethod(methodName, parameterTypes);
            declaredMethod.setAccessible(true);
            result = declaredMethod.invoke(obj, parameters);
        } catch (Exception e) {

        }

        return result;
    }
}
