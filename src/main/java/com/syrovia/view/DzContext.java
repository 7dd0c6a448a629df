/*
 * Resolves Contexts and system services. getActivity unwraps ContextWrapper layers until it
 * reaches an Activity, and getActiveContext prefers the application's top Activity over the
 * application Context. The service getters fall back to the application Context when given null,
 * and return null when the service is missing or has another type.
 */
package com.syrovia.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.inputmethod.InputMethodManager;

import com.syrovia.common.DzApplication;

/**
 * Context 及系统服务的获取。
 */
public class DzContext {

    public static Context getApplicationContext() {
        return DzApplication.getContext();
    }

    /**
     * 当前最上层的 Activity；没有时为应用的 Context。
     */
    public static Context getActiveContext() {
        Activity activity = DzApplication.getAppTopActivity();
        return activity != null ? activity : getApplicationContext();
    }

    /**
     * 沿 ContextWrapper 链找到所属的 Activity；没有时为 null。
     */
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Stops at a non-wrapper Context, since it has no base to follow.
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would make the walk loop forever, so the walk ends
            // here.
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    public static InputMethodManager getInputMethodManager(Context context, String name) {
        Object service = getSystemService(context, name);
        // The instanceof check also covers a null service and a name that resolves to a different
        // type, returning null instead of throwing ClassCastException.
        return service instanceof InputMethodManager ? (InputMethodManager) service : null;
    }

    public static ActivityManager getActivityManager(Context context, String name) {
        Object service = getSystemService(context, name);
        return service instanceof ActivityManager ? (ActivityManager) service : null;
    }

    private static Object getSystemService(Context context, String name) {
        if (context == null) {
            context = getApplicationContext();
        }
        return context == null ? null : context.getSystemService(name);
    }
}
