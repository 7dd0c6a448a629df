/*
 * Shows, hides and queries the soft keyboard through the InputMethodManager obtained from
 * DzContext for the view's or activity's context. Each method ignores a null argument and treats a
 * missing manager as nothing to do (isActive then returns false).
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的显示和隐藏。
 */
public class DzSoftInput {

    public static void show(EditText editText) {
        if (editText == null) {
            return;
        }
        // Focus is requested first because the keyboard attaches to the focused view.
        editText.requestFocus();
        InputMethodManager imm = DzContext.getInputMethodManager(editText.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, so the
            // system may decline it or hide the keyboard more readily.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = DzContext.getInputMethodManager(editText.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        // The keyboard is hidden through the focused view's window; when no view has focus,
        // nothing is hidden.
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = DzContext.getInputMethodManager(activity, Context.INPUT_METHOD_SERVICE);
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * 软键盘当前是否在为该输入框输入。
     */
    public static boolean isActive(EditText editText) {
        if (editText == null) {
            return false;
        }
        InputMethodManager imm = DzContext.getInputMethodManager(editText.getContext(), Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.isActive(editText);
    }
}
