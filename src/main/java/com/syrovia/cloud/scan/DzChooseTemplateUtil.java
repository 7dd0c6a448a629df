/*
 * Shows a centered, non-cancelable dialog that lists label templates for the user to pick before a
 * download. The constructor marks every given label as selected and indexes it by template in a
 * checked map. Each list item toggles its label's isSelect flag and adds it to or removes it from
 * that map. The Download and Cancel buttons dismiss the dialog and report to the listener. Nothing
 * appears until show is called, which builds the list.
 */
package com.syrovia.cloud.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.common.DzArrays;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemListMargin;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.wdcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择模板
 */
public class DzChooseTemplateUtil {

    private AlertDialog mAlertDialog;
    private Activity mActivity;
    private DzListView mListView;

    private int mScreenWidth;
    private int mScreenHeight;
    private String mFilePath;
    private List<LabelsManager.LabelInfo> mLabelInfoList;
    /**
     * Keyed by template, so two labels with the same template keep only the last one, and download
     * returns one label per template.
     */
    private Map<String, LabelsManager.LabelInfo> mCheckedLabelInfoMap;
    private OnClickListener mOnClickListener;

    /**
     * Uses the scan manager's base path as the folder that holds the template files used for
     * previews.
     */
    public DzChooseTemplateUtil(Activity activity, List<LabelsManager.LabelInfo> labelInfos, OnClickListener listener) {
        this(activity, labelInfos, ScanManger.sScanManger.mBasePath, listener);
    }

    public DzChooseTemplateUtil(Activity activity, List<LabelsManager.LabelInfo> labelInfos, String filePath, OnClickListener listener) {
        mActivity = activity;
        mFilePath = filePath;
        mOnClickListener = listener;

        // In a fresh instance this field is still null, so the create branch is taken.
        if (mCheckedLabelInfoMap != null) {
            mCheckedLabelInfoMap.clear();
        } else {
            mCheckedLabelInfoMap = new HashMap<>();
        }
        if (DzArrays.isEmpty(mLabelInfoList)) {
            mLabelInfoList = new ArrayList<>();
        } else {
            mLabelInfoList.clear();
        }

        if (!DzArrays.isEmpty(labelInfos)) {
            for (LabelsManager.LabelInfo labelInfo : labelInfos) {
                // Changes the caller's LabelInfo objects. Every label starts selected, so pressing
                // Download without touching the list returns all of them.
                labelInfo.isSelect = true;
                mLabelInfoList.add(labelInfo);
                mCheckedLabelInfoMap.put(labelInfo.template, labelInfo);
            }
        }
    }

    public void show() {
        mAlertDialog = new AlertDialog.Builder(mActivity).create();
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        // The window is configured after show(), so the custom layout, transparent background and
        // size apply to the dialog window that show created.
        Window window = mAlertDialog.getWindow();
        if (null != window) {
            window.setContentView(R.layout.dialog_choose_template);
            window.setBackgroundDrawableResource(R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();

            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point mPoint = new Point();
            display.getSize(mPoint);
            mScreenWidth = mPoint.x;
            mScreenHeight = mPoint.y;
            // Dialog size is 85% of display width and 70% of height. For example, 1080×2340 gives
            // 918×1638, and refreshLabelList then sets the list to 50% of the height, 1170.
            params.width = (int) (mScreenWidth * 0.85);
            params.height = (int) (mScreenHeight * 0.7);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);

            mListView = window.findViewById(R.id.templateList);

            TextView btnCancel = window.findViewById(R.id.tv_cancel);
            btnCancel.setText(DzResource.getString(R.string.DzCommon_cancel));

            TextView btnDownload = window.findViewById(R.id.tv_download);
            btnDownload.setText(DzResource.getString(R.string.DzDataController_str_download));

            // This must come after mScreenHeight is set above, because the list height is derived
            // from it.
            refreshLabelList(true);

            // 设置监听
            btnCancel.setOnClickListener(v -> {
                if (mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
                mOnClickListener.onCancel();
            });

            btnDownload.setOnClickListener(v -> {
                // With nothing checked, Download does nothing and the dialog stays open.
                if (null == mCheckedLabelInfoMap || mCheckedLabelInfoMap.isEmpty()) {
                    return;
                }
                if (mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
                mOnClickListener.onDownload(new ArrayList<>(mCheckedLabelInfoMap.values()));
            });
        }
    }

    /**
     * Builds a new adapter on each call and puts a 16-unit margin item after each label item. Each
     * click handler toggles its captured label and notifies this adapter, so the rows redraw their
     * selection state from isSelect.
     */
    private void refreshLabelList(boolean isResetHeight) {
        if (null == mListView)
            return;

        ItemsAdapter adapter = new ItemsAdapter();

        List<ItemBase> items = new ArrayList<>();
        if (!DzArrays.isEmpty(mLabelInfoList)) {
            for (LabelsManager.LabelInfo labelInfo : mLabelInfoList) {
                items.add(new ItemChooseTemplate(mActivity, mFilePath, labelInfo) {
                    @Override
                    public void onClick(View view) {
                        if (labelInfo == null) {
                            return;
                        }
                        labelInfo.isSelect = !labelInfo.isSelect;
                        if (labelInfo.isSelect) {
                            mCheckedLabelInfoMap.put(labelInfo.template, labelInfo);
                        } else {
                            mCheckedLabelInfoMap.remove(labelInfo.template);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                items.add(new ItemListMargin(16));
            }
        }

        adapter.setItemList(items);
        mListView.setAdapter(adapter);

        if (isResetHeight) {
            ViewGroup.LayoutParams params = mListView.getLayoutParams();
            // Only the reset path resizes the list. Without it, the list keeps the height from the
            // layout.
            params.height = (int) (mScreenHeight * 0.5);
            mListView.setLayoutParams(params);
            mListView.requestLayout();
        }
    }

    /**
     * Does nothing if show never created the dialog or it is already hidden.
     */
    public void dismiss() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public interface OnClickListener {
        void onCancel();

        void onDownload(List<LabelsManager.LabelInfo> labelInfoList);
    }
}
