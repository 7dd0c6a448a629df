/*
 * Generic list screen built on MyActivity, whose content is supplied by a MyListViewClient passed
 * as the progress listener. show stores the title in a static field and starts the activity.
 * onCreate binds the views, then hands the client this activity and its list view, and forwards
 * the four title option clicks to it. The view setters that can run on another thread post their
 * work to the main handler.
 */
package com.syrovia.yinlifun.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzStatus;
import com.syrovia.view.PrinterStateView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

public class MyListViewActivity extends MyActivity {

    /**
     * Static, written by show before launch and read in onCreate; the last show call wins for all
     * instances.
     */
    protected static String mTitle;

    protected DzListView mListView;
    private TextView mVersionView;

    private LinearLayout mEmptyView;
    private LinearLayout mListLayout;
    private TextView mTipContentView;

    private LinearLayout mBottomBtnView;
    private AutoScaleTextView mBtnTextView;

    public static void show(Context context, String title,
                            DzActivity.OnProgressListener progressListener) {
        mTitle = title;
        DzActivity.show(MyListViewActivity.class, context, progressListener);
    }

    public DzListView getListView() {
        return mListView;
    }

    private PrinterStateView mOption4View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, otherwise they return null.
        setContentView(R.layout.activity_my_list_view);

        View titleMain = findViewById(R.id.title_main);
        if (titleMain != null) {
            DzStatus.initStatus(titleMain, this);
            TextView titleMainNameView = titleMain.findViewById(R.id.title_mainname);
            titleMainNameView.setText(mTitle);
        }
        setBackIconOnly(R.drawable.icon_title_back);

        mEmptyView = findViewById(R.id.empty_view);
        mTipContentView = findViewById(R.id.tip_content);
        mListLayout = findViewById(R.id.list_layout);
        mListView = findViewById(R.id.lv_listview);
        mVersionView = findViewById(R.id.version_view);
        mBottomBtnView = findViewById(R.id.btn_search_View);
        mBtnTextView = findViewById(R.id.btn_search);

        mOption4View = findViewById(R.id.title_opttext_4);
        // The click reaches the client only when the progress listener is a MyListViewClient;
        // otherwise nothing happens.
        mOption4View.setOnClickListener(view -> {
            if (mProgressListener instanceof MyListViewClient) {
                ((MyListViewClient) mProgressListener).onTitleOption4Click(view);
            }
        });

        // This runs after the views are bound, so the client receives a non-null list view; its
        // setAdapter calls return early before this point.
        if (mProgressListener instanceof MyListViewClient) {
            ((MyListViewClient) mProgressListener).mActivity = this;
            ((MyListViewClient) mProgressListener).mListView = mListView;
        }

		/* 如果是恢复创建当前窗口、那么马上关闭自己 */
        if (savedInstanceState != null)
            onBackPressed();
    }

    @Override
    public void onTitleOptionClick(View v) {
        super.onTitleOptionClick(v);
        if (mProgressListener instanceof MyListViewClient) {
            ((MyListViewClient) mProgressListener).onTitleOptionClick(v);
        }
    }

    @Override
    public void onTitleOption2Click(View v) {
        super.onTitleOption2Click(v);
        if (mProgressListener instanceof MyListViewClient) {
            ((MyListViewClient) mProgressListener).onTitleOption2Click(v);
        }
    }

    @Override
    public void onTitleOption3Click(View v) {
        super.onTitleOption3Click(v);
        if (mProgressListener instanceof MyListViewClient) {
            ((MyListViewClient) mProgressListener).onTitleOption3Click(v);
        }
    }

    /**
     * GONE removes option 4 from the layout instead of just hiding it.
     */
    public void setOption4Shown(boolean shown) {
        if (shown) {
            mOption4View.setVisibility(View.VISIBLE);
        } else {
            mOption4View.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the view was not bound; the new width replaces the existing layout width.
     */
    public void setOption4Width(int width) {
        if (mOption4View == null) return;
        ViewGroup.LayoutParams layoutParams = mOption4View.getLayoutParams();
        layoutParams.width = width;
        mOption4View.setLayoutParams(layoutParams);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mListLayout.setPadding(left, top, right, bottom);
    }

    public void setVersionContent(String version) {
        if (DzString.isEmpty(version)) {
            mVersionView.setVisibility(View.GONE);
        } else {
            mVersionView.setVisibility(View.VISIBLE);
            mVersionView.setText(version);
        }
    }

    /**
     * Posted to the main handler so it can be called from any thread; the empty view and the list
     * layout are always shown one at a time.
     */
    public void shownEmptyView(String tip) {
        DzHandler.getMainHandler().post(() -> {
            mListLayout.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mTipContentView.setText(tip);
        });
    }

    public void shownListView() {
        DzHandler.getMainHandler().post(() -> {
            mEmptyView.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Null or empty content hides the bottom button; otherwise the button is shown with that text.
     */
    public void setBottomContent(String content) {
        DzHandler.getMainHandler().post(() -> {
            if (DzString.isEmpty(content)) {
                mBottomBtnView.setVisibility(View.GONE);
            } else {
                mBottomBtnView.setVisibility(View.VISIBLE);
                mBtnTextView.setText(content);
            }
        });
    }

    private OnBottomViewClickListener mListener;

    public void setOnBottomViewClickListener(OnBottomViewClickListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Does nothing when no bottom click listener has been set.
     */
    public void onSearchClick(View view) {
        if (null != mListener) {
            mListener.onClick();
        }
    }

    public interface OnBottomViewClickListener {
        void onClick();
    }

}
