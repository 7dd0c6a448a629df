package com.syrovia.common;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 解除 Android 9 以后对隐藏 API 反射访问的限制（通过 VMRuntime.setHiddenApiExemptions 豁免全部签名）。
 */
public final class ReflectionLimit {

    private ReflectionLimit() {
    }

    /**
     * @return 成功解除（或系统没有限制）时返回 true。
     */
    public static boolean clearLimit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;
        try {
            // Calls through Method.invoke on Class methods, so the caller is the framework and the
            // lookups themselves are not blocked.
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", new Class[0]);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions",
                    new Class[]{String[].class});
            Object runtime = getRuntime.invoke(null);
            setExemptions.invoke(runtime, new Object[]{new String[]{"L"}});
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
