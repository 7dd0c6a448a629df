/*
 * Base class for screens that links each screen to shared application hooks, an optional progress
 * listener, a title bar, system bar colors and a stack of popup views. A listener given to a
 * static show or showForResult call is parked in a static field and taken by the next DzActivity
 * whose onCreate runs. That screen then forwards its lifecycle and result events to the listener
 * until onDestroy clears it. Title and option setters all look up children of the view with id
 * title_main through findTitleViewById, so they need a layout that contains it. System bar colors
 * are applied when the window attaches and again when it regains focus, and resources are held at
 * font scale 1 and the application's chosen locale.
 */
package com.syrovia.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzClass;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * 所有界面都基于此类
 */
public abstract class DzActivity extends CmActivity implements View.OnClickListener
{
    public static final DzLog Log = DzLog.getLog("DzActivity");
    public static final boolean DEBUG = false;

    /**
     * Created lazily by setupLegacySystemBar and set back to null in onCreate and onDestroy;
     * onWindowFocusChanged treats a non-null value as the sign that bar tinting has already been
     * set up for this window.
     */
    protected SystemBarTintManager mSystemBarTintManager = null;

    /**
     * Initial wait in milliseconds before hideFragments first checks whether the popped fragments
     * are gone; later checks repeat every 10 ms.
     */
    public static final long AutoCommitDelayMillis = 50L;

    /**
     * Cached result of getResources; onConfigurationChanged sets it back to null when the new font
     * scale is not 1, so the next call rebuilds it.
     */
    protected Resources mResources;

