/*
 * Three-way comparisons that return -1, 0 or 1; floats follow Float.compare, so NaN sorts above
 * everything and -0.0 below 0.0.
 */
package com.syrovia.common;

/**
 * 基本类型的比较函数，返回 -1、0 或 1。
 */
public final class DzComparator {

    private DzComparator() {
    }

    public static int compareTo(float a, float b) {
        return Float.compare(a, b) < 0 ? -1 : (Float.compare(a, b) > 0 ? 1 : 0);
    }

    public static int compareTo(long a, long b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }
}
