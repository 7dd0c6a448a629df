/*
 * Keeps at most one toast on screen through the static sToast and sOwner fields, which are touched
 * only inside runOnMain, so every change to them runs on the main thread. The text and resource-id
 * overloads build a short toast and funnel into show(Toast, Activity), which cancels any other
 * current toast and records the new one with its owner. hide() clears it unconditionally, while
 * hide(Activity) clears it only when that same non-null activity showed it.
 */
package com.syrovia.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示信息。同一时间只显示一个：新的提示取代正在显示的提示。可以在任意线程调用，在主线程显示。
 */
public final class DzToast {

    private DzToast() {
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    // 正在显示的提示，以及显示它的 Activity（没有时为 null）
    private static Toast sToast;
    private static Activity sOwner;

    /**
     * Runs r at once when already on the main thread, so a show followed by a hide on that thread
     * keep their order; from other threads it is queued on sHandler.
     */
    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sHandler.post(r);
        }
    }

    public static Toast makeText(Activity activity, String text, int duration) {
        Context context = (activity != null) ? activity : DzApplication.getContext();
        return Toast.makeText(context, text, duration);
    }

    /**
     * 显示已经创建好的提示，并记下它属于 activity（hide(activity) 时隐藏）。
     */
    public static void show(final Toast toast, final Activity activity) {
        if (toast == null) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Showing the toast that is already current does not cancel it; only a different
                // toast replaces it.
                if (sToast != null && sToast != toast) sToast.cancel();
                sToast = toast;
                sOwner = activity;
                toast.show();
            }
        });
    }

    public static void show(final Context context, final CharSequence text) {
        if (DzString.isEmpty(text)) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Context c = (context != null) ? context : DzApplication.getContext();
                if (c == null) return;
                // Text toasts use the application context and a null owner, so hide(Activity)
                // never removes them; only hide() or a newer toast does.
                show(Toast.makeText(c.getApplicationContext(), text, Toast.LENGTH_SHORT), null);
            }
        });
    }

    public static void show(Context context, int resId) {
        Context c = (context != null) ? context : DzApplication.getContext();
        if (c == null) return;
        // The resource string is resolved on the caller's thread before the hand-off; an empty
        // result is dropped by the text overload.
        show(c, c.getString(resId));
    }

    public static void show(CharSequence text) {
        show((Context) null, text);
    }

    public static void show(String text) {
        show((Context) null, text);
    }

    public static void show(int resId) {
        show((Context) null, resId);
    }

    /**
     * 隐藏正在显示的提示。
     */
    public static void hide() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sToast != null) sToast.cancel();
                sToast = null;
                sOwner = null;
            }
        });
    }

    /**
     * 隐藏由 activity 显示的提示。
     */
    public static void hide(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sToast != null && activity != null && sOwner == activity) {
                    sToast.cancel();
                    sToast = null;
                    sOwner = null;
                }
            }
        });
    }
}
