package com.syrovia.view;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏和导航栏的着色。颜色为 0 时该栏不着色。
 */
public class SystemBarTintManager {
    private final boolean mTintStatusBar;
    private final boolean mTintNavigationBar;

    public SystemBarTintManager(Activity activity, boolean tintStatusBar, boolean tintNavigationBar) {
        mTintStatusBar = tintStatusBar;
        mTintNavigationBar = tintNavigationBar;
    }

    public void setSystemBarTintInfo(Activity activity, int statusColor, int navigationColor) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (mTintStatusBar && statusColor != 0) {
            window.setStatusBarColor(statusColor);
        }
        if (mTintNavigationBar && navigationColor != 0) {
            window.setNavigationBarColor(navigationColor);
        }
    }

    /**
     * @param fullWindow 为 true 时，标题栏已由 DzStatus 让出状态栏高度的界面，内容画到状态栏下面
     */
    public void setSystemBarTintInfo(Activity activity, int statusColor, int navigationColor, boolean fullWindow) {
        setSystemBarTintInfo(activity, statusColor, navigationColor);
        View title = activity.findViewById(R.id.title_main);
        if (fullWindow && title != null && Boolean.TRUE.equals(title.getTag(R.id.title_main))) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
