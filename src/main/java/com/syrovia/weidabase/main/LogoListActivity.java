/*
 * Shows the cloud logo library as a list of groups, a horizontal strip of leaf titles for the
 * selected group, and a grid of that group's logos split into sections by leaf. getTreeCaches
 * splits each logo's "group/leaf" name into a two-level tree that keeps insertion order.
 * refreshGroupListView turns the tree into group rows, and refreshLogoView turns the selected
 * group into titles and a flat list of header and logo entries. The selection indexes and
 * mSelectedGroup decide what is highlighted and shown. Tapping a title scrolls the grid to that
 * section, and scrolling the grid moves the title highlight. A handler registered with
 * LogoManager.piLogoChanged rebuilds everything on WhatLogoList, and a logo tap is returned
 * through onOk only when logoCanSelect is set.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.logo.Logo;
import com.syrovia.cloud.logo.LogoManager;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.LogoListAdapter;
import com.syrovia.weidabase.adapter.LogoTitleAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogoListActivity extends DzActivity {
    private IOSImageView mBackImage;
    private TextView mTitleView;
    private DzListView mLogoGroupView;
    private ItemsAdapter mGroupAdapter;
    private RecyclerView mLogoTitleView;
    private LogoTitleAdapter mLogoTitleAdapter;
    private RecyclerView mLogoListView;
    private LogoListAdapter mLogoListAdapter;

    /**
     * Kept in a field so that onDestroy can unregister the same handler.
     */
    protected Handler mLogoChangedHandler;

    /**
     * Static, so it is shared by all instances and keeps the value from the most recent show call.
     */
    protected static boolean logoCanSelect;

    public static void show(Context context, boolean canSelect, OnProgressListener callback) {
        DzActivity.show(LogoListActivity.class, context, callback);
        logoCanSelect = canSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logolist);

        findView();
        refreshShownContent();
        // First built from whatever LogoManager already holds, before the version check below.
        refreshAllView();

        mLogoChangedHandler = DzHandler.createMainHandler(msg -> {
            // WhatLogoList: logo list changed
            if (msg.what == LogoManager.WhatLogoList) {
                refreshAllView();
            }
            return false;
        });

        LogoManager.piLogoChanged.registerReceiver(mLogoChangedHandler);
        // The receiver is registered first, so a WhatLogoList message posted as a result of this
        // check reaches mLogoChangedHandler.
        LogoManager.checkLogoVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogoManager.piLogoChanged.unregisterReceiver(mLogoChangedHandler);
    }

    private void findView() {
        mBackImage = findViewById(R.id.title_backicon_only);
        mBackImage.setVisibility(View.VISIBLE);
        mBackImage.setOnClickListener(v -> onBackPressed());
        mTitleView = findViewById(R.id.title_mainname);

        mLogoGroupView = findViewById(R.id.lv_logo_group);
        mLogoGroupView.setAdapter(mGroupAdapter = new ItemsAdapter());

        mLogoTitleView = findViewById(R.id.logo_title_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLogoTitleView.setLayoutManager(layoutManager);
        // A title tap highlights that title and scrolls the grid so the header of its section is
        // at the top.
        mLogoTitleView.setAdapter(mLogoTitleAdapter = new LogoTitleAdapter(position -> {
            mLogoTitleAdapter.setSelectedItemName(position);
            mLogoTitleAdapter.notifyDataSetChanged();
            moveToPosition(position);
        }));

        mLogoListView = findViewById(R.id.lv_logo_list);
        // Keep the selected title in sync with the first visible logo section
        mLogoListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager) mLogoListView.getLayoutManager();
                if (llm == null) return;
                // The leaf name of the first visible entry, whether header or logo, decides which
                // title is highlighted. That title is then scrolled to 270 px from the start of
                // the strip.
                int index = llm.findFirstVisibleItemPosition();
                LogoData item = mLogoData.get(index);

                String mLastChecked = item.leafName;
                // Leaf names come from LinkedHashMap keys, so they are unique and at most one
                // title matches.
                for (int i = 0; i < mLeafNameList.size(); i++) {
                    if (DzString.equals(mLastChecked, mLeafNameList.get(i))) {
                        mLogoTitleAdapter.setSelectedItemName(i);
                        mLogoTitleAdapter.notifyDataSetChanged();

                        LinearLayoutManager llmTwo = (LinearLayoutManager) mLogoTitleView.getLayoutManager();
                        if (llmTwo != null)
                            llmTwo.scrollToPositionWithOffset(i, 270);
                    }
                }
            }
        });

        // Column count from the available width and a nominal cell width of 84dp
        float scale = DzHelp.getDensity(this);
        // 116dp of the screen width is reserved and the rest is split into cells. For example, a
        // 720 px screen at density 2 gives 720 - 232 = 488 px; 488 / 168 = 2.9 rounds to 3
        // columns, so each cell is 162 px wide.
        float realWidth = DzHelp.getWidth(this) - 116 * scale;
        float realCellWidth = 84 * scale;
        mCount = Math.round(realWidth / realCellWidth);

        int cellWidth = (int) (realWidth / mCount);
        mLogoListView.setAdapter(mLogoListAdapter = new LogoListAdapter(this, cellWidth, logoInfo -> {
            // Taps on a logo are ignored unless the screen was opened with canSelect true;
            // otherwise the LogoInfo is passed to onOk and the screen closes.
            if (logoCanSelect) {
                onOk(logoInfo);
                finish();
            }
        }));

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, mCount);
        // Section headers (view type 0) span the full row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Section headers take the whole row, and logos take one column each.
                return mLogoListAdapter.getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        mLogoListView.setLayoutManager(gridLayoutManager);
        mLogoListView.setItemViewCacheSize(30);
    }

    /**
     * Column count worked out in findView; it is also passed to the list adapter in
     * refreshLogoView.
     */
    private int mCount;

    /**
     * Only header entries (type 0) match, so the grid scrolls to the start of the section rather
     * than to one of its logos.
     */
    private void moveToPosition(int position) {
        String cell = mLeafNameList.get(position);
        LinearLayoutManager layoutManager = (LinearLayoutManager) mLogoListView.getLayoutManager();

        if (mLogoData != null) {
            for (int i = 0; i < mLogoData.size(); i++) {
                LogoData item = mLogoData.get(i);
                if (item.type == 0 && DzString.equals(cell, item.leafName) && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(i, 0);
            }
        }
    }

    private void refreshShownContent() {
        mTitleView.setText(R.string.wd_logo_management);
    }

    /**
     * The group list is built first because refreshLogoView reads mGroupNameList.
     */
    private void refreshAllView() {
        refreshGroupListView();
        refreshLogoView();
    }

    protected List<String> mGroupNameList;

    /**
     * Every rebuild creates new item objects, so mSelectedGroup is pointed at the new item at
     * mSelectedGroupIndex; the highlight in initView compares by identity.
     */
    private void refreshGroupListView() {
        mGroupNameList = getLogoPrimaryGroupList();

        ItemsBuilder itemsBuilder = new ItemsBuilder();
        for (int i = 0; i < mGroupNameList.size(); i++) {
            String s = mGroupNameList.get(i);
            ItemGroupContainer item = new ItemGroupContainer(s, i);
            itemsBuilder.addNoDivider(item, ItemMode.Customize);
            if (i == mSelectedGroupIndex) {
                mSelectedGroup = item;
            }
        }

        mGroupAdapter.setItemList(itemsBuilder);
        mGroupAdapter.notifyDataSetChanged();
    }

    public static class LogoData {
        public int type;
        public Logo.LogoInfo logoInfo;
        public String groupName;
        public String leafName;
    }

    protected List<String> mLeafNameList;
    protected List<LogoData> mLogoData;

    private void refreshLogoView() {
        // When the index is out of range, for example with no groups at all, nothing is rebuilt
        // and the previous titles and grid stay.
        if (mGroupNameList.size() <= mSelectedGroupIndex) return;

        String groupName = mGroupNameList.get(mSelectedGroupIndex);
        mLeafNameList = getLogoSecondaryGroupList(groupName);

        mLogoTitleAdapter.setData(mLeafNameList);
        // The leaf index is kept across refreshes and reset to 0 only by selectGroup.
        mLogoTitleAdapter.setSelectedItemName(mSelectedLeafIndex);
        mLogoTitleAdapter.notifyDataSetChanged();

        mLogoData = new ArrayList<>();

        // One header entry (type 0) per leaf, followed by its logos (type 1)
        for (String leafName : mLeafNameList) {
            LogoData logoDataLeaf = new LogoData();
            logoDataLeaf.type = 0;
            logoDataLeaf.groupName = groupName;
            logoDataLeaf.leafName = leafName;
            mLogoData.add(logoDataLeaf);

            // The path is joined here and split again in getLogoInfoList, which rebuilds the whole
            // tree on each call. For example, the names A/x, A/y, A/x with group A give entries:
            // header x, logo, logo, header y, logo.
            List<Logo.LogoInfo> logoInfoList = getLogoInfoList(groupName + "/" + leafName);
            for (int i = 0; i < logoInfoList.size(); i++) {
                LogoData logoDataLogoInfo = new LogoData();
                logoDataLogoInfo.type = 1;
                logoDataLogoInfo.groupName = groupName;
                logoDataLogoInfo.leafName = leafName;
                logoDataLogoInfo.logoInfo = logoInfoList.get(i);
                mLogoData.add(logoDataLogoInfo);
            }
        }

        mLogoListAdapter.setData(mLogoData, mCount);
        mLogoListAdapter.notifyDataSetChanged();
    }

    // Builds a two-level tree (group -> leaf -> logos) from "group/leaf" names
    private LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> getTreeCaches() {
        // LinkedHashMap keeps groups and leaves in the order they are first seen in LogoManager's
        // list.
        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> treeRoot = new LinkedHashMap<>();
        Logo.LogoInfos logoInfos = LogoManager.getLogoInfos();

        if (logoInfos == null) return treeRoot;

        List<Logo.LogoInfo> logoInfoList = logoInfos.items;
        if (logoInfoList == null) return treeRoot;

        for (Logo.LogoInfo logoInfo : logoInfoList) {
            // Only names with exactly two parts are used; for example, "Food/Fruit" gives group
            // Food and leaf Fruit, while "Food" or "a/b/c" is skipped.
            String[] split = DzString.split(logoInfo.groupName, "/");
            if (split != null && split.length == 2) {
                String group = split[0];
                String leaf = split[1];

                if (treeRoot.containsKey(group)) {
                    LinkedHashMap<String, List<Logo.LogoInfo>> treeBranch = treeRoot.get(group);
                    if (treeBranch != null) {

                        if (treeBranch.containsKey(leaf)) {
                            List<Logo.LogoInfo> treeLeaf = treeBranch.get(leaf);
                            if (treeLeaf != null) {
                                treeLeaf.add(logoInfo);
                            }
                        } else {
                            List<Logo.LogoInfo> treeLeaf = new ArrayList<>();
                            treeLeaf.add(logoInfo);
                            treeBranch.put(leaf, treeLeaf);
                        }
                    }
                } else {
                    LinkedHashMap<String, List<Logo.LogoInfo>> treeBranch = new LinkedHashMap<>();
                    List<Logo.LogoInfo> treeLeaf = new ArrayList<>();
                    treeLeaf.add(logoInfo);
                    treeBranch.put(leaf, treeLeaf);
                    treeRoot.put(group, treeBranch);
                }
            }
        }

        return treeRoot;
    }

    /**
     * Returns the top-level keys of a freshly built tree, in order of first appearance; the list
     * is empty when LogoManager has no logos.
     */
    private List<String> getLogoPrimaryGroupList() {
        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> treeCaches = getTreeCaches();

        List<String> logoGroupNameList = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, List<Logo.LogoInfo>>> entry : treeCaches.entrySet()) {
            logoGroupNameList.add(entry.getKey());
        }

        return logoGroupNameList;
    }

    /**
     * An empty name or an unknown group gives an empty list.
     */
    private List<String> getLogoSecondaryGroupList(String primaryGroupName) {
        List<String> logoGroupNameList = new ArrayList<>();

        if (DzString.isEmpty(primaryGroupName)) return logoGroupNameList;

        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> treeCaches = getTreeCaches();
        if (treeCaches.containsKey(primaryGroupName)) {
            LinkedHashMap<String, List<Logo.LogoInfo>> treeBranch = treeCaches.get(primaryGroupName);
            if (treeBranch != null) {
                for (Map.Entry<String, List<Logo.LogoInfo>> entry : treeBranch.entrySet()) {
                    logoGroupNameList.add(entry.getKey());
                }
            }

        }

        return logoGroupNameList;
    }

    /**
     * Returns the list stored in the freshly built tree, or a new empty list when the path has no
     * two parts or the group or leaf is missing.
     */
    private List<Logo.LogoInfo> getLogoInfoList(String path) {
        List<Logo.LogoInfo> logoList = new ArrayList<>();

        if (DzString.isEmpty(path)) return logoList;

        String[] split = DzString.split(path, "/");

        if (split != null && split.length == 2) {
            String group = split[0];
            String leaf = split[1];

            LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> treeCaches = getTreeCaches();
            if (treeCaches.containsKey(group)) {
                LinkedHashMap<String, List<Logo.LogoInfo>> treeBranch = treeCaches.get(group);
                if (treeBranch != null)
                    if (treeBranch.containsKey(leaf)) {
                        logoList = treeBranch.get(leaf);
                    }
            }
        }

        return logoList;
    }

    /**
     * Indexes survive rebuilds of the lists; the group index is how refreshGroupListView finds the
     * new item that should be highlighted.
     */
    protected int mSelectedGroupIndex = 0;
    protected int mSelectedLeafIndex = 0;

    /**
     * Compared by identity in initView and selectGroup, so it must be one of the items currently
     * held by mGroupAdapter.
     */
    protected ItemGroupContainer mSelectedGroup;

    /**
     * One row in the group list; position is its index in mGroupNameList and becomes
     * mSelectedGroupIndex when the row is tapped.
     */
    class ItemGroupContainer extends ItemBase {
        public int position;

        public ItemGroupContainer(String groupName, int position) {
            super(null, groupName);
            this.position = position;
        }

        @Override
        protected View initView(View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is passed in; the name and colours
            // are set again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_group_container, null);
            }

            AutoScaleTextView mGroupNameView = convertView.findViewById(R.id.listitem_name);
            DzView.setViewContent(mGroupNameView, getShownName());

            if (this == mSelectedGroup) {
                convertView.setBackgroundColor(DzResource.getColor(R.color.DZ_WHITE_COLOR));
                mGroupNameView.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
            } else {
                convertView.setBackgroundColor(DzResource.getColor(R.color.DZ_BACKGROUND_COLOR));
                mGroupNameView.setTextColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
            }

            return convertView;
        }

        /**
         * Selects the group, then scrolls both the title strip and the grid back to the start,
         * including when the group was already selected.
         */
        @Override
        public void onClick(View caller) {
            selectGroup(this);
            mLogoTitleView.scrollToPosition(0);
            mLogoListView.scrollToPosition(0);
        }
    }

    void selectGroup(ItemGroupContainer group) {
        // Selecting the current group again does nothing. The old item is redrawn after the
        // selection moves so it reverts to unselected colours.
        if (mSelectedGroup != group) {
            ItemGroupContainer oldGroup = mSelectedGroup;
            mSelectedGroup = group;
            if (oldGroup != null) {
                oldGroup.refreshView();
            }

            // The leaf index goes back to 0, so the first title of the new group is highlighted.
            mSelectedGroupIndex = group.position;
            mSelectedLeafIndex = 0;

            mSelectedGroup.refreshView();
            refreshLogoView();
        }
    }
}
