/*
 * Compares objects by value with null handling, or by reference.
 */
package com.syrovia.common;

/**
 * 对象比较函数（空值安全）。
 */
public final class DzObjectsUtils {

    private DzObjectsUtils() {
    }

    public static boolean equals(Object a, Object b) {
        // True for two nulls; a null first argument never reaches a call to equals.
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * 是否为同一个对象（比较引用）。
     */
    public static boolean sameObject(Object a, Object b) {
        return a == b;
    }
}
