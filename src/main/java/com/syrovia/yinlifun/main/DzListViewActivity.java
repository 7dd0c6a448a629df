/*
 * Hosts a titled list screen whose behaviour comes from the callback passed at launch. start
 * stores the title in a static field before launching, and onCreate reads that field to fill the
 * title bar. When the callback is a ListViewCallback, onCreate hands it this activity and the list
 * view, and title-bar option clicks are forwarded to it.
 */
package com.syrovia.yinlifun.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.TitleBar;

@SuppressLint("HandlerLeak")
public class DzListViewActivity extends DzActivity {

    /**
     * Static, so the value set by start is still there when the new instance runs onCreate; a
     * later start call overwrites it for every instance.
     */
    protected static String title;

    protected DzListView listView;

    /**
     * The title must be stored before launch because onCreate reads it and not an intent extra.
     */
    public static void start(Context context, String title, DzActivity.Callback callback) {
        DzListViewActivity.title = title;
        DzActivity.launch(DzListViewActivity.class, context, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        View view = findViewById(R.id.title_main);
        if (view != null) {
            TitleBar.bind(view, this);
            TextView tv = (TextView)view.findViewById(R.id.title_content_view);
            tv.setText(title);
        }
        listView = (DzListView)findViewById(R.id.lv_listview);
        // Other callback types get no access to the list, so only a ListViewCallback can fill or
        // react to it.
        if (callback instanceof ListViewCallback) {
            ((ListViewCallback)callback).activity = this;
            ((ListViewCallback)callback).listView = listView;
        }

        if (savedInstanceState != null) {
            // 从保存状态重建时直接返回
            onBackPressed();
        }
    }

    @Override
    public void onTitleOptionClick(View v) {
        super.onTitleOptionClick(v);
        // The base handling runs first, then the callback, and only for ListViewCallback
        // instances.
        if (callback instanceof ListViewCallback) {
            ((ListViewCallback) callback).onTitleOptionClick(v);
        }
    }

    @Override
    public void onTitleOption2Click(View v) {
        super.onTitleOption2Click(v);
        if (callback instanceof ListViewCallback) {
            ((ListViewCallback) callback).onTitleOption2Click(v);
        }
    }
}
