/*
 * Shows the app's fonts in named groups, with a vertical group list driving which fonts appear in
 * the list view beside it. From there the user can download, delete, pick or import fonts. show
 * stores the current font name and the select flag in static fields before launching; onCreate
 * reads the font directory, binds views, then calls refreshAllList. refreshAllList rebuilds the
 * saved common-font group, the parallel group-name and font-status lists, the group adapter and
 * the font list, in that order. A main-looper handler registered with FontManager repeats that
 * rebuild or patches single items as font data or download status changes. The common fonts are
 * persisted per language as one ";"-joined string.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.font.Font;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.font.FontManager.FontStatusInfo;
import com.syrovia.cloud.view.ShareServerActivity;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzIntent;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.dialog.SelectImageButtonDialog;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemListMargin;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.FontGroupAdapter;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.view.ItemFontInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontListActivity extends BaseActivity {

    /**
     * Static, so every instance reads whatever the most recent show call wrote; a later show
     * overwrites both values for any screen still open.
     */
    protected static String mCurrFontName;
    protected static boolean mSupportSelectFont;

    /**
     * Sets both static fields before DzActivity.show starts the activity, so onCreate and the item
     * callbacks already see them.
     */
    public static void show(Context context, String fontName, boolean canSelected, DzActivity.OnProgressListener onProgressListener) {
        FontListActivity.mCurrFontName = fontName;
        FontListActivity.mSupportSelectFont = canSelected;
        DzActivity.show(FontListActivity.class, context, onProgressListener);
    }

    /**
     * Combined with the language ID to form the preference key, so each language keeps its own
     * common-font list.
     */
    private final String KEY_COMMON_FONTS = "KEY_COMMON_FONTS_";
    private final String GAP = ";";
    /**
     * Applied both when saved names are loaded and when a selected font is saved, so the common
     * group never holds more than 21 entries.
     */
    private final int MAX_COMMON_FONT_NUM = 21;   // 用户最大的常用字体限制

    private TextView mTitleView;
    private RecyclerView mFontGroup;
    private DzListView mFontListView;
    private TextView mImportView;

    private LinearLayout mEmptyView;
    private TextView mEmptyTipContentView;

    private LinearLayout mBottomButtonView;

    private boolean isCurrEditStatus = false;
    private FontGroupAdapter mFontGroupAdapter;

    /**
     * Index into mGroupList and mFontStatusList. It is set to the current font's group on first
     * load, changed by group clicks, and set to -1 by refreshGroupList when it points past the
     * real groups.
     */
    private int mCurrFontGroupIndex = 0;
    /**
     * Position of the current font inside its group on first load. onDownLoad later overwrites it
     * with the clicked item's position.
     */
    private int mCurrFontAtListIndex = 0;
    /**
     * Parallel to mFontStatusList by index, but refreshFontInfo appends three empty names at the
     * end, so after a full build it is three entries longer.
     */
    private List<String> mGroupList;
    /**
     * One list per group. When saved common fonts exist, entry 0 is that common list.
     */
    private List<List<FontStatusInfo>> mFontStatusList;
    private List<FontStatusInfo> mCommonFontStatusList;  // 常用字体列表
    /**
     * File names found in the language-specific font directory, passed to every list item.
     */
    private List<String> mImageFileNameList;



    /**
     * Registered in onCreate after it is built and unregistered in onDestroy.
     */
    protected Handler mFontChangedHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fontlist);

        // Runs before refreshAllList because refreshFontList hands mImageFileNameList to every
        // item it builds.
        initData();

        // Must come before refreshShownContent and refreshAllList: they write to the views and to
        // mFontGroupAdapter, which findView creates.
        findView();
        refreshShownContent();
        // true lets refreshFontInfo select the group holding mCurrFontName. Later rebuilds pass
        // false so the user's chosen group is kept.
        refreshAllList(true);

        // Runs on the main looper, so the list views can be touched directly here. A message with
        // what WhatFontList rebuilds everything. A message with what WhatFontStatus updates one
        // item's status and rebuilds only once a download reports 100 percent.
        mFontChangedHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FontManager.WhatFontList:
                        refreshAllList(false);
                        break;
                    case FontManager.WhatFontStatus:
                        updateFontStatus((FontStatusInfo) msg.obj);
                        if (msg.obj instanceof FontManager.DownloadingInfo) {
                            if (((FontManager.DownloadingInfo) msg.obj).percent == 100) {
                                refreshAllList(false);
                            }
                        }

                        break;
                }
            }
        };

        // Registered only after the handler exists, so no FontManager message is delivered to a
        // null receiver.
        FontManager.piFontChanged.registerReceiver(mFontChangedHandler);

        FontManager.checkFontVersion(true);
    }

    /**
     * Uses the language ID as a subfolder of the font path and collects the file names found
     * there.
     */
    private void initData() {
        String languageName = DzApplication.getActualLanguage().langID;
        mImageFileNameList = DzFile.getDirFileNames(DzFile.getSafePath(FilePathManager.sFontPath + languageName));
    }


    /**
     * Order matters. The common list must exist before refreshFontInfo places it as group 0. Both
     * lists must be rebuilt before refreshGroupList checks the index. refreshGroupList may reset
     * the index to -1, and refreshFontList then shows the empty view.
     */
    private void refreshAllList(boolean isFirstInit) {
        initCommonFontInfoList();
        refreshFontInfo(isFirstInit);
        refreshGroupList();
        refreshFontList();
    }

    /**
     * The upper bound subtracts the three empty trailing names. With 4 real groups the size is 7
     * and the bound is 4: index 5 becomes -1, while index 4 is kept. refreshFontList then sees 4
     * >= mFontStatusList.size() and shows the empty view.
     */
    private void refreshGroupList() {
        if (mGroupList == null || mGroupList.isEmpty()) {
            return;
        }

        mFontGroupAdapter.setData(mGroupList);

        if (mCurrFontGroupIndex > (mGroupList.size() - 3)) {
            mCurrFontGroupIndex = -1;
        }
        mFontGroupAdapter.setSelectGroupIndex(mCurrFontGroupIndex);
        mFontGroupAdapter.notifyDataSetChanged();
    }


    /**
     * Rebuilds both parallel lists from FontManager's current infos. Unsupported fonts are
     * skipped. Fonts whose flag has bit 0x80 set skip grouping and are added to localString only
     * when a font file exists and their status is IsAvailable. All other fonts are appended to the
     * group named by groupName, and a new group is created on the first font that names it. If
     * either the infos or their items are null, the method returns before the trailing empty names
     * are added.
     */
    private void refreshFontInfo(boolean isFirstInit) {
        mGroupList = new ArrayList<>();
        mFontStatusList = new ArrayList<>();

        if (mCommonFontStatusList != null && !mCommonFontStatusList.isEmpty()) {
            mGroupList.add(DzResource.getString(R.string.str_user_common_font));         // 常用字体
            mFontStatusList.add(mCommonFontStatusList);
        }

        Font.FontInfos fontInfos = FontManager.getFontInfos();
        if (fontInfos == null) {  
            return;
        }

        List<Font.FontInfo> fontInfoList = fontInfos.items;
        if (fontInfoList == null) {  
            return;
        }

        List<FontStatusInfo> localString = new ArrayList<>();  // 第三方字体
        for (int i = 0; i < fontInfoList.size(); i++) {
            Font.FontInfo fontInfo = fontInfoList.get(i);

            // 跳过不支持的字体
            if (FontManager.notSupportedFont(fontInfo.fontName)) {
                continue;
            }

            if (fontInfo.fontFlag != null) {
                try {
                    // For example, fontFlag "128" or "129" has bit 0x80 set, but "127" does not.
                    // If the flag does not parse, the exception is caught and the font falls
                    // through to normal grouping below.
                    if ((Integer.parseInt(fontInfo.fontFlag) & 0x80) == 0x80) {
                        if (!DzString.isEmpty(getFontFileName(fontInfo))) {
                            FontStatusInfo fontStatusInfo = FontManager.getFontStatus(fontInfo);

                            if (fontStatusInfo != null && fontStatusInfo.fontStatus != null
                                    && fontStatusInfo.fontStatus == FontManager.FontStatus.IsAvailable) {
                                localString.add(fontStatusInfo);
                            }
                        }

                        continue;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Unlike flagged fonts, grouped fonts are added whatever their status.
            // getShownFontStatusInfo filters them later in edit mode.
            FontStatusInfo fontStatusInfo = FontManager.getFontStatus(fontInfo);

            String groupName = DzString.toString(fontInfo.groupName);
            if (!mGroupList.contains(groupName)) {
                mGroupList.add(groupName);
                List<FontStatusInfo> fontList = new ArrayList<>();
                mFontStatusList.add(fontList);
            }

            int groupIndex = mGroupList.indexOf(groupName);

            // Non-short-circuit &, so equals always runs, but the result matches &&. The group is
            // only chosen on first load.
            if (DzString.equals(fontInfo.fontName, mCurrFontName) & isFirstInit) {
                mCurrFontGroupIndex = groupIndex;
            }

            List<FontStatusInfo> fontStatusInfoList = mFontStatusList.get(groupIndex);
            if (fontStatusInfoList != null) {
                fontStatusInfoList.add(fontStatusInfo);

                if (DzString.equals(fontInfo.fontName, mCurrFontName) & isFirstInit) {
                    // indexOf finds the status object just added, so this is its position in the
                    // group.
                    mCurrFontAtListIndex = fontStatusInfoList.indexOf(fontStatusInfo);
                }
            }
        }

        // The third-party group's original list is dropped and replaced by localString, which
        // keeps the group's position in mFontStatusList. Only available fonts with a font file on disk
        // are kept. If none remain, the group name is removed as well.
        int otherFontIndex = mGroupList.indexOf(DzResource.getString(R.string.str_user_other_font));
        // Flagged fonts collected above stay ahead of the group's own fonts in localString. If no
        // unflagged font named this group, otherFontIndex is -1 and the flagged fonts are not
        // shown in any group.
        if (otherFontIndex >= 0 && otherFontIndex < mFontStatusList.size()) {
            List<FontStatusInfo> otherStatusList = mFontStatusList.get(otherFontIndex);

            if (otherStatusList != null) {
                for (FontStatusInfo info : otherStatusList) {
                    if (info.fontStatus == FontManager.FontStatus.IsAvailable) {
                        if (getFontFileName(info.fontInfo) != null) {
                            localString.add(info);
                        }
                    }
                }
            }

            if (!localString.isEmpty()) {
                mFontStatusList.set(otherFontIndex, localString);
            } else {
                mFontStatusList.remove(otherFontIndex);
                // remove(Object) drops only the first matching name. That is the group's only
                // entry, because names are added just once.
                mGroupList.remove(DzResource.getString(R.string.str_user_other_font));
            }
        }

        // Three empty trailing names that refreshGroupList's size - 3 bound takes into account.
        // mFontStatusList gets no matching entries.
        mGroupList.add("");
        mGroupList.add("");
        mGroupList.add("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the list is
        // requested again whenever the user comes back.
        FontManager.refreshFontInfos(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, FontManager would keep the handler and post updates to a destroyed screen.
        FontManager.piFontChanged.unregisterReceiver(mFontChangedHandler);
    }

    private void findView() {
        mTitleView = findViewById(R.id.title_mainname);
        mFontGroup = findViewById(R.id.rv_font_group);
        mFontListView = findViewById(R.id.rv_font_list);
        mImportView = findViewById(R.id.btn_import_font);

        // 返回按钮
        IOSImageView titleBack = findViewById(R.id.title_backicon_only);
        titleBack.setVisibility(View.VISIBLE);
        titleBack.setOnClickListener((View v) -> onBackPressed());

        mEmptyView = findViewById(R.id.empty_view);
        mEmptyTipContentView = findViewById(R.id.tip_content);
        mBottomButtonView = findViewById(R.id.layout_import_font);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mFontGroup.setLayoutManager(layoutManager);
        // The adapter is stored in the field inside the setAdapter call. A click only moves the
        // selection and redraws from the lists already built, without fetching font data again.
        mFontGroup.setAdapter(mFontGroupAdapter = new FontGroupAdapter() {
            @Override
            public void onFontGroupClick(int groupIndex, String groupName) {
                mCurrFontGroupIndex = groupIndex;
                refreshGroupList();
                refreshFontList();
            }
        });

        // Starts with the list visible. refreshFontList switches to the empty view when it has
        // nothing to show.
        dismissEmptyView();
    }

    private void refreshShownContent() {
        mTitleView.setText(DzResource.getString(R.string.wd_font_management));
        mImportView.setText(DzResource.getString(R.string.wd_import_font));
        refreshTitleOptionContent();
    }

    /**
     * Turns the current group into list items and rebuilds mFontItems, which updateFontStatus uses
     * to find items by font name. Each item gets a fresh status from FontManager rather than the
     * stored one. Each item sits in its own no-divider group, followed by a 128 margin item. The
     * scroll position is read before the adapter is swapped and restored after layout.
     */
    protected void refreshFontList() {
        if (mFontStatusList == null || mFontStatusList.isEmpty()) {
            showEmptyView();
            return;
        }

        if (mCurrFontGroupIndex < 0 || mCurrFontGroupIndex >= mFontStatusList.size()) {
            showEmptyView();
            return;
        }

        List<FontStatusInfo> fontStatusList = getShownFontStatusInfo();  // 当前显示的字体列表

        if (fontStatusList.isEmpty()) {
            showEmptyView();
            return;
        }

        // Cleared before rebuilding, so status updates only reach items in the group now on
        // screen.
        mFontItems.clear();
        List<ItemFontInfo> fontNameList = new ArrayList<>();
        for (int index = 0; index < fontStatusList.size(); index++) {
            FontStatusInfo statusInfo = fontStatusList.get(index);
            if (statusInfo == null) {
                continue;
            }

            Font.FontInfo fontInfo = statusInfo.fontInfo;
            if (fontInfo == null) {
                continue;
            }

            FontStatusInfo fontStatusInfo = FontManager.getFontStatus(fontInfo);
            // Each item gets its own callbacks. A download clears the font's entry in the download
            // dictionary before starting again. Delete asks for confirmation, then removes the
            // name from the saved common list before deleting the font. Select moves the font to
            // the front of the common list, reports it through onOk and closes the screen.
            ItemFontInfo itemFontInfo = new ItemFontInfo(index, fontStatusList.get(index).fontInfo.fontName) {
                @Override
                public void onDownLoad(FontStatusInfo fontStatusInfo) {
                    FontManager.removeFontFromDowmloadDict(fontStatusInfo.fontInfo.fontName);
                    FontManager.downloadFont(fontStatusInfo.fontInfo);
                    mCurrFontAtListIndex = getItemPosition();
                }

                @Override
                public void onDeleteButtonClick(Font.FontInfo itemFontInfo) {
                    new AlertView(DzResource.getString(R.string.wd_tip_operation_cannot_resumed), null,
                            DzResource.getString(R.string.DzCommon_cancel),
                            new String[]{DzResource.getString(R.string.wd_delete_font_file)},
                            null, FontListActivity.this, AlertView.Style.ActionSheet, (o, position) -> {
                        if (position == 0) {
                            deleteCommonFontInfoList(itemFontInfo);
                            FontManager.deleteFont(itemFontInfo);
                        }
                    }).setOnDismissListener(o -> {

                    }).show();
                }

                @Override
                public void onSelect(Font.FontInfo itemFontInfo) {
                    addCommonFontInfoList(itemFontInfo);
                    FontListActivity.this.onOk(itemFontInfo);
                    finish();
                }

                // Items are clickable only when the screen was opened without a current font name.
                @Override
                protected boolean isClickable() {
                    return DzString.isEmpty(FontListActivity.mCurrFontName);
                }
            };

            if (DzString.equalsIgnoreCase(mCurrFontName, fontInfo.fontName)) {
                itemFontInfo.setCurrFontName(mCurrFontName);
            }

            // Whether the item counts as a third-party font depends on the current group; see
            // isLocalFont.
            itemFontInfo.setIsOtherFont(isLocalFont(fontInfo.fontName));
            itemFontInfo.setSupportSelectFont(mSupportSelectFont);
            itemFontInfo.setImageFileNameList(mImageFileNameList);
            itemFontInfo.setFontStatus(fontStatusInfo);
            itemFontInfo.setEditStatus(isCurrEditStatus);
            fontNameList.add(itemFontInfo);

            mFontItems.put(DzString.toKey(fontInfo.fontName), itemFontInfo);
        }


        if (fontNameList.isEmpty()) {
            showEmptyView();
            return;
        }

        dismissEmptyView();

        ItemsBuilder builder;

        builder = new ItemsBuilder(ItemMode.RoundedRectangle);

        for (int i = 0; i < fontNameList.size(); i++) {
            builder.beginNoDividerGroup();
            builder.add((ItemBase) fontNameList.get(i));
            builder.endNoDividerGroup();
        }
        builder.beginNoDividerGroup();                                                       // 列表底部留白
        builder.add(new ItemListMargin(128), ItemMode.Customize);
        builder.endNoDividerGroup();

        // 刷新后恢复列表原来的滚动位置
        int index = mFontListView.getFirstVisiblePosition();
        View v = mFontListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mFontListView.setAdapter(builder.getAdapter());
        mFontListView.notifyDataSetChanged();
        // Posted so the position is restored after the new adapter has laid out its children. If
        // it ran right away, the list would have no rows to position against.
        mFontListView.post(() -> mFontListView.setSelectionFromTop(index, top));
    }

    /**
     * Scrolls so the item sits roughly in the middle. With a list 1000 high and a first child 120
     * high, the offset is (1000 - 120) / 2 = 440. Positions outside the adapter range are ignored,
     * and the posted code expects child 0 to exist by then.
     */
    private void centerListItem(DzListView mListView, int currPosition) {
        if (currPosition < 0 || currPosition >= mListView.getAdapter().getCount()) {
            return;
        }

        mListView.post(() -> {
            // 计算居中滚动的偏移量
            int offset = (mListView.getHeight() - mListView.getChildAt(0).getHeight()) / 2;
            mListView.smoothScrollToPositionFromTop(currPosition, offset);
        });
    }


    /**
     * Looks directly under the font path, without the language subfolder that initData uses. It
     * tries .ttf, then .ttc, then .otf and returns the first file that exists, or null if none
     * does.
     */
    private String getFontFileName(Font.FontInfo fontName) {
        if (fontName == null) {
            return null;
        }

        String fontFileBasicName = FilePathManager.sFontPath + fontName.fontName;
        String fontFileName = fontFileBasicName + ".ttf";

        if (DzFile.exists(fontFileName)) {
            return fontFileName;
        }

        fontFileName = fontFileBasicName + ".ttc";

        if (DzFile.exists(fontFileName)) {
            return fontFileName;
        }

        fontFileName = fontFileBasicName + ".otf";

        if (DzFile.exists(fontFileName)) {
            return fontFileName;
        }

        return null;
    }


    /**
     * In edit mode only IsAvailable fonts are listed; otherwise the whole group is. The size check
     * only guards the upper bound, so callers must reject negative indices first, as
     * refreshFontList does.
     */
    private List<FontStatusInfo> getShownFontStatusInfo() {
        List<FontStatusInfo> dispFontStatusInfo = new ArrayList<>();
        if (mFontStatusList != null && mFontStatusList.size() > mCurrFontGroupIndex) {
            List<FontStatusInfo> fontStatusInfoList = mFontStatusList.get(mCurrFontGroupIndex);
            for (FontStatusInfo info : fontStatusInfoList) {
                if (isCurrEditStatus) {
                    if (info.fontStatus == FontManager.FontStatus.IsAvailable) {
                        dispFontStatusInfo.add(info);
                    }
                } else {
                    dispFontStatusInfo.add(info);
                }
            }
        }
        return dispFontStatusInfo;
    }

    /**
     * The import button row is hidden while editing and shown otherwise.
     */
    private void refreshBottomViewVisible() {
        if (isCurrEditStatus) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only fonts now in mFontItems are updated. Status for fonts in other groups is dropped until
     * the next rebuild.
     */
    protected void updateFontStatus(FontStatusInfo fontStatusInfo) {
        String key = DzString.toKey(fontStatusInfo.fontInfo.fontName);
        if (mFontItems.containsKey(key)) {
            ItemFontInfo fontInfo = mFontItems.get(key);
            if (fontInfo != null) {
                fontInfo.setFontStatus(fontStatusInfo);
            }
        }
    }

    /**
     * Position 0 opens QQ and 1 opens WeChat. Any other position opens a content chooser for any
     * file type, with the external storage path as its data.
     */
    public void onSetFontClick(View v) {
        List<Drawable> iconList = new ArrayList<>();
        iconList.add(DzResource.getDrawable(R.drawable.file_qq));
        iconList.add(DzResource.getDrawable(R.drawable.file_wechat));
        iconList.add(DzResource.getDrawable(R.drawable.file_file));

        List<String> nameList = new ArrayList<>();
        nameList.add(DzResource.getString(R.string.wb_select_file_source_qq));
        nameList.add(DzResource.getString(R.string.wb_select_file_source_wechat));
        nameList.add(DzResource.getString(R.string.wb_select_file_source_file));

        SelectImageButtonDialog dialog = new SelectImageButtonDialog(
                DzResource.getString(R.string.wb_select_file_source), iconList, nameList
                , position -> {
            switch (position) {
                case 0:
                    DzIntent.jumpQQApp(this);
                    break;
                case 1:
                    DzIntent.jumpWeChatApp(this);
                    break;
                default:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
                    intent.setDataAndType(uri, "*/*");
                    // The picked file is imported the way a font sent from another app is.
                    startActivityForResult(Intent.createChooser(intent, "Import Font"), (requestCode, resultCode, data) -> {
                        if (resultCode == RESULT_OK && data != null) {
                            ShareServerActivity.handleReceivedFile(data.getData());
                        }
                    });
                    break;
            }
        });
        dialog.show(getSupportFragmentManager(), "ImportFileFragment");

    }

    /**
     * Toggles edit mode and rebuilds with false, so the selected group stays and only the item
     * filter and item state change.
     */
    @Override
    public void onTitleOptionClick(View v) {
        isCurrEditStatus = !isCurrEditStatus;
        refreshTitleOptionContent();
        refreshBottomViewVisible();
        refreshAllList(false);
    }

    /**
     * Shows "finish" while editing and "edit" otherwise.
     */
    private void refreshTitleOptionContent() {
        int textId = isCurrEditStatus ? R.string.wd_finish : R.string.DzCommon_edit;
        setOptionText(textId);
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyTipContentView.setText(DzResource.getString(R.string.wd_no_font_was_found));
        mFontListView.setVisibility(View.GONE);
    }

    private void dismissEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mFontListView.setVisibility(View.VISIBLE);
    }


    /**
     * Loads the saved names in their stored order and keeps only fonts that are supported, known
     * to FontManager and IsAvailable, up to 21. For example, "A;B;C" where B is not downloaded
     * gives [A, C]. An empty or missing value leaves the list empty, so refreshFontInfo adds no
     * common group.
     */
    private void initCommonFontInfoList() {
        mCommonFontStatusList = new ArrayList<>();
        String languageName = DzApplication.getActualLanguage().langID;
        String key = KEY_COMMON_FONTS + languageName;
        String listInfoString = (String) DzApplication.sharedPreferencesUtil.getData(key, "");

        if (DzString.isEmpty(listInfoString)) {
            return;
        }

        String[] fontNameArray = listInfoString.split(GAP);

        //   获取当前的字体信息
        Font.FontInfos fontInfos = FontManager.getFontInfos();
        if (fontInfos == null) {
            return;
        }

        List<Font.FontInfo> fontInfoList = fontInfos.items;
        if (fontInfoList == null || fontInfoList.isEmpty()) {
            return;
        }

        Map<String, Font.FontInfo> fontInfoMap = new HashMap<>();
        for (Font.FontInfo info : fontInfoList) {
            String fontName = info.fontName;
            if (FontManager.notSupportedFont(fontName)) {  // 已经被屏蔽了就不需要在考虑了
                continue;
            }
            // If two infos share a name, the later one replaces the earlier in the map.
            fontInfoMap.put(fontName, info);
        }


        for (String fontName : fontNameArray) {
            if (fontInfoMap.containsKey(fontName)) {
                Font.FontInfo fontInfo = fontInfoMap.get(fontName);

                FontStatusInfo fontStatusInfo = FontManager.getFontStatus(fontInfo);

                // 如果是本地已经存在的直接添加就OK了
                if (fontStatusInfo != null && fontStatusInfo.fontStatus != null) {
                    if (fontStatusInfo.fontStatus == FontManager.FontStatus.IsAvailable) {
                        if (mCommonFontStatusList.size() < MAX_COMMON_FONT_NUM) {
                            mCommonFontStatusList.add(fontStatusInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the chosen name to the front, removing its earlier entry if present, and keeps at most
     * 21. For example, with 21 saved names and a new name X, X is placed first and the oldest last
     * name is dropped.
     */
    private void addCommonFontInfoList(Font.FontInfo fontInfo) {
        if (fontInfo == null) {
            return;
        }

        String fontName = fontInfo.fontName;
        String languageName = DzApplication.getActualLanguage().langID;
        String key = KEY_COMMON_FONTS + languageName;
        String listInfoString = (String) DzApplication.sharedPreferencesUtil.getData(key, "");

        List<String> fontList = new ArrayList<>();
        if (!DzString.isEmpty(listInfoString)) {
            fontList.addAll(Arrays.asList(listInfoString.split(GAP)));
        }

        fontList.remove(fontName);
        fontList.add(0, fontName);

        List<String> truncatedList;
        if (fontList.size() > MAX_COMMON_FONT_NUM) {
            truncatedList = fontList.subList(0, MAX_COMMON_FONT_NUM);
        } else {
            truncatedList = fontList;
        }

        String listString = TextUtils.join(GAP, truncatedList);

        DzApplication.sharedPreferencesUtil.saveData(key, listString);
    }


    /**
     * Removes the first occurrence of the name and writes the rest back. If the name is absent,
     * the string is saved back unchanged.
     */
    private void deleteCommonFontInfoList(Font.FontInfo fontInfo) {
        if (fontInfo == null) {
            return;
        }

        String fontName = fontInfo.fontName;
        String languageName = DzApplication.getActualLanguage().langID;
        String key = KEY_COMMON_FONTS + languageName;
        String listInfoString = (String) DzApplication.sharedPreferencesUtil.getData(key, "");

        List<String> fontList = new ArrayList<>();
        if (!DzString.isEmpty(listInfoString)) {
            fontList.addAll(Arrays.asList(listInfoString.split(GAP)));
        }

        fontList.remove(fontName);

        String listString = TextUtils.join(GAP, fontList);

        DzApplication.sharedPreferencesUtil.saveData(key, listString);
    }

    /**
     * Returns true for every font while the third-party group is selected. While the common group
     * is selected, it returns true only when the name without its extension matches a third-party
     * font name, ignoring case. It returns false in every other case, including when there is no
     * third-party group.
     */
    private boolean isLocalFont(String fontName) {
        if (DzString.isEmpty(fontName)) {
            return false;
        }

        String fileBaseName = DzFile.fileNameWithoutExt(fontName);

        int index = mGroupList.indexOf(DzResource.getString(R.string.str_user_other_font));
        if (index == mCurrFontGroupIndex) {
            return true;
        }

        if (index < 0) {  // 第三方字体不存在
            return false;
        }

        if (mFontStatusList != null && mFontStatusList.size() > index) {
            List<FontStatusInfo> otherFontList = mFontStatusList.get(index);
            if (otherFontList == null || otherFontList.isEmpty()) { // 第三方字体不存在
                return false;
            }

            // 如果当前是常用字体，在判断列表中是否是第三方字体
            int commonIndex = mGroupList.indexOf(DzResource.getString(R.string.str_user_common_font));
            if (commonIndex != mCurrFontGroupIndex) {
                return false;
            }

            for (FontStatusInfo info : otherFontList) {
                if (DzString.equalsIgnoreCase(fileBaseName, info.fontInfo.fontName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keyed by DzString.toKey of the font name. refreshFontList fills it and updateFontStatus
     * reads it.
     */
    protected final Map<String, ItemFontInfo> mFontItems = new HashMap<>();
}
