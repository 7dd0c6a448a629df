/*
 * Base for code that drives the plain list screen. It holds the screen and the list, and offers
 * empty hooks for three title-bar buttons that a subclass overrides as needed.
 */
package com.syrovia.view;

import android.view.View;

/**
 * 驱动 {@link DzListViewActivity} 的客户端：界面创建后得到界面和列表，并接收标题栏按钮的点击。
 */
public abstract class DzListViewClient extends DzActivity.ListProgressListener {
    protected DzListViewActivity mActivity;
    protected DzListView mListView;

    protected DzListViewClient(DzActivity.OnProgressListener listener) {
        super(listener);
    }

    protected void onTitleOptionClick(View v) {
    }

    protected void onTitleOption2Click(View v) {
    }

    protected void onTitleOption3Click(View v) {
    }
}
