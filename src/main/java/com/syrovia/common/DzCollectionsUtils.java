/*
 * Emptiness checks that count a null collection or map as empty, the same as one with no elements.
 */
package com.syrovia.common;

import java.util.Collection;
import java.util.Map;

/**
 * 集合相关函数（空值安全）。
 */
public final class DzCollectionsUtils {

    private DzCollectionsUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
