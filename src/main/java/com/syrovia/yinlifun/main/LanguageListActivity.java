/*
 * Supplies the content of a generic list screen for choosing the app language. show opens
 * MyListViewActivity with a new instance of this client. onPostCreate loads the configured
 * languages and the current choice, registers for language-change broadcasts and draws the list.
 * Tapping a different language sets it app-wide, redraws the list and reports success through the
 * host activity, and the broadcast handler also redraws the title and rows. The receiver
 * registered in onPostCreate is removed in onPrevDestroy.
 */
package com.syrovia.yinlifun.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.yinlifun.base.MyListViewActivity;
import com.syrovia.yinlifun.base.MyListViewClient;
import com.syrovia.yinlifun.view.ItemLanguageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageListActivity extends MyListViewClient {
    private final List<DzApplication.Language> languages = new ArrayList<>();
    private DzApplication.Language             currLanguage;

    private LanguageListActivity(DzActivity.OnProgressListener listener) {
        super(listener);
    }

    public static void show(Context context, DzActivity.OnProgressListener listener) {
        MyListViewActivity.show(context, DzResource.getString(R.string.ylf_language_switch), new LanguageListActivity(listener));
    }

    @Override
    public void onPostCreate(DzActivity activity, Bundle savedInstanceState) {
        super.onPostCreate(activity, savedInstanceState);
        DzApplication.Language[] ls = DzApplication.getLanguagesByConfig();
        languages.addAll(Arrays.asList(ls));
        currLanguage = DzApplication.getLanguage();
        DzApplication.GlobalIntent.registerReceiver(notifyLanguageHandler);
        refreshShownContent();
        updateView();
    }

    @Override
    public void onPrevDestroy(DzActivity activity) {
        super.onPrevDestroy(activity);
        DzApplication.GlobalIntent.unregisterReceiver(notifyLanguageHandler);
    }

    private void updateView() {
        // Nothing is drawn when no languages are configured.
        if (languages.isEmpty()) return;
        ItemsBuilder ib = new ItemsBuilder(ItemMode.RoundedRectangle);
        ib.beginNoDividerGroup();
        for (DzApplication.Language language : languages) {
            // AUTO shows only its description; the other entries add their shown language in
            // parentheses, as "description(shown)".
            String subLang = language == DzApplication.Language.AUTO ? DzResource.getString(language.descID)
                    : String.format("%s(%s)", DzResource.getString(language.descID), language.getShownLanguage());
            ib.addNoDivider(new ItemLanguageView(null, subLang, null, currLanguage==language) {
                @Override
                public void onClick(View v) {
                    // Tapping the language already selected does nothing; otherwise the list is
                    // rebuilt so the check moves before onOk is reported.
                    if (currLanguage != language) {
                        currLanguage = language;
                        DzApplication.setLanguage(language);
                        LanguageListActivity.this.updateView();
                        LanguageListActivity.this.mActivity.onOk(null);
                    }
                }
            });

            // 跟随系统和其他语言分个组
            if (language == DzApplication.Language.AUTO) {
                // Closing and reopening the group right after AUTO separates it from the languages
                // that follow.
                ib.endGroup();
                ib.beginGroup();
            }
        }
        ib.endNoDividerGroup();
        setAdapter(ib);
    }

    private void refreshShownContent() {
        setTitle(DzResource.getString(R.string.DzCommon_setting));
        mActivity.setBottomContent("");
    }

    /**
     * Only the language-changed message triggers a refresh, but every message is reported as
     * handled by returning true.
     */
    private final Handler notifyLanguageHandler = DzHandler.createHandler(msg -> {
        switch (msg.what) {
            case DzApplication.WhatGI_LanguageChanged:
                // 刷新语言列表相关控件
                refreshShownContent();
                updateView();
                break;
        }
        return true;
    });

}
