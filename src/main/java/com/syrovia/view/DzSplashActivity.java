/*
 * Base for a launch screen that checks permissions before continuing. checkPermissions gathers
 * every required and optional permission not yet granted and requests them in one batch. When the
 * result arrives only the required list is checked again, so a denied optional permission never
 * leads to onFailed.
 */
package com.syrovia.view;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动界面的基类：申请权限，然后调用 {@link #onSuccess(int)}（必需的权限都已获得）或 {@link #onFailed(int)}。
 */
public abstract class DzSplashActivity extends DzActivity {
    /**
     * 必需的权限：有一个未获得即为失败。
     */
    protected final String[] mRequiredPermissions;
    /**
     * 可选的权限：申请，但不影响成败。
     */
    protected final String[] mOptionalPermissions;

    protected DzSplashActivity(String[] requiredPermissions, String[] optionalPermissions) {
        // A null array becomes an empty one, so the loops need no null checks; with no required
        // permissions the result is always success.
        mRequiredPermissions = requiredPermissions == null ? new String[0] : requiredPermissions;
        mOptionalPermissions = optionalPermissions == null ? new String[0] : optionalPermissions;
    }

    /**
     * 必需的权限都已获得。
     *
     * @param requestCode 权限申请的请求码；不需要申请时为 0
     */
    protected abstract void onSuccess(int requestCode);

    /**
     * 有必需的权限未获得。
     */
    protected abstract void onFailed(int requestCode);

    /**
     * 申请尚未获得的权限；都已获得时直接调用 {@link #onSuccess(int)}。
     */
    public void checkPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String[] group : new String[][]{mRequiredPermissions, mOptionalPermissions}) {
            for (String permission : group) {
                // A permission listed in both arrays, or twice in one array, is requested only
                // once.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            // With nothing to request, success is reported at once, inside this call, with request
            // code 0.
            onSuccess(0);
            return;
        }
        requestPermissions(missing.toArray(new String[0]), new RequestPermissionsResultListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                // The granted state is read again rather than taken from grantResults. Example: a
                // required camera permission granted earlier and an optional location permission
                // denied now lead to onSuccess.
                if (hasRequiredPermissions()) {
                    onSuccess(requestCode);
                } else {
                    onFailed(requestCode);
                }
            }
        });
    }

    protected boolean hasRequiredPermissions() {
        for (String permission : mRequiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
