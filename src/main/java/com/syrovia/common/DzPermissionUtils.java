/*
 * Checks the runtime permissions needed before scanning from the camera or from stored images, and
 * reports the outcome through a callback. The shared check collects only the permissions not yet
 * granted. When none are missing it calls onSuccess at once; otherwise it requests them, and the
 * answer arrives later through the activity's result listener.
 */
package com.syrovia.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syrovia.view.CmActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描前检查并申请运行时权限。
 */
public final class DzPermissionUtils {

    private DzPermissionUtils() {
    }

    /**
     * 权限检查结果。
     */
    public static abstract class OnCheckPermissionCallback {
        /**
         * 所有权限都已获得。
         */
        public abstract void onSuccess();

        /**
         * 有权限没有获得。默认显示提示信息。
         *
         * @param message 说明需要什么权限的提示信息
         */
        public void onFailed(String message) {
            // The default feedback; override this to handle a denial another way.
            DzToast.show(message);
        }
    }

    /**
     * 检查相机权限，没有时申请。
     */
    public static void checkCameraPermissionToScan(Activity activity, OnCheckPermissionCallback callback) {
        check(activity, new String[]{Manifest.permission.CAMERA}, R.string.DzCommon_permission_camera_denied, callback);
    }

    /**
     * 检查读取图片的权限（Android 13 起为 READ_MEDIA_IMAGES），没有时申请。
     */
    public static void checkExternalStoragePermissionToScan(Activity activity, OnCheckPermissionCallback callback) {
        // From API 33, READ_EXTERNAL_STORAGE no longer gives access to images, so the media
        // permission is chosen there.
        String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        check(activity, new String[]{permission}, R.string.DzCommon_permission_storage_denied, callback);
    }

    /**
     * 权限都已获得时直接回调 onSuccess；否则申请缺少的权限，申请结果由 CmActivity 转给回调。
     * 不是 CmActivity 时无法得到申请结果，回调 onFailed。
     */
    private static void check(Activity activity, String[] permissions, int failedMessageId, final OnCheckPermissionCallback callback) {
        if (activity == null || callback == null) return;
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Only missing permissions are collected, so an already granted permission is never
            // requested again.
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            callback.onSuccess();
            return;
        }
        // Loaded before the request so the listener can still report it later.
        final String message = activity.getString(failedMessageId);
        if (!(activity instanceof CmActivity)) {
            // Uses request code 0 with no listener: the system dialog still appears, but this
            // method reports failure right away, so the user has to retry after granting.
            activity.requestPermissions(missing.toArray(new String[0]), 0);
            callback.onFailed(message);
            return;
        }
        ((CmActivity) activity).requestPermissions(missing.toArray(new String[0]), new CmActivity.RequestPermissionsResultListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                // An empty result array, as when the request is interrupted, counts as denied;
                // otherwise every entry must be granted.
                boolean granted = grantResults != null && grantResults.length > 0;
                if (granted) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) granted = false;
                    }
                }
                if (granted) callback.onSuccess();
                else callback.onFailed(message);
            }
        });
    }
}
