/*
 * Orders Integer values ascending, puts null before every non-null value, and treats two nulls as
 * equal.
 */
package com.syrovia.common;

import java.util.Comparator;

/**
 * 整数升序比较器，null 最小。
 */
public class DzIntegerComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer a, Integer b) {
        if (a == null) return (b == null) ? 0 : -1;
        if (b == null) return 1;
        return Integer.compare(a, b);
    }
}
