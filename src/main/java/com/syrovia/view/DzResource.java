/*
 * Reads strings, arrays, colors, drawables and dimensions through the application context's
 * Resources, so callers need no Context. Each accessor first calls getAppResources and returns a
 * neutral value (null, an empty array or 0) while the application context is unavailable. String
 * lookups also turn a missing resource into null.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.syrovia.common.DzApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 不依赖 Context 的应用资源访问（字符串、颜色、图片、尺寸、数组）。
 */
public class DzResource {

    /**
     * 应用的资源对象；应用尚未建立时为 null。
     */
    public static Resources getAppResources() {
        Context context = DzApplication.getContext();
        return context == null ? null : context.getResources();
    }

    public static String getString(int resId) {
        // The null array selects the varargs overload with no arguments, so the raw resource text
        // comes back unformatted.
        return getString(resId, (Object[]) null);
    }

    /**
     * 取显示的文字：Integer 为字符串资源 ID，其他对象取 toString()，null 为 null。
     */
    public static String getString(Object content) {
        if (content instanceof Integer) {
            return getString(((Integer) content).intValue());
        }
        return content == null ? null : content.toString();
    }

    /**
     * 取字符串；带参数时按 String.format 的格式化规则填入参数。资源不存在时返回 null。
     */
    public static String getString(int resId, Object... args) {
        Resources res = getAppResources();
        if (res == null) {
            return null;
        }
        try {
            String text = res.getString(resId);
            if (args == null || args.length == 0) {
                return text;
            }
            try {
                // Formatting uses the first locale of the current configuration, so
                // locale-sensitive output such as decimal separators follows the app's language.
                return String.format(res.getConfiguration().getLocales().get(0), text, args);
            } catch (java.util.IllegalFormatException e) {
                // 格式串与参数不符时，返回原文
                return text;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * 取以一个参数格式化的字符串模板。
     */
    public static String getStringT(int resId, String arg) {
        return getString(resId, arg);
    }

    /**
     * 取字符串，资源不存在或为空时返回 defValue。
     */
    public static String getStringWithDefaultValue(int resId, String defValue) {
        String text = getString(resId);
        // An empty string counts as missing, so a resource holding "" also yields defValue.
        return (text == null || text.isEmpty()) ? defValue : text;
    }

    public static String[] getStringArray(int resId) {
        Resources res = getAppResources();
        if (res == null) {
            return new String[0];
        }
        try {
            return res.getStringArray(resId);
        } catch (Resources.NotFoundException e) {
            return new String[0];
        }
    }

    /**
     * 取字符串数组的一列：每项以 '|' 分成多列时取第 column 列（从 0 起），不足时取该项整体。
     */
    public static List<String> getStringArray(int resId, int column) {
        List<String> result = new ArrayList<String>();
        for (String item : getStringArray(resId)) {
            // split drops trailing empty strings, so "A|" yields a single column and the whole
            // item "A|" is kept.
            String[] columns = item.split("\\|");
            // For "A|B|C", column 1 gives "B" and column 5 gives "A|B|C". An item without '|' is
            // returned whole whatever the column.
            result.add(column >= 0 && column < columns.length && columns.length > 1 ? columns[column] : item);
        }
        return result;
    }

    public static int getColor(int resId) {
        Resources res = getAppResources();
        // Without the application context the color is 0, which is fully transparent.
        return res == null ? 0 : res.getColor(resId, null);
    }

    public static Drawable getDrawable(int resId) {
        Resources res = getAppResources();
        return res == null ? null : res.getDrawable(resId, null);
    }

    public static float getDimension(int resId) {
        Resources res = getAppResources();
        return res == null ? 0 : res.getDimension(resId);
    }
}
