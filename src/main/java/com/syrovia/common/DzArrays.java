/*
 * Null-tolerant helpers for arrays, collections and maps: emptiness and size checks, membership
 * tests, type-checked map casting, array concatenation, clamped sub-ranges, copying, range
 * comparison and hex formatting. Null input is treated as empty or passed through rather than
 * throwing; indexes outside the arrays can still throw in copyTo and equals.
 */
package com.syrovia.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数组、集合相关函数（空值安全）。
 */
public final class DzArrays {

    private DzArrays() {
    }

    /**
     * 字节数组转为16进制字符串时，字节之间的分隔符。
     */
    public enum HexSeperator {
        /**
         * Only one separator is defined: hex digits with nothing between bytes.
         */
        None("");

        public final String seperator;

        HexSeperator(String seperator) {
            this.seperator = seperator;
        }
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length <= 0;
    }

    public static int size(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) return false;
        for (int v : array) {
            if (v == value) return true;
        }
        return false;
    }

    public static boolean containsIgnoreCase(String[] array, String value) {
        if (array == null) return false;
        for (String s : array) {
            if (DzString.equalsIgnoreCase(s, value)) return true;
        }
        return false;
    }

    /**
     * 集合中的第一个元素，集合为空时返回 null。
     */
    public static <T> T first(Collection<T> c) {
        if (c == null) return null;
        Iterator<T> it = c.iterator();
        // For unordered collections such as HashSet, the element returned follows iteration order,
        // not insertion order.
        return it.hasNext() ? it.next() : null;
    }

    /**
     * 当 o 是 Map，且键值、数值分别是 keyClass、valueClass 类型（或 null）时，返回该 Map，否则返回 null。
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> castMap(Object o, Class<K> keyClass, Class<V> valueClass) {
        if (!(o instanceof Map)) return null;
        // Every entry is checked, so the cost is linear in the map's size. An empty map passes for
        // any key and value classes.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            if (e.getKey() != null && !keyClass.isInstance(e.getKey())) return null;
            if (e.getValue() != null && !valueClass.isInstance(e.getValue())) return null;
        }
        // The cast is unchecked; the loop above is what makes it hold for the map's current
        // contents.
        return (Map<K, V>) o;
    }

    /**
     * 连接两个同类型的数组，返回新数组。任一为 null 时返回另一个。
     */
    public static Object combine(Object array1, Object array2) {
        if (array1 == null) return array2;
        if (array2 == null) return array1;
        int len1 = Array.getLength(array1);
        int len2 = Array.getLength(array2);
        // The result's component type comes from array1, so arraycopy throws if array2's elements
        // do not fit, for example an int[] combined with a long[].
        Object result = Array.newInstance(array1.getClass().getComponentType(), len1 + len2);
        System.arraycopy(array1, 0, result, 0, len1);
        System.arraycopy(array2, 0, result, len1, len2);
        return result;
    }

    /**
     * 取 [begin, end) 范围的子数组，范围越界时截到数组范围内。
     */
    public static byte[] subArray(byte[] array, int begin, int end) {
        if (array == null) return null;
        // Clamping example: for length 5, begin -2 and end 9 become [0, 5), while begin 4 and end
        // 2 give an empty array.
        if (begin < 0) begin = 0;
        if (begin > array.length) begin = array.length;
        if (end > array.length) end = array.length;
        if (end < begin) end = begin;
        byte[] result = new byte[end - begin];
        System.arraycopy(array, begin, result, 0, end - begin);
        return result;
    }

    /**
     * Clamps exactly like the byte[] version.
     */
    public static int[] subArray(int[] array, int begin, int end) {
        if (array == null) return null;
        if (begin < 0) begin = 0;
        if (begin > array.length) begin = array.length;
        if (end > array.length) end = array.length;
        if (end < begin) end = begin;
        int[] result = new int[end - begin];
        System.arraycopy(array, begin, result, 0, end - begin);
        return result;
    }

    /**
     * 把 src 的全部内容复制到 dst 的 dstPos 处。
     */
    public static void copyTo(byte[] dst, int dstPos, byte[] src) {
        if (src == null) return;
        copyTo(dst, dstPos, src, 0, src.length);
    }

    /**
     * 把 src 中 [srcBegin, srcEnd) 范围的内容复制到 dst 的 dstPos 处。
     */
    public static void copyTo(byte[] dst, int dstPos, byte[] src, int srcBegin, int srcEnd) {
        // Empty or reversed source ranges copy nothing. The dst range is not clamped, so arraycopy
        // throws if dstPos plus the length goes past dst.
        if (dst == null || src == null || srcEnd <= srcBegin) return;
        System.arraycopy(src, srcBegin, dst, dstPos, srcEnd - srcBegin);
    }

    /**
     * 比较两个数组 [begin, end) 范围的内容是否相同。
     */
    public static boolean equals(byte[] a, byte[] b, int begin, int end) {
        // Two nulls compare equal; exactly one null does not.
        if (a == null || b == null) return a == b;
        // An end past either array's length returns false rather than throwing. begin must not be
        // negative.
        if (end > a.length || end > b.length) return false;
        for (int i = begin; i < end; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * 字节数组转为小写16进制字符串。
     */
    public static String toString(byte[] data, HexSeperator sep) {
        if (data == null) return null;
        String s = (sep == null) ? "" : sep.seperator;
        StringBuilder sb = new StringBuilder(data.length * (2 + s.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(s);
            // Writes the high nibble, then the low nibble, each masked so negative bytes still
            // give two digits: (byte) 0xAB becomes "ab".
            sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(data[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