    /**
     * Cached answer of isIOSStyle: 0 means not yet known, 1 means the layout has title_main_ios, 2
     * means it does not.
     */
    protected int mIOSStyle;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only a press starts the keyboard check, and it runs before dispatch so focus is cleared
        // before the touched view reacts. Other actions go straight to the window's view tree, and
        // onTouchEvent runs only when the window does not consume them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 隐藏键盘
            View v = getCurrentFocus();
            // isShouldHideInput returns false when nothing has focus, so v is non-null inside this
            // branch.
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = DzContext.getInputMethodManager(this, INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 如果还存在，先处理完成Touch事件
        return (getWindow().superDispatchTouchEvent(ev)) || onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * rectangle in window coordinates. The comparisons are strict, so a touch exactly on an edge
     * counts as outside. Example: an EditText at left 0 and 100 wide gives right 100; a press at x
     * 150 fails x < 100, so the keyboard is hidden. A null view is not an EditText and yields
     * false.
     */
    protected static boolean isShouldHideInput(View v, MotionEvent event)
    {
        if ((v instanceof EditText)) {
            int[] leftTop = {
                0,
                0
            };
            //  获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left) || !(event.getX() < right) || !(event.getY() > top) || !(event.getY() < bottom);
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * Single hand-off slot between the static show methods and the next onCreate: it is set just
     * before the start request, then moved into mProgressListener and cleared. If two screens are
     * started before either is created, the second listener replaces the first.
     */
    protected static OnProgressListener sProgressListener;
    /**
     * Listener for this screen's lifecycle and result events; null when none was handed over, and
     * cleared in onDestroy after onPrevDestroy.
     */
    protected OnProgressListener mProgressListener;

    /**
     * Starts the given class in a new task after parking the listener for that screen's onCreate.
     */
    public static void show(Class<?> activity, Context context, OnProgressListener progressListener)
    {
        Intent intent = new Intent();
        intent.setClass(context, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        show(intent, context, progressListener);
    }

    /**
     * The listener is stored even when context is null. In that case nothing starts and only an
     * error is logged, which leaves the listener parked for whichever DzActivity is created next.
     * setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
     */
    public static void show(Intent intent, Context context, OnProgressListener progressListener)
    {
        setOnProgressListener(progressListener);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != context) {
            context.startActivity(intent);
        } else {
            Log.e("", "DzActivity.show failed for %s", "null == context");
        }
    }

    public static void showForResult(Class<?> activity, Activity context, int requestCode, OnProgressListener progressListener)
    {
        Intent intent = new Intent();
        intent.setClass(context, activity);
        showForResult(intent, context, requestCode, progressListener);
    }

    /**
     * No new-task flag is set here, so the result returns to context's onActivityResult with
     * requestCode; context must not be null.
     */
    public static void showForResult(Intent intent, Activity context, int requestCode, OnProgressListener progressListener)
    {
        setOnProgressListener(progressListener);
        context.startActivityForResult(intent, requestCode);
    }

    protected static void setOnProgressListener(OnProgressListener progressListener)
    {
        sProgressListener = progressListener;
    }

    /**
     * Asks DzClass for this activity's field named mResultCode, with RESULT_CANCELED as the
     * fallback; onOk, onCancel and onDestroy use it to tell whether a result has been set.
     */
    public int getResultCode()
    {
        return DzClass.getFieldInt(DzActivity.class, this, "mResultCode", Activity.RESULT_CANCELED);
    }

    /**
     * The value comes back untyped, so only an Intent instance is returned; anything else,
     * including the null fallback, gives null.
     */
    public Intent getResultData()
    {
        Object intent = DzClass.getFieldObject(DzActivity.class, this, "mResultData", null);
        try {
            if (intent instanceof Intent) {
                return (Intent)intent;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Forwards every result to the listener after the superclass has handled it; a subclass
     * overriding this must call super for the listener to see the result.
     */
    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (Log.vEnabled()) {
            Log.v("", "%s.onActivityResult(..)", getClass().getSimpleName());
        }
        if (null != mProgressListener) {
            mProgressListener.onResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Passes the object through unchanged and returns the listener's answer, or false when there
     * is no listener.
     */
    public boolean onProgress(Object obj)
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onProgress(..)", getClass().getSimpleName());
        }
        return null != mProgressListener && mProgressListener.onProgress(this, obj);
    }

    /**
     * Marks the screen as successful before notifying the listener. A result code already set to
     * something other than RESULT_CANCELED, for example a custom code of 2, is left alone; only
     * the default canceled state becomes RESULT_OK.
     */
    @CallSuper
    public void onOk(Object result)
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onOk(..)", getClass().getSimpleName());
        }
        if (getResultCode() == RESULT_CANCELED) {
            setResult(RESULT_OK);
        }
        if (null != mProgressListener) {
            mProgressListener.onOk(this, result);
        }
    }

    /**
     * Resets any earlier result to RESULT_CANCELED, then notifies the listener. onDestroy also
     * calls this when the result is still canceled, so after an explicit call here the listener
     * hears onCancel a second time on destroy.
     */
    @CallSuper
    public void onCancel()
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onCancel()", getClass().getSimpleName());
        }
        if (getResultCode() != RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
        }
        if (null != mProgressListener) {
            mProgressListener.onCancel(this);
        }
    }

    public View getActRootView()
    {
        return DzView.getActRootView(this);
    }

    /**
     * Returns true when setup completes and false if any step throws. The legacy tint step always
     * runs, and the insets padding is added on top of it only when both the target SDK and the
     * device are API 35 or newer.
     */
    @TargetApi(29)
    public boolean setTranslucentSystemBar(int statusColor, int navigationColor, boolean isFullWindow)
    {
        try {
            // Android 10 启用透明导航栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Window window = getWindow();
                // Turns off the contrast scrim the system forces behind the navigation bar, so the
                // chosen color shows through.
                window.setNavigationBarContrastEnforced(false);
            }

            if (shouldUseWindowInsets()) {
                setupWindowInsets(navigationColor);
            }
            setupLegacySystemBar(statusColor, navigationColor, isFullWindow);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否应该使用新的 window padding 方式
     */
    private boolean shouldUseWindowInsets() {
        // Both values must reach API 35: a newer device running an app that targets an older SDK
        // keeps using the legacy path only.
        int targetSdkVer = DzApplication.getTargetSdkVersion();
        return (targetSdkVer >= Build.VERSION_CODES.VANILLA_ICE_CREAM) && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    /**
     * 使用新的 window padding 方式设置系统栏
     */
    public void setupWindowInsets(int navigationColor) {
        // Pads the content view itself so the layout sits clear of the system bars and the display
        // cutout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Each side takes the larger of the cutout inset and the system bar inset. Example: a
            // left cutout of 80 with a left bar of 0 gives left padding 80; a top cutout of 0 with
            // a status bar of 63 gives top padding 63.
            Insets condition = Insets.of(
                Math.max(displayCutout.left, insets.left),
                Math.max(displayCutout.top, insets.top),
                Math.max(displayCutout.right, insets.right),
                Math.max(displayCutout.bottom, insets.bottom));
            v.setPadding(condition.left, condition.top, condition.right, condition.bottom);

            // 返回空的WindowInsetsCompat以停止进一步的处理
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * 使用传统方式设置系统栏
     */
    private void setupLegacySystemBar(int statusColor, int navigationColor, boolean isFullWindow) {
        // The manager is created once per screen and reused by later calls, such as the ones from
        // onWindowFocusChanged.
        if (mSystemBarTintManager == null) {
            mSystemBarTintManager = new SystemBarTintManager(this, true, true);
        }

        if (isFullWindow) {
            mSystemBarTintManager.setSystemBarTintInfo(this, statusColor, navigationColor, true);
        } else {
            mSystemBarTintManager.setSystemBarTintInfo(this, statusColor, navigationColor);
        }
    }

    /**
     * Derives both colors from configuration and always applies them as full window; any throwable
     * is logged and reported as false.
     */
    public boolean setTranslucentSystemBar()
    {
        try {
            // A status color of 0 is passed when the translucent status bar setting is off.
            int statusColor = DzConfig.getBool(R.string.dzview_translucent_statusbar, true) ? onStatusBarColor() : 0;
            int navigationColor;
            // Three states for the navigation bar: Yes uses onNavigationBarColor, Triple, which is
            // the default, copies the status bar color, and No or anything else gives 0.
            switch (DzConfig.getTriple(R.string.dzview_translucent_navigationbar, DzConfig.TripleState.Triple)) {
            case Yes:
                navigationColor = onNavigationBarColor();
                break;
            case Triple:
                navigationColor = statusColor;
                break;
            case No:
            default:
                navigationColor = 0;
                break;
            }
            return setTranslucentSystemBar(statusColor, navigationColor, true);
        } catch (Throwable e) {
            Log.e("", "%s.setTranslucentSystemBar() failed!", this.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * 获取状态栏背景颜色
     * @return 状态栏背景颜色
     */
    protected int onStatusBarColor()
    {
        // An id of 0 makes findTitleViewById return the title bar container itself, so a plain
        // color background on it becomes the status bar color. Any other background, or a missing
        // title bar, falls back to the resource color.
        View topView = findTitleViewById(0);
        if (null != topView && topView.getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable)topView.getBackground()).getColor();
        }
        return getResources().getColor(R.color.background_titlebar);
    }

    /**
     * 获取底部导航栏颜色
     * @return 底部导航栏颜色
     */
    protected int onNavigationBarColor()
    {
        return getResources().getColor(R.color.DZ_BASE_COLOR);
    }

    /**
     * 不使用系统统一的配置，解决APP在某些版本中的字体不一致的问题
     */
    @Override
    public Resources getResources()
    {
        // The first call stores the application-wide resources from DzResource. Only when those
        // are null does it use this activity's own resources, first switching their locale to the
        // application's chosen one if it differs.
        if (null != mResources) {
            return mResources;
        }
        mResources = DzResource.getAppResources();
        if (mResources == null) {
            Resources res = super.getResources();
            if (null != res) {
                Configuration config = res.getConfiguration();
                if (null != config && !Objects.equals(config.locale, DzApplication.getActualLocale())) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    config.locale = DzApplication.getActualLocale();
                    res.updateConfiguration(config, dm);
                }
            }
            mResources = res;
        }
        // Runs only while the cache is being built, since a cached value returns above. Any font
        // scale off 1 by at least 0.001, such as 1.15, replaces the whole configuration with
        // defaults, which brings the scale back to 1 so text ignores the system font size setting.
        if (Math.abs(mResources.getConfiguration().fontScale - 1.0f) >= 0.001) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
        }
        return mResources;
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);

        // A saved state restarts the whole application instead of restoring this screen, so it is
        // not handed on and no fragment or dialog of the old screen is re-created. The return
        // only leaves this method, so a subclass's own onCreate still continues after
        // super.onCreate, and no listener is picked up.
        if (null != savedInstanceState) {
            DzApplication.restartApplication();
            return;
        }

        // Drops any manager, so the first setTranslucentSystemBar after the window attaches
        // creates a new one for this window.
        mSystemBarTintManager = null;

        // Moving the listener and clearing the static slot means each show call serves a single
        // screen creation. Because this runs inside a subclass's super.onCreate, the listener is
        // already in place before the subclass's own setup.
        mProgressListener = sProgressListener;
        sProgressListener = null;
        // 隐藏键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // savedInstanceState is always null from here on, since the non-null case returned above.
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityCreated(this, savedInstanceState);
        }

        if (Log.vEnabled()) {
            Log.v("", "%s.onCreate()", getClass().getSimpleName());
        }

        if (null != mProgressListener) {
            mProgressListener.onCreate(this, savedInstanceState);
        }
    }

    @CallSuper
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // dzPostCreate runs after the content view exists, so title bar lookups find their views,
        // and it runs before the listener's onPostCreate.
        super.onPostCreate(savedInstanceState);

        dzPostCreate(savedInstanceState);

        if (null != mProgressListener) {
            mProgressListener.onPostCreate(this, savedInstanceState);
        }
    }

