/*
 * Reads configuration values stored as string resources and converts them to booleans, a three-way
 * state, strings, integers, floats, colours or enum constants. Every getter fetches the raw text
 * through DzResource.getString and returns the caller's default when the text is missing or cannot
 * be parsed; colours are read directly through DzResource.getColor.
 */
package com.syrovia.common;

import android.text.TextUtils;

import com.syrovia.view.DzResource;

/**
 * 配置项读取接口
 */
public abstract class DzConfig {

    /**
     * Three-way switch that getTriple reads either from a leading digit 0, 1 or 2 or from a
     * constant name.
     */
    public enum TripleState {
        No,
        Yes,
        Triple
    }

    public static boolean getBool(int resId) {
        return DzBoolean.valueOf(DzResource.getString(resId));
    }

    public static boolean getBool(int resId, boolean bDef) {
        return DzBoolean.valueOf(DzResource.getString(resId), bDef);
    }

    public static TripleState getTriple(int resId) {
        return getTriple(resId, TripleState.No);
    }

    public static TripleState getTriple(int resId, TripleState def) {
        String s = DzResource.getString(resId);
        if (TextUtils.isEmpty(s))
            return def;

        // When the first character is a digit, only that character is examined, so "10" yields Yes
        // and "7" yields the default; text starting with a letter is matched as a whole constant
        // name by DzEnum.valueOf.
        char c0 = s.charAt(0);
        if (Character.isDigit(c0)) {
            switch (c0) {
                case '0':
                    return TripleState.No;
                case '1':
                    return TripleState.Yes;
                case '2':
                    return TripleState.Triple;
                default:
                    return def;
            }

        }
        return DzEnum.valueOf(TripleState.class, s, def);
    }

    public static String getString(int resId) {
        return getString(resId, null);
    }

    public static String getString(int resId, String def) {
        String s = DzResource.getString(resId);
        // Only a null resource text gives def; an empty string is returned as is.
        return (s != null) ? s : def;
    }

    public static int getInteger(int resId) {
        return getInteger(resId, 0);
    }

    public static int getInteger(int resId, int def) {
        String s = DzResource.getString(resId);
        if (TextUtils.isEmpty(s))
            return def;

        DzInteger i = DzInteger.parse(s);
        return (i != null) ? i.value : def;
    }

    public static float getFloat(int resId) {
        return getFloat(resId, 0);
    }

    public static float getFloat(int resId, float def) {
        String s = DzResource.getString(resId);
        if (TextUtils.isEmpty(s))
            return def;

        DzFloat f = DzFloat.parse(s);
        return (f != null) ? f.value : def;
    }

    public static int getColor(int resId) {
        return DzResource.getColor(resId);
    }

    public static <T extends Enum<T>> T getEnum(T[] values, int resId) {
        return getEnum(values, resId, null);
    }

    public static <T extends Enum<T>> T getEnum(T[] values, int resId, T def) {
        // The default's constant name is passed as the fallback text, so a missing resource
        // resolves back to def by name.
        return DzEnum.valueOf(values, getString(resId, (def == null) ? null : def.toString()), def);
    }
}
