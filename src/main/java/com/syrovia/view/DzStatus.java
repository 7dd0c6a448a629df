/*
 * Lets the window draw behind the status bar and keeps title bars clear of it. initStatus, when
 * the DzConfig translucent-status flag is on (default true), sets the layout flags and pushes the
 * title view down by the status bar height. initMainStatus sets the same flags and makes the
 * status bar fully transparent.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import com.syrovia.common.DzConfig;

/**
 * 状态栏：透明状态栏下，标题栏向下让出状态栏的高度。
 */
public class DzStatus {

    public static int getStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int height = res.getDimensionPixelSize(id);
            if (height > 0) {
                return height;
            }
        }
        // Fallback for a missing or zero system dimension: 24 dp in pixels, rounded to the nearest
        // whole pixel; at density 3.0 that is 72.5, cast to 72.
        return (int) (24 * res.getDisplayMetrics().density + 0.5f);
    }

    /**
     * 透明状态栏时，标题栏加上状态栏高度的顶部留白（每个视图只加一次）。
     */
    public static void initStatus(View titleView, Activity activity) {
        if (titleView == null || activity == null || !DzConfig.getBool(R.string.dzview_translucent_statusbar, true)) {
            return;
        }
        // The tag marks a view that is already padded, so a repeated call does not add the height
        // a second time.
        if (Boolean.TRUE.equals(titleView.getTag(R.id.title_main))) {
            return;
        }
        titleView.setTag(R.id.title_main, Boolean.TRUE);
        layoutBehindStatusBar(activity);
        int height = getStatusBarHeight(activity);
        titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + height, titleView.getPaddingRight(), titleView.getPaddingBottom());
        // Only a fixed height grows; MATCH_PARENT and WRAP_CONTENT are negative and are left
        // alone. Example: a 144 px title with a 72 px status bar becomes 216 px, keeping its
        // content height below the new padding.
        if (titleView.getLayoutParams() != null && titleView.getLayoutParams().height > 0) {
            titleView.getLayoutParams().height += height;
        }
    }

    /**
     * 主界面：内容画到状态栏下面，状态栏的位置由 locationView 占住。
     */
    public static void initMainStatus(Activity activity, View locationView) {
        if (activity == null) {
            return;
        }
        layoutBehindStatusBar(activity);
        activity.getWindow().setStatusBarColor(0);
    }

    private static void layoutBehindStatusBar(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // OR-ing keeps any flags already set on the decor view.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
