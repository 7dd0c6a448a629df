/*
 * Lists the online label templates for one chosen industry and opens the picked one in the editor.
 * show stores the industry in a static field before launching, so onCreate can read it. initData
 * asks LabelsManager to load labels from that industry's shopURL, and every label-change broadcast
 * on piLabelChanged refreshes the adapter from sOnlineLabels. Tapping a template marks it as
 * opened, starts EditorActivity and closes this page.
 */
package com.syrovia.yinlifun.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzHelp;
import com.syrovia.view.DzActivity;
import com.syrovia.yinlifun.adapter.TemplateAdapter;
import com.syrovia.yinlifun.base.MyActivity;
import com.syrovia.yinlifun.cloud.Industry;
import com.syrovia.yinlifun.utils.BottomItemDecoration;

import java.util.List;

public class TemplateActivity extends MyActivity {
    private TemplateAdapter mAdapter;

    /**
     * Static, so it keeps the last selection beyond this activity; if the page starts before show
     * has ever been called, it is null, no load is requested and the title is not set.
     */
    private static Industry.IndustryInfo mIndustryInfo; // 选择的行业信息

    /**
     * 显示本页面
     *
     * @param activity     上一级Activity
     * @param industryInfo 要显示模版的行业信息
     * @param listener     显示过程的监听
     */
    public static void show(DzActivity activity, Industry.IndustryInfo industryInfo, DzActivity.OnProgressListener listener) {
        mIndustryInfo = industryInfo;
        DzActivity.show(TemplateActivity.class, activity, listener);
    }

    /**
     * Runs on the main looper; list, add, update, delete and finished codes all reload the whole
     * list rather than applying the single change.
     */
    Handler onlineLabelsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LabelsManager.WhatLabelList:
                case LabelsManager.WhatLabelAdded:
                case LabelsManager.WhatLabelUpdated:
                case LabelsManager.WhatLabelDeleted:
                case LabelsManager.WhatLabelsFinished:
                    updateTempateList();
                    break;

                default:
                    break;
            }
        }
    };

    private void updateTempateList() {
        List<LabelsManager.LabelInfo> data = LabelsManager.sOnlineLabels.getLabels();
        mAdapter.setData(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template);
        initData();
        initView();
        LabelsManager.sOnlineLabels.piLabelChanged.registerReceiver(onlineLabelsHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LabelsManager.sOnlineLabels.piLabelChanged.unregisterReceiver(onlineLabelsHandler);
    }

    private void initData() {
        if (mIndustryInfo == null) {
            return;
        }
        String shopURL = mIndustryInfo.shopURL;
        LabelsManager.loadOnlineLabelInfos(shopURL);
    }

    private void initView() {
        if (mIndustryInfo != null) {
            setTitle(mIndustryInfo.shopName);
        }
        RecyclerView recyclerView = findViewById(R.id.template_ylf_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with null data until the first label broadcast fills it through
        // updateTempateList.
        mAdapter = new TemplateAdapter(TemplateActivity.this, null) {
            @Override
            public void onItemClick(LabelsManager.LabelInfo data) {
                // The label's file name is recorded as opened before the editor starts, then this
                // page finishes.
                OpenedLabels.onLabelOpened(data.getFileName());
                EditorActivity.editLabel(TemplateActivity.this);
                TemplateActivity.this.finish();
            }
        };
        recyclerView.setAdapter(mAdapter);
        // Converts 80 density units to pixels, e.g. 200 px at density 2.5, and reserves that space
        // below the list.
        int bottom = (int) (80 * DzHelp.getDensity(this));
        recyclerView.addItemDecoration(new BottomItemDecoration(bottom));
    }
}
