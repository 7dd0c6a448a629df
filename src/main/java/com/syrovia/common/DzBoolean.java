/*
 * Parses text into booleans, returning a default for unrecognized input, and also serves as a
 * mutable boolean holder through its public value field.
 */
package com.syrovia.common;

/**
 * 布尔值解析函数；同时也是一个可修改的布尔对象（value）。
 */
public class DzBoolean {

    public boolean value;

    public DzBoolean() {
    }

    public DzBoolean(boolean value) {
        this.value = value;
    }

    /**
     * 解析布尔值，无法识别时返回 false。
     */
    public static boolean parse(String s) {
        return parse(s, false);
    }

    /**
     * 解析布尔值（不区分大小写）："1"、"true"、"yes"、"y"、"on" 为 true；"0"、"false"、"no"、"n"、"off"
     * 为 false；其它数字非0为 true；null、空串和其它内容返回 def。
     */
    public static boolean parse(String s, boolean def) {
        if (s == null) return def;
        String t = s.trim();
        if (t.isEmpty()) return def;
        // The text is trimmed and lower-cased with the root locale, so " Yes " and "TRUE" both
        // match.
        switch (t.toLowerCase(java.util.Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
            case "y":
            case "on":
                return true;
            case "0":
            case "false":
            case "no":
            case "n":
            case "off":
                return false;
            default:
                // Other numbers go through DzInteger.parse, so "2" and "-1" give true; text it
                // cannot parse returns def.
                DzInteger i = DzInteger.parse(t);
                return (i != null) ? (i.value != 0) : def;
        }
    }

    public static boolean valueOf(String s) {
        return parse(s, false);
    }

    public static boolean valueOf(String s, boolean def) {
        return parse(s, def);
    }
}
