/*
 * Builds a settings list hosted by MyListViewActivity, with one item each for language switching,
 * the printer list, app permissions and an about page. onPostCreate sets the title, fills the list
 * and registers a language-change handler, which onPrevDestroy unregisters, so the two calls must
 * stay paired. The handler rebuilds the list with updateView, the same method that builds it at
 * creation.
 */
package com.syrovia.yinlifun.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.PermissionActivity;
import com.syrovia.view.PrinterListDialog;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.yinlifun.base.MyListViewActivity;
import com.syrovia.yinlifun.base.MyListViewClient;
import com.syrovia.yinlifun.manager.MyGlobalManager;

public class SettingActivity extends MyListViewClient {
    public static void show(Context context, DzActivity.OnProgressListener progressListener) {
        // The class is a list client rather than an activity; show opens the hosting list activity
        // with the localized title and a new instance of this client.
        MyListViewActivity.show(context, context.getResources().getString(R.string.DzCommon_setting), new SettingActivity(progressListener));
    }

    public SettingActivity(DzActivity.OnProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void onPostCreate(DzActivity activity, Bundle savedInstanceState) {
        super.onPostCreate(activity, savedInstanceState);
        refreshShownContent();
        updateView();
        // Each registration here is matched by the unregister call in onPrevDestroy.
        DzApplication.GlobalIntent.registerReceiver(notifyLanguageHandler);
    }

    @Override
    public void onPrevDestroy(DzActivity activity) {
        super.onPrevDestroy(activity);
        // Unregistering here stops the handler, which uses mActivity, from running after the
        // screen is torn down.
        DzApplication.GlobalIntent.unregisterReceiver(notifyLanguageHandler);
    }

    protected void updateView() {
        // Each entry sits in its own group, so the four items appear as separate rounded blocks;
        // the whole builder is recreated on every call.
        ItemsBuilder itemsBuilder = new ItemsBuilder(ItemMode.RoundedRectangle);

        itemsBuilder.beginNoDividerGroup();
        itemsBuilder.addNoDivider(new ItemCommonView(null, R.string.ylf_language_switch, null, true) {
            @Override
            public void onClick(View view) {
                LanguageListActivity.show(mActivity, new DzActivity.OnProgressListener() {
                    @Override
                    public void onOk(Activity act, Object param) {
                        // The listener adds nothing beyond its parent's onOk.
                        super.onOk(act, param);
                    }
                });
            }
        });
        itemsBuilder.endNoDividerGroup();

        itemsBuilder.beginNoDividerGroup();
        itemsBuilder.addNoDivider(new ItemCommonView(null, R.string.dzp_title_printer_list, null, true) {
            @Override
            public void onClick(View view) {
                new PrinterListDialog(mActivity, true, false).show(mActivity.getSupportFragmentManager(), "PrinterListDialog");
            }
        });
        itemsBuilder.endNoDividerGroup();

        itemsBuilder.beginNoDividerGroup();
        itemsBuilder.addNoDivider(new ItemCommonView(null, R.string.DzCommon_privacy_app_permission, null, true) {
            @Override
            public void onClick(View view) {
                PermissionActivity.show(mActivity, ItemMode.RoundedRectangle, null);
            }
        });
        itemsBuilder.endNoDividerGroup();

        itemsBuilder.beginNoDividerGroup();
        itemsBuilder.addNoDivider(new ItemCommonView(null, R.string.DzCommon_about_us, null, true) {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, AboutUsActivity.class);
                mActivity.startActivity(intent);
            }
        });
        itemsBuilder.endNoDividerGroup();
        setAdapter(itemsBuilder);
    }

    private void refreshShownContent() {
        setTitle(DzResource.getString(R.string.DzCommon_setting));
        // Sets the host's bottom content to an empty string.
        mActivity.setBottomContent("");
    }

    // 语言切换通知
    private final Handler notifyLanguageHandler = DzHandler.createHandler(msg -> {
        // Only WhatGI_LanguageChanged triggers the refresh of title, items and global language
        // state; every message is still reported as handled.
        if (msg.what == DzApplication.WhatGI_LanguageChanged) {
            refreshShownContent();
            updateView();
            MyGlobalManager.sGlobalManager.onLanguageChangedInit(mActivity);
        }
        return true;
    });
}
