/*
 * Wraps a mutable float and supplies static helpers that format, compare and parse floats. The
 * formatting and comparing helpers build a BigDecimal from the shortest decimal text of the value,
 * so the float's binary noise never reaches the digits. Instance toString, equals and hashCode all
 * work at getDecimalLength() places. hashCode uses the same scaled long that compare uses, so
 * values that compare equal at that precision also hash alike. Parsing returns null instead of
 * throwing, and the two-argument form turns that null into a default.
 */
package com.syrovia.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 浮点数解析、格式化函数；同时也是一个可修改的浮点数对象（value）。
 */
public class DzFloat {

    /**
     * Public and mutable; changing it in place also changes the results of equals and hashCode.
     */
    public float value;

    public DzFloat() {
        this(0f);
    }

    public DzFloat(float value) {
        this.value = value;
    }

    /**
     * Narrowed to float, so digits beyond float precision are lost here.
     */
    public DzFloat(double value) {
        this.value = (float) value;
    }

    public DzFloat(int value) {
        this.value = value;
    }

    /**
     * 复制另一个对象的值，other 为 null 时值为 0。
     */
    public DzFloat(DzFloat other) {
        this.value = (other == null) ? 0f : other.value;
    }

    /**
     * 转换为字符串时使用的小数位数。
     */
    public int getDecimalLength() {
        // Overriding this changes the precision of toString(), equals and hashCode together, which
        // keeps them consistent.
        return 6;
    }

    /**
     * 按指定小数位数输出（四舍五入，保留末尾的0）。
     */
    public String toString(int decimalLength) {
        return toString(value, decimalLength);
    }

    /**
     * 按 getDecimalLength() 位小数输出，去掉末尾的0，如 1.5、2。
     */
    @Override
    public String toString() {
        // Rounding comes first and trailing zeros are stripped afterwards: 1.5f formats as
        // 1.500000 and becomes 1.5, and 2f becomes 2.
        return stripZeros(toString(value, getDecimalLength()));
    }

    /**
     * 在 getDecimalLength() 位小数的精度上比较。
     */
    public boolean equals(double d) {
        // value goes through Float.toString first, so 0.1f is compared as 0.1 rather than as its
        // longer double expansion.
        return equals(Double.parseDouble(Float.toString(value)), d, getDecimalLength());
    }

    @Override
    public boolean equals(Object o) {
        // A DzFloat is unwrapped to its float and handled by the Float branch; other Number types
        // such as Integer go through doubleValue.
        if (o instanceof DzFloat) o = ((DzFloat) o).value;
        if (o instanceof Float) return equals(Double.parseDouble(o.toString()));
        if (o instanceof Number) return equals(((Number) o).doubleValue());
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same scaled long as compare, so two objects that are equal under
        // equals(Object) get the same hash.
        return Long.hashCode(scaled(Double.parseDouble(Float.toString(value)), getDecimalLength()));
    }

    private static String stripZeros(String s) {
        // Only text that contains a decimal point is trimmed, so integer text such as 100 keeps
        // its zeros. A '.' left at the end is dropped as well.
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0') end--;
            if (s.charAt(end - 1) == '.') end--;
            s = s.substring(0, end);
        }
        return "-0".equals(s) ? "0" : s;
    }

    public static String toString(float value, int decimalLength) {
        // NaN and infinities have no BigDecimal form, so they are returned as Float.toString text.
        if (Float.isNaN(value) || Float.isInfinite(value)) return Float.toString(value);
        // Rounded from the shortest decimal form of the float, so 12.345f gives 12.35.
        return round(Float.toString(value), decimalLength).toPlainString();
    }

    public static String toString(double value, int decimalLength) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        return round(Double.toString(value), decimalLength).toPlainString();
    }

    private static BigDecimal round(String decimal, int decimalLength) {
        // A negative decimalLength is treated as 0. HALF_UP rounds halves away from zero, so -2.5
        // at 0 places gives -3.
        return new BigDecimal(decimal).setScale(Math.max(decimalLength, 0), RoundingMode.HALF_UP);
    }

    private static long scaled(double value, int decimalLength) {
        // Gives the unscaled integer at that scale: 1.5 at 6 places is 1500000. Comparing these
        // longs therefore compares the values as rounded to that many places.
        return round(Double.toString(value), decimalLength).unscaledValue().longValue();
    }

    /**
     * 按指定的小数位数四舍五入后比较是否相等。
     */
    public static boolean equals(double a, double b, int decimalLength) {
        return compare(a, b, decimalLength) == 0;
    }

    public static boolean equals(float a, float b, int decimalLength) {
        return compare(Double.parseDouble(Float.toString(a)), Double.parseDouble(Float.toString(b)), decimalLength) == 0;
    }

    /**
     * 按指定的小数位数四舍五入后比较，返回 -1、0 或 1。
     */
    public static int compare(double a, double b, int decimalLength) {
        // Example at 2 places: 1.004 and 1.0049 both scale to 100 and compare equal, while 1.005
        // scales to 101.
        long la = scaled(a, decimalLength), lb = scaled(b, decimalLength);
        return la < lb ? -1 : (la > lb ? 1 : 0);
    }

    public static int compare(float a, float b, int decimalLength) {
        return compare(Double.parseDouble(Float.toString(a)), Double.parseDouble(Float.toString(b)), decimalLength);
    }

    /**
     * 解析浮点数：Number 直接取值，字符串去掉首尾空白后解析（接受 ',' 作为小数点）。
     *
     * @return 解析失败或 o 为 null 时返回 null。
     */
    public static DzFloat parse(Object o) {
        if (o == null) return null;
        if (o instanceof DzFloat) return new DzFloat(((DzFloat) o).value);
        if (o instanceof Number) return new DzFloat(((Number) o).doubleValue());
        String s = o.toString().trim();
        if (s.isEmpty()) return null;
        // A comma counts as the decimal point only when there is no '.'. So 1,5 parses as 1.5,
        // while 1,234.5 keeps its comma and fails to parse.
        if (s.indexOf(',') >= 0 && s.indexOf('.') < 0) s = s.replace(',', '.');
        try {
            double d = Double.parseDouble(s);
            // Java parses the texts NaN and Infinity, but they are refused here.
            if (Double.isNaN(d) || Double.isInfinite(d)) return null;
            // Hexadecimal and type-suffixed forms ("1f", "2d") are not numbers here.
            char last = s.charAt(s.length() - 1);
            if (!(Character.isDigit(last) || last == '.')) return null;
            return new DzFloat(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 解析浮点数，失败时返回 def。
     */
    public static float parse(Object o, float def) {
        DzFloat f = parse(o);
        // def is returned for every input that parse(Object) rejects, including null and blank
        // text.
        return (f != null) ? f.value : def;
    }
}
