package com.syrovia.common;

/**
 * 枚举解析函数。
 */
public final class DzEnum {

    private DzEnum() {
    }

    /**
     * 带有数值的枚举。
     */
    public interface ValueEnum {
        int value();
    }

    /**
     * 解析枚举值：o 为该枚举时直接返回；字符串按名字匹配（不区分大小写）；
     * 对 ValueEnum 类型，整数或整数字符串按 value() 匹配。无法匹配时返回 null。
     */
    public static <T extends Enum<T>> T valueOf(Class<T> cls, Object o) {
        if (cls == null || o == null) return null;
        return valueOf(cls.getEnumConstants(), o, null);
    }

    public static <T extends Enum<T>> T valueOf(Class<T> cls, String s, T def) {
        if (cls == null) return def;
        return valueOf(cls.getEnumConstants(), s, def);
    }

    public static <T extends Enum<T>> T valueOf(T[] values, String s, T def) {
        return valueOf(values, (Object) s, def);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Enum<T>> T valueOf(T[] values, Object o, T def) {
        if (values == null || o == null) return def;
        for (T v : values) {
            if (v == o) return v;
        }
        Integer number = null;
        if (o instanceof Number) {
            number = ((Number) o).intValue();
        } else {
            String s = o.toString().trim();
            if (s.isEmpty()) return def;
            for (T v : values) {
                if (v.name().equalsIgnoreCase(s)) return v;
            }
            DzInteger i = DzInteger.parse(s);
            if (i != null) number = i.value;
        }
        if (number != null) {
            for (T v : values) {
                if (v instanceof ValueEnum && ((ValueEnum) v).value() == number) return v;
            }
        }
        return def;
    }
}
