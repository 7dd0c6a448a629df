/*
 * Lists the locally saved labels and lets the user open one in the editor or delete it after a
 * confirmation sheet. onCreate builds the views, then registers localLabelsHandler with
 * LabelsManager.sLocalLabels.piLabelChanged, and onDestroy unregisters it. Each resume and each
 * handled broadcast calls updateRecyclerView, which rebuilds every row from the current label
 * list. Opening a row records the label with OpenedLabels, starts the editor and finishes this
 * screen. Deleting a row asks LabelsManager to delete the label, then removes matching downloaded
 * files and broadcasts WhatAllLabelsDeleted on the label's own manager.
 */
package com.syrovia.yinlifun.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.yinlifun.base.MyActivity;
import com.syrovia.yinlifun.view.ItemLabelValue;

import java.util.ArrayList;
import java.util.List;

public class LocaleTemplateActivity extends MyActivity {
    private LinearLayout mEmptyLayout;
    private DzListView mListView;
    private TextView mTextView;

    private ItemsAdapter mAdapterLocal;

    /**
     * Static launcher that passes this class and the optional listener to DzActivity.show.
     */
    public static void show(Context context, DzActivity.OnProgressListener listener) {
        DzActivity.show(LocaleTemplateActivity.class, context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale);

        // initView assigns the views and adapter that updateRecyclerView uses, so it must run
        // before any refresh or broadcast handling.
        initView();

        // Paired with the unregister in onDestroy, so the handler stops getting label broadcasts
        // once the activity is gone.
        LabelsManager.sLocalLabels.piLabelChanged.registerReceiver(localLabelsHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so labels saved or removed while another screen was
        // in front appear here.
        updateRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LabelsManager.sLocalLabels.piLabelChanged.unregisterReceiver(localLabelsHandler);
    }

    /**
     * Bound to the main looper, so list rebuilds run on the UI thread whichever thread broadcasts.
     * WhatLabelList and WhatLabelAdded only rebuild the list, WhatLabelDeleted also shows the
     * deleted toast, and any other code is ignored.
     */
    Handler localLabelsHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LabelsManager.WhatLabelList:
                case LabelsManager.WhatLabelAdded:
                    updateRecyclerView();
                    break;
                case LabelsManager.WhatLabelDeleted:
                    updateRecyclerView();
                    DzToast.show(DzResource.getString(R.string.ylf_deleted_successfully));
                    break;
            }
        }
    };

    /**
     * Reads LabelsManager.sLocalLabels on each call and starts from a fresh item list. A null or
     * empty result hides the list and shows the empty layout with its text; otherwise each label
     * gets one ItemLabelValue row. Only the non-empty branch replaces the adapter's items.
     */
    private void updateRecyclerView() {
        List<ItemBase> itemList = new ArrayList<>();
        List<LabelsManager.LabelInfo> labels = LabelsManager.sLocalLabels.getLabels();
        if (labels == null || labels.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mTextView.setText(DzResource.getString(R.string.ylf_template_list_empty));
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            for (LabelsManager.LabelInfo labelInfo : labels) {
                // Each row is built from the label's file name; the two overridden callbacks
                // receive the LabelInfo from the row.
                itemList.add(new ItemLabelValue(this, labelInfo.getFileName()) {
                    @Override
                    public void onLabelClick(LabelsManager.LabelInfo labelInfo) {
                        // editLabel is given only the activity and no label, so the chosen file
                        // name is recorded through OpenedLabels first.
                        OpenedLabels.onLabelOpened(labelInfo.getFileName());
                        EditorActivity.editLabel(LocaleTemplateActivity.this);
                        // Finishing takes this list off the back stack, so leaving the editor does
                        // not come back to it.
                        LocaleTemplateActivity.this.finish();
                    }

                    @Override
                    public void onLabelDelete(LabelsManager.LabelInfo labelInfo) {
                        // Action sheet with the cannot-be-undone warning as its title, a cancel
                        // button and a single delete entry at position 0.
                        new AlertView(DzResource.getString(R.string.ylf_operation_cannot_resumed),
                                null,
                                DzResource.getString(com.syrovia.wdcloud.R.string.DzCommon_cancel),
                                new String[]{DzResource.getString(R.string.ylf_delete_template)},
                                null,
                                LocaleTemplateActivity.this,
                                AlertView.Style.ActionSheet,
                                (object, position) -> {
                                    // Only position 0, the single delete entry, starts a deletion;
                                    // any other position does nothing.
                                    if (0 == position) {
                                        // The lambda is handed to deleteLabel as the step to run
                                        // once the label itself has been removed.
                                        LabelsManager.deleteLabel(labelInfo, () -> {
                                            // 删除资源图片
                                            if (DzFile.exists(FilePathManager.sDownload + labelInfo.fileName)) {
                                                // This runs only if the label's own file exists in
                                                // the download folder. Every file there whose name
                                                // contains labelInfo.template is then deleted, so a
                                                // template value "T1" would also remove "T1_bg.png".
                                                DzArrayList<String> files = DzFile.listFilesNeeded(FilePathManager.sDownload, s -> DzString.contains(s, labelInfo.template));
                                                // A null or empty listing skips the deletion loop.
                                                if (files != null && !files.isEmpty()) {
                                                    for (String fileName : files) {
                                                        DzFile.delete(FilePathManager.sDownload + fileName);
                                                    }
                                                }
                                            }
                                            // WhatAllLabelsDeleted goes to the label's own manager
                                            // after the cleanup, whether or not any file was deleted.
                                            labelInfo.getManager().piLabelChanged.sendBroadcast(LabelsManager.WhatAllLabelsDeleted);
                                        });
                                    }
                                })
                                .setOnDismissListener(object -> {
                                })
                                .show();
                    }
                });
            }
            // The list view is told to redraw after the adapter receives the new items.
            mAdapterLocal.setItemList(itemList);
            mListView.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title, tints the title's option icon, looks up the empty-state views and attaches a
     * new ItemsAdapter to the list.
     */
    private void initView() {
        setTitle(DzResource.getString(R.string.ylf_saved_labels));
        ImageView iconView = (ImageView) findTitleViewById(R.id.title_opticon_2);
        // The title icon lookup can return null, so the tint is applied only when the view exists.
        if (iconView != null) {
            iconView.setImageTintList(ColorStateList.valueOf(DzResource.getColor(R.color.YLF_DARK_COLOR)));
        }

        mEmptyLayout = (LinearLayout) findViewById(R.id.layout_template_empty);
        // The empty layout starts hidden; updateRecyclerView decides which of the two views to
        // show.
        mEmptyLayout.setVisibility(View.GONE);
        mTextView = (TextView) findViewById(R.id.txt_empty);

        mListView = (DzListView) findViewById(R.id.lv_locale);
        mAdapterLocal = new ItemsAdapter();
        mListView.setAdapter(mAdapterLocal);
    }
}
