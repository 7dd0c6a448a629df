/*
 * Hosts a list view and an iOS-style segment view from a fixed layout and routes their events to
 * the progress listener passed to show(). When that listener is a DzGroupListClient, onCreate
 * gives it the activity, the list and the segment view. Title option clicks and segment changes
 * are then forwarded to it after the base class handles them. Any other listener type gets none of
 * these calls. The activity itself is the segment view's change listener, so group switches reach
 * the client only through onChanged.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.syrovia.view.ios.IOSSegmentView;
import com.syrovia.view.ios.IOSStyleView;

/**
 * 带选择分组的列表，兼容 Android 和 iOS 标题栏及控件样式。
 */
@SuppressWarnings("unused")
public class DzGroupListActivity extends DzActivity implements IOSStyleView.OnSelectionChanged
{
    /**
     * 启动一个{@link DzGroupListActivity}对象。
     *
     * @param context          - 调用者的上下文对象
     * @param progressListener - 用于传递初始化参数或跟踪 Activity 的状态的回调对象
     */
    public static void show(Context context, OnProgressListener progressListener)
    {
        show(DzGroupListActivity.class, context, progressListener);
    }

    protected DzListView mListView;
    protected IOSSegmentView mGroupView;

    /**
     * 获得列表视图对象。
     *
     * @return - 布局文件中的唯一一个{@link DzListView}类或其派生类的对象。如果没有，则为null。
     */
    public DzListView getListView()
    {
        return mListView;
    }

    /**
     * 获得分组视图对象。
     *
     * @return - 布局文件中的{@link IOSSegmentView}对象。如果没有，则为null。
     */
    public IOSSegmentView getGroupView()
    {
        return mGroupView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouplist_ios);
        mListView = findViewById(R.id.lv_listview);
        mGroupView = findViewById(R.id.lv_group);
        // Registered before the client is wired up. The layout must contain lv_group, since the
        // result is used without a null check.
        mGroupView.setOnChangedListener(this);
        if (mProgressListener instanceof DzGroupListClient)
        {
            ((DzGroupListClient) mProgressListener).mActivity = this;
            ((DzGroupListClient) mProgressListener).mListView = mListView;
            ((DzGroupListClient) mProgressListener).mGroupView = mGroupView;
        }
    }

    @Override
    public void onTitleOptionClick(View v)
    {
        // The base handler runs first, then the client sees the same click.
        super.onTitleOptionClick(v);
        if (mProgressListener instanceof DzGroupListClient)
        {
            ((DzGroupListClient) mProgressListener).onTitleOptionClick(v);
        }
    }

    @Override
    public void onTitleOption2Click(View v)
    {
        super.onTitleOption2Click(v);
        if (mProgressListener instanceof DzGroupListClient)
        {
            ((DzGroupListClient) mProgressListener).onTitleOption2Click(v);
        }
    }

    @Override
    public void onTitleOption3Click(View v)
    {
        super.onTitleOption3Click(v);
        if (mProgressListener instanceof DzGroupListClient)
        {
            ((DzGroupListClient) mProgressListener).onTitleOption3Click(v);
        }
    }

    @Override
    public void onChanged(View groupView, int oldIndex, int newIndex, IOSStyleView.OnChangeType type)
    {
        // Arguments pass through unchanged, so the client gets the old and new segment index and
        // the change type exactly as the segment view reported them.
        if (mProgressListener instanceof DzGroupListClient)
        {
            ((DzGroupListClient) mProgressListener).onGroupChanged(groupView, oldIndex, newIndex, type);
        }
    }
}
