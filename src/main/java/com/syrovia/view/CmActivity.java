/*
 * Base activity that sends each activity result and permission result to the listener given when
 * the request was made. Each request calls allocRequestCode, which hands out the next code from a
 * counter cycling through 1000 to 9999 and stores the listener under that code. The matching
 * result callback takes the listener back out through freeRequestCode and calls it only if its
 * type fits. The counter and map belong to each instance but share one class-wide lock. The
 * activity also caches scan-result handlers from DzApplication and asks it for lifecycle
 * callbacks.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzLog;

import java.util.HashMap;

/**
 * Activity公共类<br>
 * 此类实现了Activity的公共功能
 *
 * <ul>
 * <li>{@link #startActivityForResult(Intent, ActivityResultListener)} //返回接收方法</li>
 * </ul>
 */
public abstract class CmActivity extends AppCompatActivity {
    /**
     * DEBUG选项 true-调试模式 false-发布模式
     */
    public static final boolean DEBUG = false;
    /**
     * 运行Log
     */
    public static final DzLog Log = DzLog.getLog("DzActivity");

    /**
     * Activity 返回监听
     */
    public interface ActivityResultListener {
        /**
         * 接收返回的请求
         *
         * @param requestCode 返回申请码
         * @param resultCode  返回的值
         * @param data        返回的Intent Data
         */
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * RequestPermissions 返回监听
     */
    public interface RequestPermissionsResultListener {
        /**
         * Receives the same arguments the framework passed to onRequestPermissionsResult, after
         * the code's listener has been removed.
         */
        void onResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * DzApplication的 ActivityLifecycleCallbacks 定义
     */
    public interface DzActivityLifecycleCallbacks {
        /**
         * obtainAppActivityLifecycleCallbacks returns an object of this type, built by
         * DzApplication.
         */
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * Activity 返回监听集合
     */
    protected HashMap<Integer, Object> onResultListener = null;

    /**
     * Activity 返回申请码
     */
    protected int onResultRequestCode = 1000;

    /**
     * 分配请求码
     *
     * @param listener 监听对象
     * @return 请求码
     */
    protected int allocRequestCode(Object listener) {
        // The lock is the class object, so allocation and release are serialized across every
        // instance, even though each instance has its own counter and map.
        synchronized (CmActivity.class) {
            int result = onResultRequestCode;

            // Example: when result is 9999, the counter first becomes 10000 and is then reset to
            // 1000, so the following call hands out 1000 again.
            onResultRequestCode = onResultRequestCode + 1;
            if (result >= 9999) {
                onResultRequestCode = 1000;
            }
            // A null listener still uses up a code but stores nothing, so its result is later
            // dropped. After wrap-around, put replaces any listener still waiting under the same
            // code.
            if (listener != null) {
                if (onResultListener == null) {
                    onResultListener = new HashMap<Integer, Object>();
                }
                onResultListener.put(result, listener);
            }
            return result;
        }
    }

    /**
     * 释放请求码
     *
     * @param result 请求码
     * @return 请求码对应的监听对象
     */
    protected Object freeRequestCode(int result) {
        synchronized (CmActivity.class) {
            Object listener = null;

            if (onResultListener != null) {
                listener = onResultListener.get(result);
                // An unknown code leaves the map untouched. An emptied map is set back to null,
                // and allocRequestCode recreates it when it is next needed.
                if (listener != null) {
                    onResultListener.remove(result);
                    if (onResultListener.isEmpty()) {
                        onResultListener = null;
                    }
                }
            }
            return listener;
        }
    }

    /**
     * 启动一个新的Activity，用于获取返回的数据
     */
    public void startActivityForResult(Intent intent, ActivityResultListener listener) {
        startActivityForResult(intent, allocRequestCode(listener));
    }

    /**
     * 启动一个新的Activity，用于获取返回的数据
     */
    public void startActivityForResult(Intent intent, Bundle bundle, ActivityResultListener listener) {
        startActivityForResult(intent, allocRequestCode(listener), bundle);
    }

    /**
     * 接收Activity返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.vEnabled()) {
            Log.v("", "%s.onActivityResult(%d, %d, ..)", getClass().getSimpleName(), requestCode, resultCode);
        }

        // Framework handling runs first, and the listener is called after it.
        super.onActivityResult(requestCode, resultCode, data);

        // The code is released before its type is checked, so a listener of the other kind is
        // discarded without being called.
        Object listener = freeRequestCode(requestCode);

        if (listener instanceof ActivityResultListener) {
            ((ActivityResultListener) listener).onResult(requestCode, resultCode, data);
        }
    }

    /**
     * 询问获取权限
     *
     * @param permissions 需要申请的权限
     */
    public void requestPermissions(String[] permissions, RequestPermissionsResultListener listener) {
        // Permission requests draw from the same code sequence as activity results, so the two
        // kinds of request never share a live code.
        super.requestPermissions(permissions, allocRequestCode(listener));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Log.vEnabled()) {
            // Only the first permission and the first grant value are logged, with " .." added
            // when there are more, for example "a .." for two permissions.
            if ((permissions != null) && (permissions.length > 0) && (grantResults != null) && (grantResults.length > 0)) {
                Log.v("", "%s.onRequestPermissionsResult(%d, %s, %s)", getClass().getSimpleName(), requestCode, //
                        permissions[0] + (permissions.length > 1 ? " .." : ""), //
                        grantResults[0] + (grantResults.length > 1 ? " .." : ""));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Object listener = freeRequestCode(requestCode);

        if (listener instanceof RequestPermissionsResultListener) {
            ((RequestPermissionsResultListener) listener).onResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Filled on first use by obtainActivityContinuedScannedResultHandlers and kept for later
     * calls.
     */
    protected Handler[] activityContinuedScannedResultHandlers = null;

    /**
     * 获取通过打开Activity处理扫描结果的方法</br>
     */
    public Handler[] obtainActivityContinuedScannedResultHandlers(CmActivity activity) {
        // Once a non-null array is cached, later calls return it and ignore their argument. A null
        // answer is not cached, so the lookup is repeated on the next call.
        if (activityContinuedScannedResultHandlers == null) {
            DzApplication dzApplication = DzApplication.getDzApplication();
            activityContinuedScannedResultHandlers = dzApplication == null ? null : dzApplication.obtainDefaultActivityContinuedScannedResultHandlers(activity);
        }
        return activityContinuedScannedResultHandlers;
    }

    /**
     * 获取全局的 ActivityLifecycleCallbacks
     */
    public DzActivityLifecycleCallbacks obtainAppActivityLifecycleCallbacks(DzApplication application, Activity activity) {
        // A null argument falls back to the global DzApplication instance.
        DzApplication dzApplication = application;
        if (dzApplication == null) {
            dzApplication = DzApplication.getDzApplication();
        }
        // 传入的是原始参数 application（可能为 null），而不是解析后的实例
        return dzApplication == null ? null : dzApplication.obtainDefaultAppActivityLifecycleCallbacks(application, activity);
    }

    /**
     * 是否用于初始化全局管理模块
     *
     * @return 默认返回 false
     */
    public boolean isUseToInitGlobalManager() {
        // Subclasses can change this answer only by overriding the method.
        return false;
    }

    /**
     * 刷新布局
     */
    public void refreshContentWithLanguage() {
    }
}
