/*
 * Stores and reads settings in a private preferences file through one shared helper. When saving,
 * the runtime type of the value picks the typed SharedPreferences call; when reading, the type of
 * the default does. A value saved as one type only comes back when it is read with a default of
 * that type.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序设置的保存（SharedPreferences）。
 */
public final class DzSharedPreferences {

    private DzSharedPreferences() {
    }

    /**
     * 设置文件的名字。
     */
    public static final String FileName = "DzSharedPreferences";

    /**
     * 按值的类型（String、Integer、Long、Float、Boolean）保存和读取设置项。
     */
    public static class SharedPreferencesUtil {

        private static SharedPreferencesUtil sInstance;

        private final SharedPreferences mPreferences;

        private SharedPreferencesUtil(Context context) {
            mPreferences = context.getApplicationContext().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        }

        public static synchronized SharedPreferencesUtil getInstance(Context context) {
            // The context matters only on the first call; later calls return the instance bound to
            // the first context's application context.
            if (sInstance == null) sInstance = new SharedPreferencesUtil(context);
            return sInstance;
        }

        /**
         * 保存设置项，值的类型决定保存的方式；其它类型按字符串保存，null 删除该项。
         */
        public void saveData(String key, Object value) {
            SharedPreferences.Editor editor = mPreferences.edit();
            if (value == null) editor.remove(key);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, value.toString());
            // apply() updates the in-memory values at once and writes to disk in the background,
            // without reporting a result.
            editor.apply();
        }

        /**
         * 读取设置项，按 defValue 的类型读取；没有该项或类型不符时返回 defValue。
         */
        public Object getData(String key, Object defValue) {
            try {
                if (defValue instanceof Integer) return mPreferences.getInt(key, (Integer) defValue);
                if (defValue instanceof Long) return mPreferences.getLong(key, (Long) defValue);
                if (defValue instanceof Float) return mPreferences.getFloat(key, (Float) defValue);
                if (defValue instanceof Boolean) return mPreferences.getBoolean(key, (Boolean) defValue);
                // Also handles a null default. A stored Integer read with a String default throws
                // ClassCastException, which returns defValue.
                return mPreferences.getString(key, defValue == null ? null : defValue.toString());
            } catch (ClassCastException e) {
                return defValue;
            }
        }
    }
}
