/*
 * Identifies the device vendor and OS from Build fields and, through reflection, from a hidden
 * system property reader and a vendor build class. Each reflective lookup falls back to an empty
 * string or false when the class or method is missing.
 */
package com.syrovia.common;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 设备系统（华为、鸿蒙）的识别。
 */
public final class DzOS {

    private DzOS() {
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection, and
            // any failure yields an empty string.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 设备的市场名称（如 "HUAWEI Mate 40 Pro"），没有时返回 null。
     */
    public static String getMarketingName() {
        String name = getSystemProperty("ro.config.marketing_name");
        return DzString.isTrimEmpty(name) ? null : name.trim();
    }

    private static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 是否为华为 Mate 系列手机（按市场名称或型号判断）。
     */
    public static boolean isHuaweiMatePhone() {
        if (!isHuawei()) return false;
        String name = DzString.noNull(getMarketingName()) + " " + DzString.noNull(Build.MODEL);
        // Lowercased with Locale.ROOT so the match doesn't depend on the device language. The
        // model is included because the marketing name may be absent.
        return name.toLowerCase(Locale.ROOT).contains("mate");
    }

    /**
     * 是否为鸿蒙系统。
     */
    public static boolean isHarmonyOs() {
        try {
            // This class exists only on some vendor builds; on other devices Class.forName throws
            // and the result is false.
            Class<?> cls = Class.forName("com.huawei.system.BuildEx");
            Object brand = cls.getMethod("getOsBrand").invoke(null);
            // String.valueOf turns a null brand into the text null, which doesn't match.
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }
}
