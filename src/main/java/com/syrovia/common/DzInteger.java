/*
 * Wraps a mutable int and supplies static helpers to parse integers without throwing, to pad them
 * with leading zeros, and to join or split unsigned byte values.
 */
package com.syrovia.common;

/**
 * 整数解析、格式化和字节转换函数；同时也是一个可修改的整数对象（value）。
 */
public class DzInteger {

    public int value;

    public DzInteger() {
        this(0);
    }

    public DzInteger(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    /**
     * 解析整数：Number 取其整数部分，字符串去掉首尾空白后按十进制解析（可带正负号）。
     *
     * @return 解析失败或 o 为 null 时返回 null。
     */
    public static DzInteger parse(Object o) {
        if (o == null) return null;
        if (o instanceof DzInteger) return new DzInteger(((DzInteger) o).value);
        // intValue truncates toward zero, so 3.9 gives 3. Text with a fraction, such as 1.5, fails
        // parseInt and yields null.
        if (o instanceof Number) return new DzInteger(((Number) o).intValue());
        String s = o.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new DzInteger(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 解析整数，失败时返回 def。
     */
    public static int parse(Object o, int def) {
        DzInteger i = parse(o);
        return (i != null) ? i.value : def;
    }

    public static String toString(int value) {
        return Integer.toString(value);
    }

    /**
     * 按指定的最少位数输出，不足时前面补0，如 toString(7, 3) 得到 "007"。
     */
    public static String toString(int value, int length) {
        // The sign goes before the zeros and does not count toward length: toString(-7, 3) gives
        // -007.
        String s = Integer.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        if (value < 0) sb.append('-');
        for (int i = s.length(); i < length; i++) sb.append('0');
        return sb.append(s).toString();
    }

    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    /**
     * 无符号字节值（0 ~ 255）。
     */
    public static int toInteger(byte b) {
        return b & 0xFF;
    }

    /**
     * 两个字节组成的无符号整数，high 在前。
     */
    public static int toInteger(byte high, byte low) {
        // Example: high 0x01 and low 0xFF give 0x01FF = 511. The masks keep a negative byte from
        // spreading its sign bits.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * 字节数组（最多4个字节）组成的整数。
     *
     * @param bigEndian true 时第一个字节为最高位，否则第一个字节为最低位。
     */
    public static int toInteger(byte[] bs, boolean bigEndian) {
        if (bs == null) return 0;
        int value = 0;
        // Only the first four bytes are read. For {0x01, 0x02}, big-endian gives 0x0102 = 258.
        // Little-endian reads index 1 and then index 0, giving 0x0201 = 513. An empty array gives
        // 0.
        int n = Math.min(bs.length, 4);
        for (int i = 0; i < n; i++) {
            int b = bs[bigEndian ? i : n - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    public static byte lowByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static byte highByte(int value) {
        // Takes bits 8 to 15; together with lowByte it splits the low 16 bits into the two
        // arguments of toInteger(high, low).
        return (byte) ((value >> 8) & 0xFF);
    }
}
