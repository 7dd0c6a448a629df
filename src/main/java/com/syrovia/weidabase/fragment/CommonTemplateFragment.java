/*
 * Lists recently opened labels taken from OpenedLabels, skipping the first entry and keeping at
 * most 30, and shows a message instead when none remain. Tapping a row records that label as
 * opened and then notifies the optional listener. The delete button asks for confirmation, removes
 * the label and rebuilds the list. Between onCreate and onDestroy the fragment listens on
 * OpenedLabels.piOpenedChange and rebuilds the list each time WhatOpenedChanged arrives.
 */
package com.syrovia.weidabase.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.dialog.MessageDialog;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.CommonLabelAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonTemplateFragment extends DzBaseFragment {
    /**
     * Null when the fragment was built with the no-argument constructor; refreshView then uses
     * requireContext() instead.
     */
    private final Context mContext;
    private DzListView mLabelList;
    private LinearLayout mEmptyLayout;
    private TextView mEmptyTipView;
    private final OnCommonLabelItemClickListener mListener;
    private final GlobalManager mGlobalManager;
    /**
     * Rebuilt on every refresh; list positions index straight into it.
     */
    private List<String> mLabelPaths;

    /**
     * Used when the system re-creates the fragment: the list then uses the attached context and
     * the shared global manager, and a tapped label is opened without a listener to tell.
     */
    public CommonTemplateFragment() {
        this(null, GlobalManager.sGlobalManager, null);
    }

    public CommonTemplateFragment(Context context, GlobalManager dzBaseManager, OnCommonLabelItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mGlobalManager = dzBaseManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy and is paired with the unregister call
        // there, so change messages can arrive while no view exists.
        OpenedLabels.piOpenedChange.registerReceiver(mOpenedLabelChangedHandler);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_common_template, container, false);

        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenedLabels.piOpenedChange.unregisterReceiver(mOpenedLabelChangedHandler);
    }

    private void initView(View view) {
        mEmptyLayout = view.findViewById(R.id.empty_view);
        mEmptyTipView = view.findViewById(R.id.tip_content);
        mLabelList = view.findViewById(R.id.list_labels);

        refreshView();
    }

    protected AdapterView.OnItemClickListener mOnLabelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Before the list is built, an empty path is passed to OpenedLabels as it is.
            String labelPath = "";
            if (mLabelPaths != null) {
                labelPath = mLabelPaths.get(position);
            }
            OpenedLabels.onLabelOpened(labelPath);
            // The listener gets no argument; it is told only that a label was opened.
            if (mListener != null) {
                mListener.onItemClick();
            }
        }
    };

    /**
     * Rebuilds the path list, then shows either the empty tip or a new adapter built over the
     * fresh list.
     */
    private void refreshView() {
        initData();
        if (mLabelPaths == null || mLabelPaths.size() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mLabelList.setVisibility(View.GONE);
            mEmptyTipView.setText(DzResource.getString(R.string.wd_label_no_found_common_template));
            return;
        }
        mEmptyLayout.setVisibility(View.GONE);
        mLabelList.setVisibility(View.VISIBLE);
        // A new adapter is created on each refresh; the anonymous subclass supplies the delete
        // behaviour.
        CommonLabelAdapter commonLabelAdapter = new CommonLabelAdapter(mContext != null ? mContext : requireContext(), mGlobalManager, mLabelPaths) {
            @Override
            public void onDeleteBtnClick(String fileName) {
                MessageDialog messageDialog = new MessageDialog(
                        DzResource.getString(R.string.wd_label_delete_common_template_title),
                        DzResource.getString(R.string.wd_label_delete_common_template_message),
                        DzResource.getString(R.string.DzCommon_cancel),
                        DzResource.getString(R.string.DzCommon_delete),
                        new MessageDialog.OnButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                OpenedLabels.delete(fileName);
                                // Refreshing right after deletion re-reads OpenedLabels, so the
                                // removed entry drops out of the list.
                                CommonTemplateFragment.this.refreshView();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );
                // Using the child fragment manager ties the dialog to this fragment's lifecycle.
                messageDialog.show(getChildFragmentManager(), "MessageDialog");
            }
        };
        mLabelList.setAdapter(commonLabelAdapter);
        mLabelList.setOnItemClickListener(mOnLabelClickListener);
        commonLabelAdapter.setLabelPaths(mLabelPaths);
        mLabelList.notifyDataSetChanged();
    }

    private void initData() {
        mLabelPaths = new ArrayList<>();
        List<OpenedLabels.OpenedInfo> labelsInfo = OpenedLabels.getShownOpenedLabels();
        // Caps the list at 31 entries, and the loop below starts at index 1, so at most 30 paths
        // remain. For example, 40 entries give paths from indices 1 to 30, while a single entry
        // gives an empty list and the empty view.
        if (labelsInfo.size() > 31) {
            labelsInfo = labelsInfo.subList(0, 31);
        }
        for (int i = 1; i < labelsInfo.size(); i++) {
            OpenedLabels.OpenedInfo openInfo = labelsInfo.get(i);
            // Null entries are skipped, so positions in mLabelPaths can be offset from indices in
            // labelsInfo.
            if (openInfo != null) {
                mLabelPaths.add(openInfo.getFilePath());
            }
        }
    }

    @Override
    public void refreshContentWidthLanguage() {

    }

    public interface OnCommonLabelItemClickListener {
        void onItemClick();
    }

    /**
     * Bound to the main looper so that refreshView touches views on the UI thread.
     */
    protected Handler mOpenedLabelChangedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than WhatOpenedChanged are ignored.
            switch (msg.what) {
                // opened labels changed
                case OpenedLabels.WhatOpenedChanged:
                    refreshView();
                    break;
            }
        }
    };

}
