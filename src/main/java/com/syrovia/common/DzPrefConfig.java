/*
 * Keeps one lazily created instance bound to a private preferences file. It stores enum values by
 * their name and reads them back through DzEnum.valueOf with a default.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 SharedPreferences 中的程序配置项。
 */
public class DzPrefConfig {

    /**
     * 配置文件的名字。
     */
    public static final String FileName = "DzPrefConfig";

    private static DzPrefConfig sInstance;

    private final SharedPreferences mPreferences;

    private DzPrefConfig(Context context) {
        // Uses the application context so the single instance doesn't hold on to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(FileName, Context.MODE_PRIVATE);
    }

    public static synchronized DzPrefConfig getInstance() {
        // synchronized on the class, so concurrent first calls create only one instance.
        if (sInstance == null) sInstance = new DzPrefConfig(DzApplication.getContext());
        return sInstance;
    }

    /**
     * 读取枚举值（按名字保存），没有保存或不在 values 中时返回 def。
     */
    public <T extends Enum<T>> T getEnum(T[] values, String key, T def) {
        return DzEnum.valueOf(values, mPreferences.getString(key, null), def);
    }

    /**
     * 按名字保存枚举值（null 删除该项），调用返回值的 commit() 或 apply() 后生效。
     */
    public SharedPreferences.Editor putEnum(String key, Enum<?> value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Nothing is written until the caller calls commit or apply on the returned editor.
        return (value == null) ? editor.remove(key) : editor.putString(key, value.name());
    }
}
