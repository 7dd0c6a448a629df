/*
 * Base for code that drives the group-list screen. It carries the screen, the list and the segment
 * view, and offers do-nothing hooks for three title-bar buttons and for group changes, so a
 * subclass overrides only the hooks it uses.
 */
package com.syrovia.view;

import android.view.View;

import com.syrovia.view.ios.IOSSegmentView;
import com.syrovia.view.ios.IOSStyleView;

/**
 * 驱动 {@link DzGroupListActivity} 的客户端：界面创建后得到界面、列表和分组视图，并接收标题栏按钮的点击和分组的切换。
 */
public abstract class DzGroupListClient extends DzActivity.ListProgressListener {
    protected DzGroupListActivity mActivity;
    protected DzListView mListView;
    protected IOSSegmentView mGroupView;

    protected DzGroupListClient(DzActivity.OnProgressListener listener) {
        super(listener);
    }

    protected void onTitleOptionClick(View v) {
    }

    protected void onTitleOption2Click(View v) {
    }

    protected void onTitleOption3Click(View v) {
    }

    protected void onGroupChanged(View groupView, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
    }
}
