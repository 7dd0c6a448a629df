/*
 * Reads the screen density and pixel size from the display metrics of a context, falling back to
 * the application context when null is passed. It also sets up an EditText for single-line text or
 * decimal input, with an optional digits-only filter.
 */
package com.syrovia.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;

/**
 * 屏幕尺寸和输入框的辅助函数。
 */
public final class DzHelp {

    private DzHelp() {
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the application-wide context, so these helpers can be
        // called without a view at hand.
        Context c = (context != null) ? context : DzApplication.getContext();
        return c.getResources().getDisplayMetrics();
    }

    /**
     * 屏幕密度（1dp 对应的像素数）。
     */
    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    /**
     * 屏幕宽度（像素）。
     */
    public static int getWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /**
     * 屏幕高度（像素）。
     */
    public static int getHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * 设置单行输入框的提示、内容（光标在末尾）和输入类型。
     *
     * @param isNumber 为 true 时只能输入数字（含小数点）
     */
    public static void setEditText(EditText editText, String hint, String text, boolean isNumber) {
        if (editText == null) return;
        editText.setSingleLine(true);
        editText.setHint(DzString.noNull(hint));
        editText.setInputType(isNumber
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        editText.setText(DzString.noNull(text));
        // Runs after setText so the caret lands at the end of the new content and not at the
        // start.
        editText.setSelection(editText.length());
    }

    /**
     * 设置输入过滤：onlyDigits 为 true 时只接受数字 0 ~ 9，为 false 时去掉过滤。
     */
    public static void setEditTextFilter(EditText editText, boolean onlyDigits) {
        if (editText == null) return;
        if (!onlyDigits) {
            // setFilters replaces the whole filter array. This line, and the digits filter below,
            // therefore also remove any filter set earlier, such as a length limit.
            editText.setFilters(new InputFilter[0]);
            return;
        }
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c >= '0' && c <= '9') sb.append(c);
            }
            // Returning null keeps the inserted text as typed; otherwise only its digits are
            // inserted, so pasting 12a3 inserts 123.
            return (sb.length() == end - start) ? null : sb;
        }});
    }
}
