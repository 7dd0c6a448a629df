/*
 * Reflection helpers that look up fields and methods by name, walking from the given class up
 * through its superclasses, make them accessible, and then read or invoke them. Every lookup or
 * access failure is swallowed and becomes null or a caller-given default, so callers check results
 * instead of catching exceptions. getField and getMethod feed getFieldObject and invokeMethod, and
 * the int and boolean readers are built on getFieldObject.
 */
package com.syrovia.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射相关函数：按名字读取字段、查找和调用方法。找不到或出错时返回默认值，不抛出异常。
 */
public final class DzClass {

    private DzClass() {
    }

    /**
     * cls 是否为 parent 或其子类（实现类）。
     */
    public static boolean isSubclassOf(Class<?> cls, Class<?> parent) {
        return cls != null && parent != null && parent.isAssignableFrom(cls);
    }

    /**
     * 包名或类名的最后一段，如 "com.example.app" 得到 "app"。
     */
    public static String getSimpleName(String name) {
        if (name == null) return null;
        // With no dot, lastIndexOf gives -1 and the whole name comes back; a name ending in a dot
        // gives "".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * 在 cls 及其父类中查找字段（包括私有字段），并设为可访问。
     */
    public static Field getField(Class<?> cls, String name) {
        // The declaration nearest to cls wins, so a subclass field hides a same-named superclass
        // field; a null cls gives null.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable e) {
                // try the super class
            }
        }
        return null;
    }

    /**
     * 在 cls 及其父类中查找方法（包括私有方法），并设为可访问。
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod matches parameter types exactly, with no widening or boxing,
                // so int.class and Integer.class find different methods.
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (Throwable e) {
                // try the super class
            }
        }
        return null;
    }

    public static Object invokeMethod(Method method, Object obj, Object... args) {
        if (method == null) return null;
        try {
            // A failed call, whether from a wrong obj, bad arguments or an exception thrown inside
            // the method, also ends as null, the same as a method that returns null.
            return method.invoke(obj, args);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 读取 obj 的字段（从 cls 开始查找），失败时返回 def。
     */
    public static Object getFieldObject(Class<?> cls, Object obj, String name, Object def) {
        Field f = getField(cls, name);
        if (f == null) return def;
        try {
            return f.get(obj);
        } catch (Throwable e) {
            return def;
        }
    }

    public static Object getFieldObject(Object obj, String name) {
        return obj == null ? null : getFieldObject(obj.getClass(), obj, name, null);
    }

    public static int getFieldInt(Class<?> cls, Object obj, String name, int def) {
        Object v = getFieldObject(cls, obj, name, null);
        // Any Number is narrowed with intValue, so a long or double field is truncated; a missing
        // field, a null value or a non-number gives def.
        return (v instanceof Number) ? ((Number) v).intValue() : def;
    }

    public static int getFieldInt(Object obj, String name) {
        return obj == null ? 0 : getFieldInt(obj.getClass(), obj, name, 0);
    }

    public static boolean getFieldBoolean(Object obj, String name) {
        Object v = getFieldObject(obj, name);
        // Only a Boolean true gives true; a null obj, a missing field or any other type gives
        // false.
        return (v instanceof Boolean) && (Boolean) v;
    }
}