    /**
     * Subclasses may override this to change title bar setup; the default initializes the status
     * view and styles the back and title views.
     */
    protected void dzPostCreate(Bundle savedInstanceState)
    {
        // 初始化状态栏
        View titleView = findViewById(R.id.title_main);
        if (null != titleView) {
            DzStatus.initStatus(titleView, this);
        }

        View view = findTitleViewById(R.id.title_main_left);
        // Skipped when the left area is already clickable, so a click handler set by a subclass
        // during onCreate is kept.
        if (null != view && !view.isClickable()) {
            // A gray level above 128 from the status bar color selects the
            // foreground_titlebar_back color for the back icon and text; at 128 or below, the
            // layout's own colors stay. Both the icon and the text view must exist inside the left
            // area.
            if (DzBitmap.toGray(onStatusBarColor()) > 128) {
                ImageView back_icon = view.findViewById(R.id.title_backicon);
                TextView back_text = view.findViewById(R.id.title_backtext);
                back_icon.setImageTintList(ColorStateList.valueOf(DzResource.getColor(R.color.foreground_titlebar_back)));
                back_text.setTextColor(DzResource.getColor(R.color.foreground_titlebar_back));
            }
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onTitleLeftClick(v);
                }
            });
        }

        view = findTitleViewById(R.id.title_mainname);
        if (null != view) {
            // Uses the same gray threshold for the title text, which must be a TextView.
            if (DzBitmap.toGray(onStatusBarColor()) > 128) {
                ((TextView)view).setTextColor(DzResource.getColor(R.color.foreground_titlebar_title));
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Starting and stopping both call refreshVisibility(100) on the application, and the
        // listener is told after the application.
        if (Log.vEnabled()) {
            Log.v("", "%s.onStart()", getClass().getSimpleName());
        }
        super.onStart();
        DzApplication.refreshVisibility(100);
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityStarted(this);
        }
        if (null != mProgressListener) {
            mProgressListener.onStart();
        }
    }

    @Override
    protected void onResume()
    {
        // The listener hears onResume before the application's onActivityResumed.
        if (Log.vEnabled()) {
            Log.v("", "%s.onResume()", getClass().getSimpleName());
        }
        super.onResume();
        if (null != mProgressListener) {
            mProgressListener.onResume(this);
        }
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityResumed(this);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onRestart()
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onRestart()", getClass().getSimpleName());
        }
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onSaveInstanceState(..)", getClass().getSimpleName());
        }
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onRestoreInstanceState(..)", getClass().getSimpleName());
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow()
    {
        // System bar colors are first applied here, once the window is attached;
        // onWindowFocusChanged applies them again later.
        super.onAttachedToWindow();
        setTranslucentSystemBar();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // Any toast shown for this screen is hidden whenever a fragment attaches.
        if (Log.vEnabled()) {
            Log.v("", "%s.onAttachFragment.v4()", getClass().getSimpleName());
        }
        DzToast.hide(this);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes first to the popup stack, which may consume it, then pops a fragment back
        // stack entry, and otherwise leaves through performBack.
        if (Log.vEnabled()) {
            Log.v("", "%s.onBackPressed()", getClass().getSimpleName());
        }
        if (null != mPopupViews && mPopupViews.onBackPressed()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            performBack();
        }
    }

    /**
     * If the platform's back handling throws, the screen is finished directly instead.
     */
    public void performBack()
    {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        // The listener, the toast and the application are all handled before super.onPause.
        if (Log.vEnabled()) {
            Log.v("", "%s.onPause()", getClass().getSimpleName());
        }
        if (null != mProgressListener) {
            mProgressListener.onPause();
        }
        DzToast.hide(this);
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onStop()", getClass().getSimpleName());
        }
        DzApplication.refreshVisibility(100);
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityStopped(this);
        }
        if (null != mProgressListener) {
            mProgressListener.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Order matters here. onCancel runs first while the listener is still set, then
        // onPrevDestroy. Only after that are the listener and tint manager dropped, the
        // application told, and the superclass destroyed.
        if (Log.vEnabled()) {
            Log.v("", "%s.onDestroy()", getClass().getSimpleName());
        }
        // A screen that never called onOk or set a result is reported as canceled.
        if (getResultCode() == RESULT_CANCELED) {
            onCancel();
        }
        if (null != mProgressListener) {
            mProgressListener.onPrevDestroy(this);
        }
        mSystemBarTintManager = null;
        mProgressListener = null;
        if (DzApplication.sApp instanceof DzApplication) {
            ((DzApplication)DzApplication.sApp).onActivityDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * The default click handler only logs the id, using 0 for a null view; subclasses override it
     * to react.
     */
    @Override
    public void onClick(View v)
    {
        if (Log.vEnabled()) {
            Log.v("", "%s.onClick(%d)", getClass().getSimpleName(), null == v ? 0 : v.getId());
        }
    }

    /**
     * 左侧按钮点击事件，默认回到上级页面
     */
    public void onTitleLeftClick(View titleLeft)
    {
        onBackPressed();
    }

    /**
     * 右侧选项点击事件
     */
    public void onTitleOptionClick(View option)
    {
    }

    /**
     * 右侧选项2点击事件
     */
    public void onTitleOption2Click(View option)
    {
    }

    /**
     * 右侧选项3点击事件
     */
    public void onTitleOption3Click(View option)
    {
    }

    /**
     * A failed lookup leaves the cache at 0, so the next call tries again. Once 1 or 2 is stored,
     * the layout is not checked again, even if the content view changes.
     */
    public boolean isIOSStyle()
    {
        if (mIOSStyle == 0) {
            try {
                // 多保护一次
                mIOSStyle = null != DzView.findViewById(this, R.id.title_main_ios) ? 1 : 2;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mIOSStyle == 1;
    }

    /**
     * Unwraps a single level of ContextWrapper; any other context, including null, gives false.
     */
    public static boolean isIOSStyle(Context context)
    {
        if (context instanceof DzActivity) {
            return ((DzActivity)context).isIOSStyle();
        }
        if (context instanceof ContextWrapper) {
            Context base = ((ContextWrapper)context).getBaseContext();
            if (base instanceof DzActivity) {
                return ((DzActivity)base).isIOSStyle();
            }
        }

        return false;
    }

    /**
     * Compares the top activity of the most recent running task with this class's full name, so a
     * subclass instance matches only its own class name. Returns false when the service or the
     * task list is unavailable or empty.
     */
    public boolean isForeground()
    {
        final android.app.ActivityManager am = DzContext.getActivityManager(this, Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> appTasks = null == am ? null : am.getRunningTasks(1);
        if (null != appTasks && appTasks.size() > 0) {
            android.app.ActivityManager.RunningTaskInfo taskInfo = appTasks.get(0);
            ComponentName cn = null == taskInfo ? null : taskInfo.topActivity;
            return null != cn && DzString.equals(getClass().getName(), cn.getClassName());
        }
        return false;
    }

    /**
     * 设置标题
     */
    @Override
    public void setTitle(CharSequence title)
    {
        // The cast routes the text to setTitle(Object).
        setTitle((Object)title);
    }

    /**
     * 设置标题
     */
    @Override
    public void setTitle(int titleId)
    {
        // Boxing to Integer makes setTitle(Object) treat the value as a string resource id.
        setTitle(Integer.valueOf(titleId));
    }

    /**
     * 设置标题
     */
    public void setTitle(Object title)
    {
        // Sets the window title, then copies the same value into the title bar's TextView through
        // DzView.setViewContent. An Integer is treated as a resource id, and anything else is
        // passed as its toString.
        if (null == title) {
            super.setTitle(null);
        } else if (title instanceof Integer) {
            super.setTitle((Integer)title);
        } else {
            super.setTitle(title.toString());
        }

        TextView titleView = (TextView)findTitleViewById(R.id.title_mainname);
        DzView.setViewContent(titleView, title);
    }

    /**
     * 设置标题字体大小
     */
    public void setTitleSize(float size)
    {
        // Throws when the layout has no title_mainname view, as do the other title size and style
        // setters.
        TextView titleView = (TextView)findTitleViewById(R.id.title_mainname);
        titleView.setTextSize(size);
    }

    public void setTitleStyle(Typeface typeface)
    {
        TextView titleView = (TextView)findTitleViewById(R.id.title_mainname);
        titleView.setTypeface(typeface);
    }

    /**
     * 设置标题字体大小
     */
    public void setTitleSize(int unit, float size)
    {
        TextView titleView = (TextView)findTitleViewById(R.id.title_mainname);
        titleView.setTextSize(unit, size);
    }

    /**
     * 左侧图标
     */
    public void setTitleIcon(Object icon)
    {
        setTitleIcon(icon, null);
    }

    /**
     * 左侧图标
     */
    public void setTitleIcon(Object icon, View.OnClickListener listener)
    {
        // The icon goes into the title_mainicon image when it exists, otherwise into
        // title_backtext as a text view icon. The chosen view is shown only when content was
        // actually set.
        View view = findTitleViewById(R.id.title_mainicon);
        if (null != view) {
            view.setVisibility(!DzView.setViewContent((ImageView)view, icon) ? View.GONE : View.VISIBLE);
        } else if (null != (view = findTitleViewById(R.id.title_backtext))) {
            view.setVisibility(!DzView.setTextViewIcon((TextView)view, icon) ? View.GONE : View.VISIBLE);
        }
        // A listener is attached only when a view was found and is visible. It goes on the whole
        // left area when title_main_left exists, otherwise on the icon view itself.
        if (null == listener || null == view || view.getVisibility() != View.VISIBLE) {
            return;
        }
        View left = findTitleViewById(R.id.title_main_left);
        if (null != left) {
            view = left;
        }
        view.setOnClickListener(listener);
    }

    /**
     * 设置左侧返回文字
     */
    public void setBackText(Object text)
    {
        TextView view = (TextView)findTitleViewById(R.id.title_backtext);
        if (null != view) {
            // The back text is hidden when the content call reports that nothing was set.
            view.setVisibility(DzView.setViewContent(view, text) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置左侧返回文字
     */
    public void setBackText(Object text, boolean showIcon)
    {
        TextView tv = (TextView)findTitleViewById(R.id.title_backtext);
        ImageView iv = (ImageView)findTitleViewById(R.id.title_backicon);
        if (null != tv) {
            tv.setVisibility(DzView.setViewContent(tv, text) ? View.VISIBLE : View.GONE);
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the text does not
        // shift.
        iv.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBackIconOnly(int resId)
    {
        // Replaces the regular back area with the single title_backicon_only image; all four views
        // must exist in the title bar. The regular back icon becomes INVISIBLE, so its space is
        // kept.
        findTitleViewById(R.id.title_mainicon).setVisibility(View.GONE);
        findTitleViewById(R.id.title_backicon).setVisibility(View.INVISIBLE);
        findTitleViewById(R.id.title_backtext).setVisibility(View.GONE);
        ImageView iv = (ImageView)findTitleViewById(R.id.title_backicon_only);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(resId);
    }

    public void setBackIconOnly(int resId, int foregroundColor)
    {
        // Same as the single-argument form, plus a tint of foregroundColor on the new image.
        findTitleViewById(R.id.title_mainicon).setVisibility(View.GONE);
        findTitleViewById(R.id.title_backicon).setVisibility(View.INVISIBLE);
        findTitleViewById(R.id.title_backtext).setVisibility(View.GONE);
        ImageView iv = (ImageView)findTitleViewById(R.id.title_backicon_only);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(resId);
        iv.setImageTintList(ColorStateList.valueOf(foregroundColor));
    }

    /**
     * 设置自定义titleView级别的标题栏的主要文本标签(一般一个页面只有一个)
     */
    public void setTitleText(Object text)
    {
        setTitle(text);
    }

    /**
     * 右侧排列第一个文图标
     */
    public void setOptionIcon(Object icon)
    {
        setOptionIcon(icon, null);
    }

    /**
     * 右侧排列第一个图标
     */
    public void setOptionIcon(Object icon, View.OnClickListener listener)
    {
        // Works like setTitleIcon for the first right-hand slot: the title_opticon image is tried
        // first, then title_opttext as a text icon, and a listener goes on title_option when that
        // container exists.
        View opticon = findTitleViewById(R.id.title_opticon);
        if (null != opticon) {
            opticon.setVisibility(!DzView.setViewContent((ImageView)opticon, icon) ? View.GONE : View.VISIBLE);
            opticon.refreshDrawableState();
        } else if (null != (opticon = findTitleViewById(R.id.title_opttext))) {
            opticon.setVisibility(!DzView.setTextViewIcon((TextView)opticon, icon) ? View.GONE : View.VISIBLE);
        }
        if (null == listener || null == opticon || opticon.getVisibility() != View.VISIBLE) {
            return;
        }
        View option = findTitleViewById(R.id.title_option);
        if (null != option) {
            opticon = option;
        }
        opticon.setOnClickListener(listener);
    }

    /**
     * 右侧排列第一个文字
     * 默认是隐藏的
     */
    public void setOptionText(Object text)
    {
        setOptionText(text, null);
    }

    public void setOptionText(Object text, View.OnClickListener listener)
    {
        TextView optText = (TextView)findTitleViewById(R.id.title_opttext);
        // optView only records whether the text view exists. The listener then targets the
        // title_option container when present, falling back to the text view.
        View optView = optText;
        if (null != optText) {
            optText.setVisibility(DzView.setViewContent(optText, text) ? View.VISIBLE : View.GONE);
        }
        if (null == listener || null == optView || optText.getVisibility() != View.VISIBLE) {
            return;
        }
        optView = findTitleViewById(R.id.title_option);
        if (null == optView) {
            optView = optText;
        }
        optView.setOnClickListener(listener);
    }

    public void setOptionEnabled(boolean enabled)
    {
        // Does nothing when the title bar has no first option text; the color setters below follow
        // the same rule.
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext);
        if (null != optTextView) {
            optTextView.setEnabled(enabled);
        }
    }

    public void setOptionColor(int color)
    {
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext);
        if (null != optTextView) {
            optTextView.setTextColor(color);
        }
    }

    public void setOptionColor(ColorStateList color)
    {
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext);
        if (null != optTextView) {
            optTextView.setTextColor(color);
        }
    }

    /**
     * 右侧排列第二个文图标
     */
    public void setOption2Icon(Object icon)
    {
        setOption2Icon(icon, null);
    }

    /**
     * 右侧排列第二个图标
     */
    public void setOption2Icon(Object icon, View.OnClickListener listener)
    {
        // Second slot: the title_opticon_2 image is tried first, then the title_opttext_2 text
        // view, and the listener is set on whichever of the two was shown.
        View view = findTitleViewById(R.id.title_opticon_2);
        if (null != view) {
            view.setVisibility(!DzView.setViewContent((ImageView)view, icon) ? View.GONE : View.VISIBLE);
        } else if (null != (view = findTitleViewById(R.id.title_opttext_2))) {
            view.setVisibility(!DzView.setTextViewIcon((TextView)view, icon) ? View.GONE : View.VISIBLE);
        }
        if (null == listener || null == view || view.getVisibility() != View.VISIBLE) {
            return;
        }
        findTitleViewById(R.id.title_option_2);
        view.setOnClickListener(listener);
    }

    /**
     * 右侧排列第三个文图标
     */
    public void setOption3Icon(Object icon)
    {
        setOption3Icon(icon, null);
    }

    /**
     * 右侧排列第三个图标
     */
    public void setOption3Icon(Object icon, View.OnClickListener listener)
    {
        // Third slot, following the same rules as the second.
        View view = findTitleViewById(R.id.title_opticon_3);
        if (null != view) {
            view.setVisibility(!DzView.setViewContent((ImageView)view, icon) ? View.GONE : View.VISIBLE);
        } else if (null != (view = findTitleViewById(R.id.title_opttext_3))) {
            view.setVisibility(!DzView.setTextViewIcon((TextView)view, icon) ? View.GONE : View.VISIBLE);
        }
        if (null == listener || null == view || view.getVisibility() != View.VISIBLE) {
            return;
        }
        findTitleViewById(R.id.title_option_3);
        view.setOnClickListener(listener);
    }

    /**
     * 右侧排列第二个文字
     * 默认是隐藏的
     */
    public void setOption2Text(Object text)
    {
        setOption2Text(text, null);
    }

    public void setOption2Text(Object text, View.OnClickListener listener)
    {
        // Shows or hides the second option text depending on whether content was set, and attaches
        // the listener to the text view only when it is visible.
        TextView view = (TextView)findTitleViewById(R.id.title_opttext_2);
        if (null != view) {
            view.setVisibility(DzView.setViewContent(view, text) ? View.VISIBLE : View.GONE);
        }
        if (null == listener || null == view || view.getVisibility() != View.VISIBLE) {
            return;
        }
        findTitleViewById(R.id.title_option_2);
        view.setOnClickListener(listener);
    }

    /**
     * 右侧排列第三个文字
     * 默认是隐藏的
     */
    public void setOption3Text(Object text)
    {
        setOption3Text(text, null);
    }

    public void setOption3Text(Object text, View.OnClickListener listener)
    {
        // Same as setOption2Text, applied to the third option text.
        TextView view = (TextView)findTitleViewById(R.id.title_opttext_3);
        if (null != view) {
            view.setVisibility(DzView.setViewContent(view, text) ? View.VISIBLE : View.GONE);
        }
        if (null == listener || null == view || view.getVisibility() != View.VISIBLE) {
            return;
        }
        findTitleViewById(R.id.title_option_3);
        view.setOnClickListener(listener);
    }

    public void setOption2Enabled(boolean enabled)
    {
        // Does nothing when the title bar has no second option text.
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext_2);
        if (null != optTextView) {
            optTextView.setEnabled(enabled);
        }
    }

    public void setOption2Color(int color)
    {
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext_2);
        if (null != optTextView) {
            optTextView.setTextColor(color);
        }
    }

    public void setOption2Color(ColorStateList color)
    {
        TextView optTextView = (TextView)findTitleViewById(R.id.title_opttext_2);
        if (null != optTextView) {
            optTextView.setTextColor(color);
        }
    }

    /**
     * 获取标题栏的子控件
     */
    public View findTitleViewById(int id)
    {
        // Every title bar accessor goes through here. Returns null when the layout lacks
        // title_main; an id of 0 returns the container itself, and any other id is searched within
        // it.
        final View parent = DzView.findViewById(this, R.id.title_main);
        return null == parent ? null : (0 == id ? parent : DzView.findViewById(parent, id));
    }

    /**
     * Stack of popup views for this screen. It is created on the first push with a non-null popup
     * and is consulted first by onBackPressed.
     */
    protected DzPopupViews mPopupViews;

    public boolean hasPopupView()
    {
        // false while no popup stack has been created yet.
        return null != mPopupViews && mPopupViews.hasPopupView();
    }

    public boolean pushPopupView(DzPopupViews.PopupView windows)
    {
        // A null popup is rejected with false before the stack is created.
        if (null == windows) {
            return false;
        }
        if (null == mPopupViews) {
            mPopupViews = new DzPopupViews(this);
        }
        return mPopupViews.pushPopupView(windows);
    }

    public boolean popPopupView()
    {
        return null != mPopupViews && mPopupViews.popPopupView();
    }

    public boolean popPopupView(Runnable postRunnable)
    {
        // When nothing was popped, the runnable is still handed to DzHandler.callRunnable right
        // away and false is returned.
        if (null != mPopupViews && mPopupViews.popPopupView(postRunnable)) {
            return true;
        }
        DzHandler.callRunnable(postRunnable);
        return false;
    }

    public boolean popAllViews()
    {
        return null != mPopupViews && mPopupViews.popAllViews();
    }

    public boolean popAllViews(Runnable postRunnable)
    {
        // Same rule as popPopupView(Runnable), applied to the whole stack.
        if (null != mPopupViews && mPopupViews.popAllViews(postRunnable)) {
            return true;
        }
        DzHandler.callRunnable(postRunnable);
        return false;
    }

    public DzPopupViews getPopupViews()
    {
        // null until the first popup has been pushed.
        return mPopupViews;
    }

    public boolean hideFragments(Runnable postRunnable)
    {
        return hideFragments(this, postRunnable);
    }

    /**
     * Pops the top fragment back stack entry and runs postRunnable once every fragment that was
     * active has reached state 0. Returns false when the run is deferred, and true when
     * postRunnable ran at once because nothing was active or nothing could be popped.
     */
    public static boolean hideFragments(Activity context, final Runnable postRunnable)
    {
        final ArrayList<Fragment> activeFragments = new ArrayList<Fragment>();
        FragmentManager fragm = context.getFragmentManager();
        // Reads the FragmentManager's field named mActive through DzClass and copies only its
        // non-null entries.
        List<Fragment> active = (ArrayList<Fragment>)DzClass.getFieldObject(fragm, "mActive");
        if (null != active) {
            for (Fragment f : active) {
                if (null != f) {
                    activeFragments.add(f);
                }
            }
        }
        // popBackStackImmediate is only tried when at least one fragment was active.
        if (activeFragments.size() > 0 && fragm.popBackStackImmediate()) {
            DzHandler.getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // 遍历所有正在销毁的Fragment，直到完成
                    for (int i = activeFragments.size() - 1; i >= 0; --i) {
                        Fragment f = activeFragments.get(i);
                        // 已销毁的Fragment，直接移除
                        if (0 == DzClass.getFieldInt(f, "mState")) {
                            activeFragments.remove(i);
                        }
                    }
                    // Rechecks every 10 ms after the first 50 ms wait. Example: with two active
                    // fragments, one gone at the 50 ms check and the other at 60 ms, postRunnable
                    // runs at the 60 ms recheck.
                    if (activeFragments.size() > 0) {
                        // 有正在销毁的Fragment，则等待完成
                        DzHandler.getMainHandler().postDelayed(this, 10);
                    } else {
                        DzHandler.callRunnable(postRunnable);
                    }
                }
            }, AutoCommitDelayMillis);
            return false;
        }

        DzHandler.callRunnable(postRunnable);
        return true;
    }

    /**
     * The overrides from here on that only call the superclass leave platform behavior unchanged.
     */
    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        super.onActionModeStarted(mode);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title)
    {
        super.onChildTitleChanged(childActivity, title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // A font scale other than 1 drops the cached resources, so getResources rebuilds them and
        // resets the scale.
        if (Math.abs(newConfig.fontScale - 1.0f) >= 0.001) {
            mResources = null;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public CharSequence onCreateDescription()
    {
        return super.onCreateDescription();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder)
    {
        super.onCreateNavigateUpTaskStack(builder);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
    {
        return super.onCreateThumbnail(outBitmap, canvas);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child)
    {
        return super.onNavigateUpFromChild(child);
    }

    @Override
    public boolean onNavigateUp()
    {
        return super.onNavigateUp();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        super.onPanelClosed(featureId, menu);
    }

    @Deprecated
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    @Deprecated
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder)
    {
        super.onPrepareNavigateUpTaskStack(builder);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public void onProvideAssistData(Bundle data)
    {
        super.onProvideAssistData(data);
    }

    @Override
    public boolean onSearchRequested()
    {
        return super.onSearchRequested();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params)
    {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // 当窗口获得焦点时重新设置系统栏
        if (hasFocus && mSystemBarTintManager != null) {
            setTranslucentSystemBar();
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
    {
        return super.onWindowStartingActionMode(callback);
    }

    /**
     * 切换界面语言
     */
    @TargetApi(24)
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the incoming context in one configured for the application's chosen locale before
        // the activity attaches it, so resources loaded later use that language.
        newBase = updateResources(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public Handler[] obtainActivityContinuedScannedResultHandlers(CmActivity context)
    {
        // The first non-null answer is cached in activityContinuedScannedResultHandlers, with the
        // listener's handlers taking priority over the superclass's. While both give null, every
        // call asks again.
        if (null == activityContinuedScannedResultHandlers) {
            if (null != mProgressListener) {
                activityContinuedScannedResultHandlers = mProgressListener.obtainActivityContinuedScannedResultHandlers(context);
            }
            if (null == activityContinuedScannedResultHandlers) {
                activityContinuedScannedResultHandlers = super.obtainActivityContinuedScannedResultHandlers(context);
            }
        }
        return activityContinuedScannedResultHandlers;
    }

    @Override
    public DzActivityLifecycleCallbacks obtainAppActivityLifecycleCallbacks(DzApplication app, Activity activity)
    {
        // Not cached: each call asks the listener first and falls back to the superclass when the
        // listener returns null.
        DzActivityLifecycleCallbacks callbacks = null;
        if (null != mProgressListener) {
            callbacks = mProgressListener.obtainAppActivityLifecycleCallbacks(app, activity);
        }
        return null == callbacks ? super.obtainAppActivityLifecycleCallbacks(app, activity) : callbacks;
    }

    /**
     * Callback set that a caller passes to show or showForResult. Every method is a no-op or
     * returns a neutral default, so subclasses override only what they need.
     */
    public static class OnProgressListener
    {
        public int obtainLayoutId()
        {
            // -1 is the default; ListProgressListener defers to its wrapped listener instead.
            return -1;
        }

        public void onCreate(DzActivity context, Bundle savedInstanceState)
        {
        }

        public void onPostCreate(DzActivity context, Bundle savedInstanceState)
        {
        }

        public void onResume(DzActivity context)
        {
        }

        public void onPrevDestroy(DzActivity context)
        {
        }

        public boolean onProgress(Activity context, Object o)
        {
            // The default false is what DzActivity.onProgress returns as is.
            return false;
        }

        public void onOk(Activity context, Object result)
        {
        }

        public void onCancel(Activity context)
        {
        }

        protected void onPause()
        {
        }

        protected void onStart()
        {
        }

        protected void onStop()
        {
        }

        public void onResult(Activity context, int requestCode, int resultCode, Intent data)
        {
        }

        public Handler[] obtainActivityContinuedScannedResultHandlers(CmActivity context)
        {
            return null;
        }

        public DzActivityLifecycleCallbacks obtainAppActivityLifecycleCallbacks(DzApplication app, Activity context)
        {
            return null;
        }
    }

    /**
     * Sets the application locale on the given context's configuration, both as the locale and as
     * a one-item locale list, and returns a new context from createConfigurationContext.
     * LocaleList needs API 24, which matches the target annotation on attachBaseContext.
     */
    public static Context updateResources(Context context)
    {
        Resources resources = context.getResources();
        Locale locale = DzApplication.getActualLocale();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        configuration.setLocales(localeList);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Chains to an optional wrapped listener: each event runs this listener's own handling first,
     * then the wrapped one's, so subclasses can layer behavior over a listener supplied by a
     * caller. With a null wrapped listener, it reduces to the base defaults.
     */
    public static class ListProgressListener extends OnProgressListener
    {
        protected final OnProgressListener mListener;

        public ListProgressListener(OnProgressListener listener)
        {
            mListener = listener;
        }

        @Override
        public void onCreate(DzActivity context, Bundle savedInstanceState)
        {
            super.onCreate(context, savedInstanceState);
            if (null != mListener) {
                mListener.onCreate(context, savedInstanceState);
            }
        }

        @Override
        public void onPostCreate(DzActivity context, Bundle savedInstanceState)
        {
            super.onPostCreate(context, savedInstanceState);
            if (null != mListener) {
                mListener.onPostCreate(context, savedInstanceState);
            }
        }

        @Override
        public void onResume(DzActivity context)
        {
            super.onResume(context);
            if (null != mListener) {
                mListener.onResume(context);
            }
        }

        @Override
        public void onPrevDestroy(DzActivity context)
        {
            super.onPrevDestroy(context);
            if (null != mListener) {
                mListener.onPrevDestroy(context);
            }
        }

        @Override
        public boolean onProgress(Activity context, Object o)
        {
            // Both listeners always see the event, this one first, and the result is true if
            // either of them returns true.
            boolean ret = super.onProgress(context, o);
            return (null != mListener && mListener.onProgress(context, o)) || ret;
        }

        @Override
        public void onOk(Activity context, Object result)
        {
            super.onOk(context, result);
            if (null != mListener) {
                mListener.onOk(context, result);
            }
        }

        @Override
        public void onCancel(Activity context)
        {
            super.onCancel(context);
            if (null != mListener) {
                mListener.onCancel(context);
            }
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            if (null != mListener) {
                mListener.onPause();
            }
        }

        @Override
        protected void onStart()
        {
            super.onStart();
            if (null != mListener) {
                mListener.onStart();
            }
        }

        @Override
        protected void onStop()
        {
            super.onStop();
            if (null != mListener) {
                mListener.onStop();
            }
        }

        @Override
        public void onResult(Activity context, int requestCode, int resultCode, Intent data)
        {
            super.onResult(context, requestCode, resultCode, data);
            if (null != mListener) {
                mListener.onResult(context, requestCode, resultCode, data);
            }
        }

        @Override
        public Handler[] obtainActivityContinuedScannedResultHandlers(CmActivity context)
        {
            // The wrapped listener's handlers take priority; the base null default is used only
            // when it has none.
            Handler[] handlers = null;
            if (null != mListener) {
                handlers = mListener.obtainActivityContinuedScannedResultHandlers(context);
            }
            return null == handlers ? super.obtainActivityContinuedScannedResultHandlers(context) : handlers;
        }

        @Override
        public DzActivityLifecycleCallbacks obtainAppActivityLifecycleCallbacks(DzApplication app, Activity context)
        {
            DzActivityLifecycleCallbacks callbacks = null;
            if (null != mListener) {
                callbacks = mListener.obtainAppActivityLifecycleCallbacks(app, context);
            }
            return null == callbacks ? super.obtainAppActivityLifecycleCallbacks(app, context) : callbacks;
        }

        @Override
        public int obtainLayoutId()
        {
            // The wrapped listener decides the layout id whenever it exists, even when it returns
            // -1.
            if (null != mListener) {
                return mListener.obtainLayoutId();
            }
            return super.obtainLayoutId();
        }
    }
}
