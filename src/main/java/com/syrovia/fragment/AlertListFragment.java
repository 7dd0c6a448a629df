/*
 * Shows a caller-supplied list of strings as a vertical RecyclerView inside
 * layout_alert_list_dialog and reports the tapped row's position to an optional listener. The
 * strings, the single text color and the listener all come in through the constructor and are
 * handed to AlertListDialogAdapter once the view is inflated in onCreateView.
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
import com.syrovia.view.adapter.AlertListDialogAdapter;

import java.util.List;

public class AlertListFragment extends DzBaseFragment {

    /**
     * Holds the caller's list reference as given; the adapter is built from this same list.
     */
    private final List<String> mDataList;
    /**
     * One color for all rows; it is handed to the adapter unchanged.
     */
    private final int mItemTextColor; // item字体颜色
    private final OnItemClickListener mListener;

    public AlertListFragment(List<String> mDataList, int itemTextColor, OnItemClickListener mListener) {
        this.mDataList = mDataList;
        mItemTextColor = itemTextColor;
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.layout_alert_list_dialog, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_alert);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is subclassed inline so that its onItemClick hook forwards taps to mListener
        // instead of handling them itself.
        recyclerView.setAdapter(new AlertListDialogAdapter(mDataList, mItemTextColor) {
            @Override
            public void onItemClick(int position) {
                // The listener may be null, in which case taps are ignored.
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Left empty; the rows keep whatever strings the caller supplied.
     */
    @Override
    public void refreshContentWidthLanguage() {
    }

    /**
     * Receives the position that the adapter reports for the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
