/*
 * Hosts a list view inside a swipe-refresh layout and hands them to the progress listener given to
 * show(). onCreate picks the layout and sets the status bar from the title bar if one is present.
 * When the listener is a DzListViewClient, onCreate also passes it the activity and the list view,
 * and title option clicks are forwarded to that client after the base class handles them.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 简单的列表Activity（支持下拉刷新），兼容 Android 和 iOS 标题栏及控件样式。
 */
@SuppressWarnings({"reverse", "unused"})
public class DzListViewActivity extends DzActivity {
    /**
     * 启动一个{@link DzListViewActivity}对象。
     *
     * @param context          - 调用者的上下文对象
     * @param progressListener - 用于传递初始化参数或跟踪 Activity 的状态的回调对象
     */
    public static void show(Context context, OnProgressListener progressListener) {
        show(DzListViewActivity.class, context, progressListener);
    }

    protected DzListView mListView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * 获得列表视图对象。
     *
     * @return - 布局文件中的唯一一个{@link DzListView}类或其派生类的对象。如果没有，则为null。
     */
    public DzListView getListView() {
        return mListView;
    }

    // 获得默认流程的布局文件ID，可由子类重写
    public int obtainLayoutId() {
        return R.layout.activity_listview_ios;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取布局ID
        int layoutId = mProgressListener == null ? -1 : mProgressListener.obtainLayoutId();
        // The layout comes from the listener first, then from this class or a subclass, then the
        // default; any value of zero or less counts as none. For example, a listener returning 0
        // with no override gives activity_listview_ios.
        if (layoutId <= 0)
            layoutId = obtainLayoutId();
        if (layoutId <= 0)
            layoutId = R.layout.activity_listview_ios;

        setContentView(layoutId);

        // 设置状态栏的背景色
        View title = findViewById(R.id.title_main);
        if (title != null) {
            DzStatus.initStatus(title, this);
        }

        mListView = findViewById(R.id.lv_listview);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh starts disabled. The layout must contain refreshLayout, since it is used
        // without a null check.
        refreshLayout.setEnabled(false);
        if (mProgressListener instanceof DzListViewClient) {
            ((DzListViewClient) mProgressListener).mActivity = this;
            ((DzListViewClient) mProgressListener).mListView = mListView;
        }
        if (savedInstanceState != null) {
            // 系统重新创建的Activity，框架可能没有达到完全的初始化状态，
            // 因此，将重新创建看成一次返回按钮的点击。
            onBackPressed();
        }
    }

    @Override
    public void onTitleOptionClick(View v) {
        // The base handler runs first, and only a DzListViewClient listener gets the click
        // afterward.
        super.onTitleOptionClick(v);
        if (mProgressListener instanceof DzListViewClient) {
            ((DzListViewClient) mProgressListener).onTitleOptionClick(v);
        }
    }

    @Override
    public void onTitleOption2Click(View v) {
        super.onTitleOption2Click(v);
        if (mProgressListener instanceof DzListViewClient) {
            ((DzListViewClient) mProgressListener).onTitleOption2Click(v);
        }
    }

    @Override
    public void onTitleOption3Click(View v) {
        super.onTitleOption3Click(v);
        if (mProgressListener instanceof DzListViewClient) {
            ((DzListViewClient) mProgressListener).onTitleOption3Click(v);
        }
    }
}
