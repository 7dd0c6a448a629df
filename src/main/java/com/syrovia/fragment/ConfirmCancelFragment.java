/*
 * Lists caller-supplied strings, each paired with a color from a parallel list, in a vertical
 * RecyclerView built from layout_alert_list_dialog. The strings, the colors and the listener
 * arrive through the constructor and are passed to ConfirmCancelDialogAdapter when the view is
 * inflated. A tap forwards the row position to the optional listener.
 */
package com.syrovia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.R;
import com.syrovia.view.adapter.ConfirmCancelDialogAdapter;

import java.util.List;

public class ConfirmCancelFragment extends DzBaseFragment {

    private final List<String> mDataList;
    /**
     * Handed to the adapter together with mDataList; how colors line up with rows is decided by
     * ConfirmCancelDialogAdapter.
     */
    private final List<Integer> mDataColorList; // 颜色数据
    private final OnItemClickListener mListener;

    public ConfirmCancelFragment(List<String> mDataList, List<Integer> dataColorList, OnItemClickListener mListener) {
        this.mDataList = mDataList;
        mDataColorList = dataColorList;
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the same layout and RecyclerView id as the alert list; only the adapter differs.
        View mContentView = inflater.inflate(R.layout.layout_alert_list_dialog, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_alert);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Anonymous subclass so the adapter's onItemClick hook reaches mListener.
        recyclerView.setAdapter(new ConfirmCancelDialogAdapter(mDataList, mDataColorList) {
            @Override
            public void onItemClick(int position) {
                // A null listener is allowed and simply drops the tap.
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Left empty; row text and colors come from the caller's lists.
     */
    @Override
    public void refreshContentWidthLanguage() {
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
