/*
 * Lists every permission this app declares it requests, with its label and whether it is granted;
 * tapping an item opens the app's system settings page. The list is rebuilt in onResume, so
 * changes made in settings show up on return. The item style reaches the new instance from show
 * through the static sItemMode.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;

/**
 * 应用权限列表：列出应用申请的各项权限及是否已授予，点击一项打开系统的应用设置。
 */
public class PermissionActivity extends DzListViewActivity {
    /**
     * Static because the system creates the activity, not show. It holds the mode from the latest
     * show call, and every instance created afterwards reads that value.
     */
    protected static ItemMode sItemMode = ItemMode.RoundedRectangle;
    protected ItemMode mItemMode;

    public static void show(Context context, ItemMode itemMode, OnProgressListener progressListener) {
        sItemMode = itemMode == null ? ItemMode.RoundedRectangle : itemMode;
        show(PermissionActivity.class, context, progressListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copied before super.onCreate so the instance value is set before base-class setup runs.
        mItemMode = sItemMode;
        super.onCreate(savedInstanceState);
        setTitle(R.string.DzCommon_privacy_app_permission);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从系统设置返回时刷新授予状态
        refreshList();
    }

    protected void refreshList() {
        ItemsBuilder builder = new ItemsBuilder(mItemMode);
        builder.beginNoDividerGroup();
        PackageManager pm = getPackageManager();
        String[] permissions = null;
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (permissions != null) {
            for (String permission : permissions) {
                // The raw permission name is shown when the system has no info for the permission
                // or its label is empty.
                CharSequence label = permission;
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                    CharSequence loaded = permissionInfo.loadLabel(pm);
                    if (loaded != null && loaded.length() > 0) {
                        label = loaded;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                boolean granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                builder.addNoDivider(new ItemCommonView(null, label.toString(),
                        granted ? R.string.dzview_permission_granted : R.string.dzview_permission_denied, true) {
                    @Override
                    public void onClick(View v) {
                        // Every item opens the same page: the details screen for this app's own
                        // package.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                });
            }
        }
        builder.endNoDividerGroup();
        mListView.setAdapter(builder.getAdapter());
    }
}
