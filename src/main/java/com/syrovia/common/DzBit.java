/*
 * Tests, clears and sets flag bits in an int.
 */
package com.syrovia.common;

/**
 * 整数的位标志操作。
 */
public final class DzBit {

    private DzBit() {
    }

    public static boolean hasBit(int value, int bits) {
        // True only when every bit of the mask is set; a zero mask always gives true.
        return (value & bits) == bits;
    }

    public static int clrBit(int value, int bits) {
        return value & ~bits;
    }

    public static int setBit(int value, int bits, boolean set) {
        return set ? (value | bits) : (value & ~bits);
    }
}
