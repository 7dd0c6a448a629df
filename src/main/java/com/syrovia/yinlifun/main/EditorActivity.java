/*
 * Runs the label editor screen, which opens a label in a LabelView and offers tools to insert,
 * remove, rotate, copy, align and restyle its controls, plus save, save as and print. The label to
 * open is handed over through static fields set by the launch methods and read in onCreate;
 * otherwise the first shown opened label is loaded. Label and selection changes reach two
 * observers, which merge their flag bits and hand them to onSelectedChanged after a 10 ms delay.
 * onSelectedChanged then picks one of six panes in the bottom popup: properties, logos, album
 * images, borders, font list or font heights. Font, border, logo and opened-label managers report
 * changes through main-looper handlers, registered in onCreate and removed in onDestroy.
 */
package com.syrovia.yinlifun.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.basescanner.DBHuaWeiCameraScanner;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.cloud.font.Font;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzImage;
import com.syrovia.common.DzObjectsUtils;
import com.syrovia.common.DzPermissionUtils;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.editor.DzCollection;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.engine.DzChangeEngine;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.LineControl;
import com.syrovia.editor.label.control.LogoControl;
import com.syrovia.editor.label.control.QRCodeControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.data.ImageInfo;
import com.syrovia.editor.label.manager.EditorManager;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.manager.global.IContentManager;
import com.syrovia.editor.label.manager.global.IScannerManager;
import com.syrovia.editor.label.utils.FontPoundList;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.DzView;
import com.syrovia.view.OnOpeProgressListener;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.view.menu.ItemListMargin;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.view.pickerView.builder.OptionsPickerBuilder;
import com.syrovia.view.pickerView.view.OptionsPickerView;
import com.syrovia.yinlifun.adapter.BorderListAdapter;
import com.syrovia.yinlifun.adapter.EditorParamsAdapter;
import com.syrovia.yinlifun.adapter.FontHeightListAdapter;
import com.syrovia.yinlifun.adapter.FontTitleAdapter;
import com.syrovia.yinlifun.adapter.ImageListAdapter;
import com.syrovia.yinlifun.adapter.LogoListAdapter;
import com.syrovia.yinlifun.adapter.LogoTitleAdapter;
import com.syrovia.yinlifun.base.MyActivity;
import com.syrovia.yinlifun.cloud.Border;
import com.syrovia.yinlifun.cloud.BorderManager;
import com.syrovia.yinlifun.cloud.Logo;
import com.syrovia.yinlifun.cloud.LogoManager;
import com.syrovia.yinlifun.manager.MyGlobalManager;
import com.syrovia.yinlifun.prop.PropGroupList;
import com.syrovia.yinlifun.utils.InsertControlHelper;
import com.syrovia.yinlifun.utils.Utils;
import com.syrovia.yinlifun.view.InputContentDialog;
import com.syrovia.yinlifun.view.ItemFontInfo;
import com.syrovia.yinlifun.view.ScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the LabelView's EditorManager, so the view calls back here for text input, scanning and
 * list pickers. It is also the view's event listener, through which onNewLabel moves the change
 * observers to each newly loaded label. Members after tableSetting in this class return false or
 * do nothing.
 */
public class EditorActivity extends MyActivity implements EditorManager, LabelView.OnEventListener, IScannerManager,
        OnOpeProgressListener {

    /**
     * onActivityResult handles a result only when its request code equals this value, as set by
     * the "more images" picker.
     */
    protected static final int INTENT_REQUEST_ALBUM = 4;
    /**
     * Index into the group key list that refreshLogoView builds; refreshLogoView sets it back to 0
     * when it points past the last group.
     */
    public int mLogoTitleSelectedIndex = 0;
    /**
     * Scroll target inside the current logo group. It is reset to 0 whenever the group changes and
     * set to the tapped cell when a logo is picked.
     */
    public int mSelectedLogoPosition = 0;
    /**
     * Bits ORed into mInternalChangedFlags by mLabelChangedObserver. The values 4096 and 1 share
     * no bits, so both can be pending at the same time.
     */
    protected static final int ICF_PageInfo = 4096;
    protected static final int ICF_SelectionMode = 1;
    /**
     * Handoff from newLabel to onCreate. It is cleared once used, so a second onCreate does not
     * create the same label again.
     */
    protected static DzObject sNewLabel;
    /**
     * Handoff from createConsumableLabel to onCreate. It is cleared only when the file loads
     * successfully.
     */
    protected static String sConsumableFileName;
    /**
     * 标签界面主功能区:显示标签，和保存，导出文件，打印等基础功能区域
     */
    private LabelView mLabelView; // 所有标签功能编辑操作区域
    private TextView mSaveTextView;
    private TextView mSaveAsTextView;
    private TextView mPrintTextView;
    /**
     * 标签界面主功能区:显示编辑缩放，撤回，保存，打印等基础功能区域
     */
    private ScaleImageView mLabelViewLayout;
    /**
     * The insert toolbar and the bottom popup take turns: setPopupLayout makes the toolbar
     * INVISIBLE, and hidePopupWindow makes it VISIBLE again.
     */
    private LinearLayout mInsertLayout;
    private LinearLayout mPopupLayout;

    /**
     * 编辑页面基础功能的按钮
     */
    private ImageView mRemoveView; // 标签编辑：移除按钮
    private ImageView mRotateView; // 标签编辑：旋转按钮
    private ImageView mCopyView;   // 标签编辑：复制按钮
    private ImageView mAlignView;  // 标签编辑：居中按钮
    private ImageView mUndoView;   // 标签编辑：回到上一步功能
    private ImageView mRedoView;   // 标签编辑：回到下一步功能
    private ImageView mRestoreView; // 标签编辑：回到初始位置功能

    /**
     * mPopupLayout 属性页面
     */
    public DzListView mPropListView; //  属性列表
    public RecyclerView mImageRecyclerView; // 图片列表
    public RecyclerView mBorderRecyclerView; //  边框列表
    public RecyclerView mLogoRecyclerView; //  Logo图标列表
    public RecyclerView mLogoTitleRecyclerView; //  Logo分组标题列表
    public IOSTextView mMoreImageView;  // 添加查看更多图像
    public LinearLayout mImageLayout;
    public AutoScaleTextView mBorderCancelView; // 标签编辑：取消边框
    /**
     * Read by onRestoreViewClick, which resets the zoom only while this is true.
     */
    private boolean mLabelScale; // 标签是否缩放
    /**
     * Holds 0 for properties, 1 logo, 2 image, 3 border, 4 font list and 5 font height, matching
     * the cases in setPopupLayout. hidePopupWindow resets it to 0. Type 3 stays open when the
     * selection clears, and types 4 and 5 stay open while a FontControl is selected.
     */
    private int mCurrPopupType = 0;  //  当前popup类型

    /* mPopupLayout 字体子页面 */
    public RecyclerView mFontTitleView; // 字体 分组列表
    public DzListView mFontListView; // 字体列表
    public RecyclerView mFontHeightRecyclerView; // 字体高度
    private LinearLayout mFontLayout;

    /**
     * The only adapter ever attached to mPropListView. updatePropList swaps its item list instead
     * of creating a new adapter.
     */
    private ItemsAdapter mParamAdapter;

    public LinearLayout mLogoLayout;
    public FrameLayout mBorderLayout;
    /**
     * Set of control classes in the last built PropGroupList. updatePropList compares against it
     * to choose between reattaching the adapter and only notifying it.
     */
    private HashMap<Class<?>, Boolean> mPropGroupClass;
    private PropGroupList mPropGroupList;
    /**
     * textIds and imageIds are parallel lists: entry i of each describes insert button i. Their
     * order (text, logo, border, time, line, rectangle, image, QR code, barcode) must match the
     * position switch in the EditorParamsAdapter callback.
     */
    private List<Integer> textIds;
    private List<Integer> imageIds;
    private LabelControl mLabelControl;
    public LogoTitleAdapter mLogoTitleAdapter;
    public LogoListAdapter mLogoListAdapter;
    public ImageListAdapter mImageListAdapter;
    public BorderListAdapter mBorderListAdapter;
    public FontTitleAdapter mFontTitleAdapter; // 字体 分组列表
    public FontHeightListAdapter mFontHeightListAdapter;
    /**
     * Shared callback slot, last writer wins. The font handler, selectIterable and
     * selectBarcodeType set it. Font row clicks and font-height clicks call onOk on whichever
     * listener was stored last.
     */
    private GlobalManager.OnSelectionListener mSelectionListener;
    /**
     * Message what WhatFontChanged opens the font list and WhatFontHeightChanged the font height
     * list. msg.obj must be the OnSelectionListener that later receives the picked font name or
     * height index; any other object throws on the cast.
     */
    private final Handler mSelectFontHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MyGlobalManager.WhatFontChanged) {
                mSelectionListener = (GlobalManager.OnSelectionListener) msg.obj;
                showFontLayout();
            } else if (msg.what == MyGlobalManager.WhatFontHeightChanged) {
                mSelectionListener = (GlobalManager.OnSelectionListener) msg.obj;
                showFontHeightLayout();
            }
        }
    };

    /**
     * For WhatFontStatus, msg.obj must be a FontStatusInfo. A DownloadingInfo that reaches 100 percent
     * also rebuilds the font list, so the finished font shows its new status.
     */
    private final Handler mFontChangedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FontManager.WhatFontList: // 字体改变
                    refreshFontView();
                    break;
                case FontManager.WhatFontStatus: // 字体状态改变
                    updateFontStatus((FontManager.FontStatusInfo) msg.obj);
                    if ((msg.obj instanceof FontManager.DownloadingInfo) && ((FontManager.DownloadingInfo) msg.obj).percent == 100) {
                        refreshFontView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refills the border grid when BorderManager posts WhatBorderList, for example after
     * checkBorderVersion.
     */
    private final Handler mBorderChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BorderManager.WhatBorderList) {
                refreshBorderView();
            }
        }
    };

    /**
     * Rebuilds the logo groups when LogoManager posts WhatLogoList, for example after
     * checkLogoVersion.
     */
    private final Handler mLogoChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LogoManager.WhatLogoList) {
                refreshLogoView();
            }
        }
    };

    /**
     * When the opened-labels list changes, reloads its first shown entry, which can replace the
     * label being edited.
     */
    private final Handler mOpenedLabelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == OpenedLabels.WhatOpenedChanged) {
                refreshLabelView();
            }
        }
    };

    /**
     * A nonzero value means a delayed flush is already scheduled. Further bits are only ORed in
     * until that flush delivers them.
     */
    protected int mPropertyChangedFlags; // 属性变更显示判断
    protected int mInternalChangedFlags; // 属性变更显示页面判断
    /**
     * Forwards property or collection changes that match mask 4131 to addPropertyChangedFlags. It
     * is registered on the change engine in findView and on the selection manager's collection in
     * onNewLabel.
     */
    protected final DzObserver.DzPropertyCollectionObserver mSelectedChangedObserver = new DzObserver.DzPropertyCollectionObserver() {
        @Override
        public void onPropertyChanged(DzProvider.DzPropertyChangedInfo dzPropertyChangedInfo) {
            // Changes outside mask 4131 are dropped here and never schedule a refresh. The
            // property path passes the property's own Flags, while the collection path below
            // passes the change info's flags.
            if (dzPropertyChangedInfo.hasFlag(4131)) {
                addPropertyChangedFlags(dzPropertyChangedInfo.property.Flags);
            }
        }

        @Override
        public void onCollectionChanged(DzProvider.DzCollectionChangedInfo dzCollectionChangedInfo) {
            if (dzCollectionChangedInfo.hasFlag(4131)) {
                addPropertyChangedFlags(dzCollectionChangedInfo.flags);
            }
        }
    };
    /**
     * Registered on the label and on its selection manager in onNewLabel. A selection-mode or
     * page-info change sets an internal bit, which also schedules a flush. Any change matching
     * mask 4131 then adds its property flags as well.
     */
    protected final DzObserver.DzPropertyObserver mLabelChangedObserver = info -> {
        if (info.property == SelectionManager.pSelectionMode) {
            addInternalChangedFlags(ICF_SelectionMode);
        } else if (info.property == LabelControl.pPageInfo) {
            addInternalChangedFlags(ICF_PageInfo);
        }

        // Runs after the internal-flag check, so one change can both set an internal bit and add
        // property flags to the same pending flush.
        if (info.hasFlag(4131)) {
            addPropertyChangedFlags(info.property.Flags);
        }
    };
    /**
     * mCurrFontIndex and mCurrFontTopOffset are captured when a font row is clicked.
     * refreshFontList passes them to setSelectionFromTop, so a rebuilt list returns to the same
     * scroll spot.
     */
    private int mCurrFontGroupIndex = 0; //  当前的字体分组
    private int mCurrFontIndex = 0; // 当前选择字体的Index
    private int mCurrFontTopOffset = 0; // 当前字体顶部的偏移量
    /**
     * Maps DzString.toKey(fontName) to its row. refreshFontList rebuilds it, and updateFontStatus
     * uses it to change one row's status without rebuilding the list.
     */
    protected final Map<String, ItemFontInfo> mFontItems = new HashMap<>();
    /**
     * mGroupList and mFontStatusList are parallel: mFontStatusList[i] holds the fonts of group
     * mGroupList[i]. refreshFontInfo keeps them aligned, including when it moves the other-fonts
     * group to the end.
     */
    private List<String> mGroupList;
    private List<List<FontManager.FontStatusInfo>> mFontStatusList;

    /**
     * Stores the label for onCreate to pick up and passes the caller's listener to
     * DzActivity.show.
     */
    public static void newLabel(DzActivity activity, DzObject newLabel, DzActivity.OnProgressListener listener) {
        sNewLabel = newLabel;
        DzActivity.show(EditorActivity.class, activity, listener);
    }

    /**
     * Stores only the consumable file name; onCreate then loads that file and turns on ribbon
     * color support for it.
     */
    public static void createConsumableLabel(DzActivity activity, String consumableName, DzActivity.OnProgressListener listener) {
        sConsumableFileName = consumableName;
        DzActivity.show(EditorActivity.class, activity, null);
    }

    /**
     * Sets no handoff, so onCreate falls through to refreshLabelView and opens the first shown
     * opened label.
     */
    public static void editLabel(DzActivity activity) {
        DzActivity.show(EditorActivity.class, activity, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before findView, which passes textIds and imageIds to the insert
        // adapter. findView must run before refreshContentWithLanguage, which writes into the
        // views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor); // 标签界面布局

        initData();
        findView();
        refreshContentWithLanguage();

        // Handlers are registered only after findView, because their callbacks refresh adapters
        // and views that findView creates.
        MyGlobalManager.piMyGlobalChanged.registerReceiver(mSelectFontHandler);
        FontManager.piFontChanged.registerReceiver(mFontChangedHandler);
        BorderManager.piBorderChanged.registerReceiver(mBorderChangeHandler);
        LogoManager.piLogoChanged.registerReceiver(mLogoChangeHandler);
        OpenedLabels.piOpenedChange.registerReceiver(mOpenedLabelHandler);
    }

    @Override
    protected void onResume() {
        // Runs each time the screen returns to the foreground. Fresh font and logo data arrives
        // later through the handlers registered in onCreate.
        super.onResume();
        // 刷新字体信息
        FontManager.refreshFontInfos(null);
        // 检查logo版本
        LogoManager.checkLogoVersion();
    }

    @Override
    protected void onDestroy() {
        // Removes each of the five receivers registered in onCreate, in reverse order, so the
        // managers stop posting into this activity's handlers.
        super.onDestroy();
        OpenedLabels.piOpenedChange.unregisterReceiver(mOpenedLabelHandler);
        LogoManager.piLogoChanged.unregisterReceiver(mLogoChangeHandler);
        BorderManager.piBorderChanged.unregisterReceiver(mBorderChangeHandler);
        FontManager.piFontChanged.unregisterReceiver(mFontChangedHandler);
        MyGlobalManager.piMyGlobalChanged.unregisterReceiver(mSelectFontHandler);
    }

    /**
     * 初始化设置Insert页面内容
     */
    private void initData() {
        // Builds the labels and icons of the nine insert buttons. An entry added here needs a
        // matching drawable at the same index and a matching case in the findView switch.
        textIds = new ArrayList<>();
        textIds.add(R.string.DzLabelEditor_str_text); // 文本
        textIds.add(R.string.DzLabelEditor_propHeaderHint_logo);  // LOGO图标
        textIds.add(R.string.ylf_border);
        textIds.add(R.string.DzLabelEditor_time);
        textIds.add(R.string.DzLabelEditor_propHeaderHint_line);
        textIds.add(R.string.DzLabelEditor_propHeaderHint_graphics);
        textIds.add(R.string.DzLabelEditor_propHeaderHint_image);
        textIds.add(R.string.DzLabelEditor_propHeaderHint_qrcode);
        textIds.add(R.string.ylf_propHeaderHint_barcode);

        imageIds = new ArrayList<>();
        imageIds.add(R.drawable.insert_text); // 文本
        imageIds.add(R.drawable.insert_logo); // LOGO图标
        imageIds.add(R.drawable.insert_border); // 边框
        imageIds.add(R.drawable.insert_time); // 时间
        imageIds.add(R.drawable.insert_line); // 横线
        imageIds.add(R.drawable.insert_rectangle); // 形状
        imageIds.add(R.drawable.insert_image); // 图片
        imageIds.add(R.drawable.insert_qrcode); // 二维码
        imageIds.add(R.drawable.insert_barcode); // 条形码
    }

    /**
     * 将子页面的控件设置默认样式
     */
    private void findView() {

        /* 设置导航title 区域的Style样式和content样式 */
        setTitle(""); // 设置中间区域title
        // The title option icon is tinted only if findTitleViewById returns a view.
        ImageView title_opticon_2 = (ImageView) findTitleViewById(R.id.title_opticon_2);
        if (title_opticon_2 != null) {
            title_opticon_2.setImageTintList(ColorStateList.valueOf(DzResource.getColor(R.color.YLF_DARK_COLOR)));
        }

        /* 编辑页面基础功能的按钮 */
        mRemoveView = findViewById(R.id.ed_img_edit_remove);
        mRemoveView.setOnClickListener(v -> onRemoveViewClick());

        mRotateView = findViewById(R.id.ed_img_edit_rotate);
        mRotateView.setOnClickListener(v -> onRotateViewClick());

        mCopyView = findViewById(R.id.ed_img_edit_copy);
        mCopyView.setOnClickListener(v -> onCopyViewClick());

        mAlignView = findViewById(R.id.ed_img_edit_align);
        mAlignView.setOnClickListener(v -> onAlignViewClick());

        mUndoView = findViewById(R.id.ed_img_edit_undo);
        mUndoView.setOnClickListener(v -> onUndoViewClick());

        mRedoView = findViewById(R.id.ed_img_edit_redo);
        mRedoView.setOnClickListener(v -> onRedoViewClick());

        mRestoreView = findViewById(R.id.ed_img_edit_restore);
        mRestoreView.setOnClickListener(v -> onRestoreViewClick());

        mLabelViewLayout = findViewById(R.id.layout_ylf_main_labelView);
        // isScale tints the restore button dark while the label is zoomed and in the line color
        // when it is not. onSingleDown clears the selection on any tap in the container.
        mLabelViewLayout.setOnScaleListener(new ScaleImageView.OnOperationChangeListener() {
            @Override
            public void isScale(boolean isScaleLabel) { // 是否有调整尺寸
                mLabelScale = isScaleLabel;
                ColorStateList colorStateList;
                if (isScaleLabel) {
                    colorStateList = ColorStateList.valueOf(DzResource.getColor(R.color.YLF_DARK_COLOR));
                } else {
                    colorStateList = ColorStateList.valueOf(DzResource.getColor(R.color.YLF_LINE_COLOR));
                }
                mRestoreView.setImageTintList(colorStateList);
            }
            // The border pane (type 3) has to be closed here. onSelectedChanged leaves that pane
            // open when nothing is selected, because a border belongs to the whole label.
            @Override
            public void onSingleDown() {
                // 点击任意区域，取消选择所有项
                mLabelView.getSelectionManager().unselectAll();
                if (mCurrPopupType == 3) {
                    hidePopupWindow(); // 隐藏弹出框
                }
            }
        });

        /* 设置标签区域内容 */
        mLabelView = findViewById(R.id.ylf_edit_labelview);
        mLabelView.setGlobalManager(MyGlobalManager.sGlobalManager); //  设置全局管理器
        mLabelView.setEditorManager(this); //  设置编辑管理器
        mLabelView.setAlignmentMode(LabelView.AlignmentMode.Center); // 设置标签居中显示
        // Closes the border pane on a selection event for the same reason as onSingleDown; other
        // panes follow onSelectedChanged.
        mLabelView.setSelectListener(() -> {
            if (mCurrPopupType == 3) {
                hidePopupWindow(); // 隐藏弹出框
            }
        });

        // Chooses which label to open, in priority order: a new label object, then a consumable
        // file name, then the first shown opened label.
        if (sNewLabel != null) {
            // 创建一个新标签
            mLabelView.newFile(sNewLabel);
            sNewLabel = null;
        } else if (!DzString.isEmpty(sConsumableFileName)) {
            // 从耗材创建一个标签
            if (mLabelView.loadFile(sConsumableFileName)) {
                sConsumableFileName = null;
                mLabelControl = mLabelView.getLabelControl();
                mLabelControl.setSupportRibbonColor(true); // 支持色带
                refreshShownLabelInfo();  // 更新Title
            }
        } else {
            // 打开一个已有的标签
            refreshLabelView();
        }
        // Read again after every branch, because newFile or a failed load still leaves the
        // LabelView holding some label control.
        mLabelControl = mLabelView.getLabelControl();
        // 重置控件样式，不记录撤销
        mLabelView.startIgnoreTrace();
        Utils.resetStyle(mLabelControl);
        // Closes the ignore-trace bracket opened before resetStyle. Edits made after this point
        // are recorded for undo again.
        mLabelView.stopIgnoreTrace();

        // Needs the label loaded above, since the display size is derived from the label's width
        // and height.
        changeLabelViewShownSize(); // 标签重新计算尺寸等
        refreshShownLabelInfo(); // 更新title

        setOption2Icon(DzResource.getDrawable(R.drawable.nav_edit));
        setOption2Color(DzResource.getColor(R.color.YLF_DARK_COLOR)); // 设置标题选项颜色

        // Makes this activity receive onNewLabel, onTrigger and the other LabelView events.
        mLabelView.setEventListener(this); // 设置事件监听

        // 注册可撤回操作和变更的监听，用于更新撤销/重做按钮状态
        mLabelView.registerChangeEnginePropertyChanged(mSelectedChangedObserver);
        // Reacts only to changes of DzChangeEngine.pUndoType. It enables each button from canUndo
        // or canRedo and tints it dark when usable and in the line color when not.
        mLabelView.registerChangeEnginePropertyChanged(dzPropertyChangedInfo -> {
            if (dzPropertyChangedInfo != null && DzObjectsUtils.equals(dzPropertyChangedInfo.property, DzChangeEngine.pUndoType)) {
                if (mUndoView != null) {
                    boolean canUndo = mLabelView.canUndo();
                    mUndoView.setEnabled(canUndo);
                    int color = canUndo ? DzResource.getColor(R.color.YLF_DARK_COLOR) : DzResource.getColor(R.color.YLF_LINE_COLOR);
                    mUndoView.setImageTintList(ColorStateList.valueOf(color));
                }
                if (mRedoView != null) {
                    boolean canRedo = mLabelView.canRedo();
                    mRedoView.setEnabled(canRedo);
                    int color = canRedo ? DzResource.getColor(R.color.YLF_DARK_COLOR) : DzResource.getColor(R.color.YLF_LINE_COLOR);
                    mRedoView.setImageTintList(ColorStateList.valueOf(color));
                }
            }
        });

        /* mInsertLayout: 插入控件列表 */
        RecyclerView fun_param_list = findViewById(R.id.recycler_editor_params);
        LinearLayoutManager insertLinearLayoutManager = new LinearLayoutManager(EditorActivity.this);
        insertLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fun_param_list.setLayoutManager(insertLinearLayoutManager);
        // Receives the screen width; the callback position is the index into textIds and imageIds.
        // Logo, border and image have their own handlers, and the rest pass a type name to
        // createControl.
        EditorParamsAdapter mEdParamsAdapter = new EditorParamsAdapter(DzHelp.getWidth(this), position -> {
            switch (position) {
                case 0: // 文本
                    onInsertToolClick("Text");
                    break;
                case 1: // LOGO
                    onInsertLogoClick();
                    break;
                case 2: // 边框
                    onInsertBorderClick();
                    break;
                case 3: // 时间
                    onInsertToolClick("Time");
                    break;
                case 4: // 线条
                    onInsertToolClick("Line");
                    break;
                case 5: // 矩形
                    onInsertToolClick("Rectangle");
                    break;
                case 6: // 图片
                    onInsertImageClick();
                    break;
                case 7: // 二维码
                    onInsertToolClick("Qrcode");
                    break;
                case 8: // 条形码
                    onInsertToolClick("Barcode");
                    break;
            }
        });
        fun_param_list.setAdapter(mEdParamsAdapter);
        mEdParamsAdapter.setData(textIds, imageIds);
        mInsertLayout = findViewById(R.id.layout_ylf_insert_param);

        /* mPopupLayout: 属性popup 功能页面 */
        mPopupLayout = findViewById(R.id.layout_popup);

        /* 保存按钮区域 */
        findViewById(R.id.ll_save).setOnClickListener(v -> onSaveBtnClick());
        mSaveTextView = findViewById(R.id.txt_save);
        findViewById(R.id.ll_save_as).setOnClickListener(v -> onSaveAsBtnClick());
        mSaveAsTextView = findViewById(R.id.txt_save_as);
        findViewById(R.id.ll_print).setOnClickListener(v -> onPrintBtnClick());
        mPrintTextView = findViewById(R.id.txt_print);

        /* mPopupLayout: 一：属性列表页面 */
        mPropListView = findViewById(R.id.list_prop);
        // Attached once here; later updatePropList calls only replace its item list.
        mPropListView.setAdapter(mParamAdapter = new ItemsAdapter());

        /* mPopupLayout: 二：logo列表页面 */
        mLogoLayout = findViewById(R.id.layout_logo);
        mLogoTitleRecyclerView = findViewById(R.id.rc_logo_title_view); // 横向结构标题类型列表
        LinearLayoutManager logoTitleLinearLayoutManager = new LinearLayoutManager(this);
        logoTitleLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mLogoTitleRecyclerView.setLayoutManager(logoTitleLinearLayoutManager);
        // Selecting a logo group stores its index, resets the logo scroll to 0 so the new group
        // starts at the top, and rebuilds the grid.
        mLogoTitleRecyclerView.setAdapter(mLogoTitleAdapter = new LogoTitleAdapter(position -> {
            mLogoTitleSelectedIndex = position;
            mSelectedLogoPosition = 0;
            mLogoTitleAdapter.setSelectedItemName(position);
            mLogoTitleAdapter.notifyDataSetChanged();
            refreshLogoView();
        }));
        mLogoRecyclerView = findViewById(R.id.rc_logo_list); // 竖向图片列表
        GridLayoutManager logoLayoutManager = new GridLayoutManager(this, 5);
        mLogoRecyclerView.setLayoutManager(logoLayoutManager);
        // Applies only when the first selected control is a LogoControl. The image is loaded at
        // the label's size converted from millimetres to display pixels, in black. The stored
        // content is the label file's base name with the image's save name appended directly.
        mLogoRecyclerView.setAdapter(mLogoListAdapter = new LogoListAdapter(this, (position, item) -> {
            if (null == item) {
                return;
            }
            mSelectedLogoPosition = position;
            final BaseControl baseControl = getFirstSelectedControl();
            if (baseControl instanceof LogoControl) {
                LogoControl logoControl = (LogoControl) baseControl;
                ImageInfo imageInfo = logoControl.loadImage(LogoManager.getLogoFile(item), null,
                        (int) EnvironmentManager.sGlobalEnvironmentManager.MM2Display(mLabelControl.getLabelWidth()),
                        (int) EnvironmentManager.sGlobalEnvironmentManager.MM2Display(mLabelControl.getLabelHeight()),
                        Color.BLACK);
                // loadImage returns null when it fails. In that case the content is left
                // unchanged, and the control keeps its previous reference.
                if (imageInfo != null) {
                    logoControl.setContent(DzFile.fileNameWithoutExt(
                            logoControl.getRootContainer().getFileName()) + imageInfo.mSaveName);
                }
            }
        }));

        /* mPopupLayout: 三：图片列表页面 */
        mImageLayout = findViewById(R.id.layout_ylf_insert_image);
        mMoreImageView = findViewById(R.id.image_view_more);
        // Opens the system picker for external images. Its result comes back to onActivityResult
        // under INTENT_REQUEST_ALBUM. If no app can handle ACTION_PICK, the thrown exception is
        // printed and the click has no other effect.
        mMoreImageView.setOnClickListener(v -> { // 选择更多图片
            Intent ir = null;
            try {
                ir = new Intent(Intent.ACTION_PICK);
                ir.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(ir, INTENT_REQUEST_ALBUM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        mImageRecyclerView = findViewById(R.id.rc_image_view); // 竖向图片列表
        GridLayoutManager imageLayoutManager = new GridLayoutManager(this, 3);
        mImageRecyclerView.setLayoutManager(imageLayoutManager);
        // A gallery tap affects only a selected ImageControl. Its color mode is switched to
        // Original before the image at that URI is loaded, and the content becomes the label's
        // base name plus the save name.
        mImageRecyclerView.setAdapter(mImageListAdapter = new ImageListAdapter(this, uri -> {
            if (uri == null) {
                return;
            }
            BaseControl control = getFirstSelectedControl();
            if (control instanceof ImageControl) {
                ImageControl imageControl = (ImageControl) control;
                imageControl.setColorMode(ImageControl.ColorMode.Original);
                ImageInfo imageInfo = control.loadImageFromAlbum(uri);
                if (imageInfo != null) {
                    imageControl.setContent(DzFile.fileNameWithoutExt(mLabelControl.getFileName()) + imageInfo.mSaveName);
                }
            }
        }));

        /* mPopupLayout: 四：边框列表页面 */
        mBorderLayout = findViewById(R.id.layout_border);// 边框
        mBorderRecyclerView = findViewById(R.id.rc_border_list); // 竖向边框列表
        GridLayoutManager borderLayoutManager = new GridLayoutManager(this, 4);
        mBorderRecyclerView.setLayoutManager(borderLayoutManager);
        // A border is set on the whole label, not on a selected control, so no selection is
        // needed. The cancel button is shown because a border now exists.
        mBorderRecyclerView.setAdapter(mBorderListAdapter = new BorderListAdapter(this, info -> {
            if (info == null) {
                return;
            }
            mLabelControl.setBorder(BorderManager.getBorderFile(info));
            if (mBorderCancelView != null) {
                mBorderCancelView.setVisibility(View.VISIBLE);
            }
        }));
        mBorderCancelView = findViewById(R.id.btn_cancel_border);
        // Clearing uses a null border file; refreshBorderView likewise hides this button when the
        // label's border string is empty.
        mBorderCancelView.setOnClickListener(v -> {
            mLabelControl.setBorder(null); // 取消边框
            mBorderCancelView.setVisibility(View.GONE);
        });

        /* mPopupLayout: 五：字体列表页面 */
        mFontLayout = findViewById(R.id.layout_font_list);// 字体
        mFontTitleView = findViewById(R.id.lv_font_group_list); // 横向标题类型列表
        LinearLayoutManager fontTitleLinearLayoutManager = new LinearLayoutManager(EditorActivity.this);
        fontTitleLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mFontTitleView.setLayoutManager(fontTitleLinearLayoutManager);
        // Changing the font group moves the list index to 0, highlights the new group and rebuilds
        // the rows from mFontStatusList for that group.
        mFontTitleView.setAdapter(mFontTitleAdapter = new FontTitleAdapter() {
            @Override
            public void onFontGroupClick(int index, String key) {
                mCurrFontGroupIndex = index;
                mCurrFontIndex = 0;
                refreshGroupList();
                refreshFontList();
            }
        });
        mFontListView = findViewById(R.id.lv_font_list); // 竖向字体列表
        mFontHeightRecyclerView = findViewById(R.id.lv_font_height_list); // 字体高度列表
        LinearLayoutManager fontHeightLayoutManager = new LinearLayoutManager(EditorActivity.this);
        fontHeightLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mFontHeightRecyclerView.setLayoutManager(fontHeightLayoutManager);
        // Passes the tapped position in the font-height list as the value, with a null sender.
        // getCurrFontHeightIndex maps a font height back to the same positions.
        mFontHeightRecyclerView.setAdapter(mFontHeightListAdapter = new FontHeightListAdapter(this, position -> {
            if (mSelectionListener != null) {
                mSelectionListener.onOk(null, position);
            }
        }));
    }

    /**
     * Does nothing when no opened label is shown or the first entry is null. A failed load keeps
     * the current label and the cached mLabelControl.
     */
    private void refreshLabelView() {
        List<OpenedLabels.OpenedInfo> list = OpenedLabels.getShownOpenedLabels();
        if (list == null || list.isEmpty()) {
            return;
        }
        OpenedLabels.OpenedInfo chooseLabel = list.get(0);
        if (chooseLabel == null) {
            return;
        }
        String labelPath = chooseLabel.getFilePath();
        // After a successful load, the control is read again because loadFile replaces it. Ribbon
        // color is re-enabled for the new control.
        if (mLabelView.loadFile(labelPath)) {
            mLabelControl = mLabelView.getLabelControl();
            mLabelControl.setSupportRibbonColor(true); // 支持色带
            refreshShownLabelInfo();  // 更新Title
        }
    }

    /**
     * 标签预览尺寸设置
     */
    private void changeLabelViewShownSize() {
        // Fits the label's aspect ratio into the screen width minus 32 dp and 45% of the screen
        // height. For example, on a 1080x2000 screen at density 3 the box is 984x900. A 30x50
        // label, taller than wide, becomes 540x900, and a 40x30 label becomes 984x738.
        if (mLabelView == null) {
            return;
        }
        // 获取设备密度
        float density = DzHelp.getDensity(this);
        // 获取屏幕高度
        int screenHeight = DzHelp.getHeight(this);
        // 获取标签视图显示的最大宽高
        int maxWidth = (int) (DzHelp.getWidth(this) - 32 * density);
        int maxHeight = (int) (screenHeight * 0.45);

        // 计算合适的显示宽高
        int width, height;
        float labelWidth = mLabelControl.getLabelWidth();
        float labelHeight = mLabelControl.getLabelHeight();
        // Equal sides take the else branch, so a square 30x30 label is sized from the width:
        // 984x984 on the screen above.
        if (labelWidth < labelHeight) {
            width = (int) (maxHeight * labelWidth / labelHeight);
            height = maxHeight;
        } else {
            width = maxWidth;
            height = (int) (maxWidth * labelHeight / labelWidth);
        }
        // 更新标签视图的宽高
        ViewGroup.LayoutParams params = mLabelView.getLayoutParams();
        params.width = width;
        params.height = height;
        mLabelView.setLayoutParams(params);
    }

    @Override
    public void refreshContentWithLanguage() {
        // Also writes the title. It must run after findView, since it uses the text views found
        // there.
        refreshShownLabelInfo();
        mSaveTextView.setText(DzResource.getString(R.string.DzCommon_save)); //保存
        mSaveAsTextView.setText(DzResource.getString(R.string.DzCommon_save_as)); //另存为
        mPrintTextView.setText(DzResource.getString(R.string.DzCommon_print)); //打印
        //取消边框
        if (mBorderCancelView != null) {
            mBorderCancelView.setText(DzResource.getString(R.string.ylf_cancel_border));
        }
        mMoreImageView.setText(DzResource.getString(R.string.DzCommon_more)); //更多
    }

    /**
     * 更新标题栏的标签信息
     */
    protected void refreshShownLabelInfo() {
        // Shows the label's size and name in the title's option slot; see getCurrLabelName for the
        // format.
        setOption2Text(getCurrLabelName());
    }

    /**
     * Collects flags for one shared update. Example: flags A arrive while none are pending, so A
     * is stored and a 10 ms task is posted; flags B arrive before it runs and are ORed in; the
     * task then calls onSelectedChanged(A|B) once and resets the field to 0.
     */
    protected void addPropertyChangedFlags(int flags) {
        // Zero in the field means no task is pending. A call with flags 0 stores nothing, so each
        // such call posts its own task, and those tasks skip onSelectedChanged but still clear the
        // internal flags.
        if (mPropertyChangedFlags == 0) {
            mPropertyChangedFlags |= flags;
            // Posted on mLabelView, so the flush runs on the UI thread after the current change
            // has finished.
            mLabelView.postDelayed(() -> {
                final int f = mPropertyChangedFlags;
                mPropertyChangedFlags = 0;
                if (f != 0) {
                    onSelectedChanged(f);
                }
                mInternalChangedFlags = 0;
            }, 10);
        } else {
            mPropertyChangedFlags |= flags;
        }
    }

    /**
     * Stores the internal bit and schedules a flush without adding property bits. The flush clears
     * mInternalChangedFlags whether or not onSelectedChanged runs.
     */
    protected void addInternalChangedFlags(int flags) {
        mInternalChangedFlags |= flags;
        addPropertyChangedFlags(0);
    }

    /**
     * BaseControl选择项改变时触发
     * Selected changed.
     */
    public void onSelectedChanged(int flags) {
        // The edit button tints are refreshed first. Then the popup is hidden when the selection
        // is empty, or chosen by showPopupLayout when it is not.
        refreshFunctionIcon(); // 编辑按钮凸显状态
        BaseControl control = getFirstSelectedControl(); //  获取第一个选中的控件
        if (control == null) {
            // The border pane (type 3) is left open with no selection, because borders apply to
            // the whole label.
            if (mPopupLayout != null && mPopupLayout.getVisibility() == View.VISIBLE
                    && mCurrPopupType != 3) { //  边框暂时不隐藏
                // Hide 底部弹出框 Call Below View (Insert Params Layout)
                hidePopupWindow();
            }
        } else {
            // Show 底部View PopupLayout Call layout_insert_param
            showPopupLayout(flags);
        }
    }

    /**
     * When bit 0x20 is set, the property groups are rebuilt for the current label. Without it, the
     * update goes to the existing mPropGroupList, so an earlier call with 0x20 must already have
     * built one.
     */
    protected void updatePropList(int flags, OnOpeProgressListener listener) {
        // onNewLabel passes 4131, which is 4096 + 32 + 2 + 1 and so contains 0x20; the first
        // update after a label loads therefore always rebuilds the groups.
        if ((flags & 0x20) != 0) {
            // 如果control 类型改变，则需要重新创建PropList内容
            mPropGroupList = new PropGroupList(this, mLabelControl);

            HashMap<Class<?>, Boolean> propGroupClass = new HashMap<>();
            for (BaseControl item : mPropGroupList.mControls) {
                Class<?> aClass = item.getClass();
                propGroupClass.put(aClass, true);
            }

            // The adapter is reattached only when the set of control classes changes. For example,
            // going from {TextControl} to {TextControl, BarcodeControl} changes the size. Going
            // from {TextControl} to {QRCodeControl} keeps the size but has a missing key. The same
            // set of classes only notifies the list.
            boolean refreshAdapter = (mPropGroupClass == null || mPropGroupClass.size() != propGroupClass.size());
            if (!refreshAdapter) {
                for (Class<?> key : propGroupClass.keySet()) {
                    if (!mPropGroupClass.containsKey(key)) {
                        refreshAdapter = true;
                        break;
                    }
                }
            }

            mPropGroupClass = propGroupClass;

            ItemsAdapter adapter = mPropGroupList.getAdapter();
            if (adapter != null) {
                // Each group item gets this activity's progress listener before its items are
                // moved into the shared mParamAdapter.
                adapter.setOpeProgressListenerForItemList(listener);
                mParamAdapter.setItemList(adapter);
            }

            if (refreshAdapter) {
                mPropListView.setAdapter(mParamAdapter);
            } else {
                // 通知UI更新显示内容
                mPropListView.notifyDataSetChanged();
            }
        } else {
            mPropGroupList.onPropertyChanged(flags);
        }
    }

    /**
     * Shows the input dialog only for text controls other than DateControl, and for barcode and QR
     * code controls. Other controls get no dialog, but true is still returned. In the dialog,
     * button 0 closes it, 1 clears the text, and 2 passes text and extra to the listener and
     * closes it.
     */
    @Override
    public boolean inputContent(BaseControl control, String prompt, IContentManager.OnInputContentListener onInputContentListener) {
        /* 1. 输入文本控件 */
        if ((control instanceof TextControl && !(control instanceof DateControl))
                || (control instanceof BarcodeControl) || (control instanceof QRCodeControl)) {
            DzSoftInput.hide(this);
            InputContentDialog.Builder mBuilder = new InputContentDialog.Builder(this, onInputContentListener);
            mBuilder.setOnDialogButtonClickedListener((which, text, extra) -> {
                if (which == 0) { // 取消
                    mBuilder.dismiss();
                } else if (which == 1) { // 清空
                    mBuilder.clearContent();
                } else if (which == 2 && onInputContentListener != null) { // 确认
                    onInputContentListener.onOk(text, extra);
                    mBuilder.dismiss();
                }
            });
            // The positive slot is given the cancel text and the negative slot the confirm text;
            // the click handler above goes by the which index, not by slot.
            mBuilder.setPositiveButtonContent(R.string.DzCommon_cancel); // 取消
            mBuilder.setNegativeButtonContent(R.string.DzCommon_confirm); // 确认
            mBuilder.setEditAreaMinHeight((int) (125 * DzHelp.getDensity(this)));
            mBuilder.create().show();
            // The soft keyboard is requested and the prompt filled in only after show, once the
            // dialog is on screen.
            mBuilder.showSoftInput();
            mBuilder.setContent(prompt);
        }
        return true;
    }

    /**
     * Returns true at once; the result comes later. With camera permission, the scanner's result
     * goes to the caller's listener. Without it, an alert shows the failure text with a close
     * button.
     */
    @Override
    public boolean scan(BaseControl control, final GlobalManager.OnScannerListener listener) {
        DzPermissionUtils.checkCameraPermissionToScan(EditorActivity.this, new DzPermissionUtils.OnCheckPermissionCallback() {
            @Override
            public void onSuccess() {
                new DBHuaWeiCameraScanner().start(EditorActivity.this, new DBScanner.OnScannerListener() {
                    @Override
                    public void onOk(final DBScanner.ScanResult s) {
                        // 扫描
                        if (listener != null) {
                            listener.onOk(s);
                        }
                    }
                });
            }

            @Override
            public void onFailed(String info) {
                new AlertView(null, info, DzResource.getString(R.string.str_close),
                        null, null, EditorActivity.this, AlertView.Style.Alert, null).show();
            }
        });
        return true;
    }

    /**
     * The picker lists only String items, and only for a DateControl, but idx counts every item. A
     * selected value of -1 means the last item: with 4 strings, the picker opens at index 3. Null
     * data returns false before anything is shown. The chosen index goes to the listener as its
     * value, with this activity as sender.
     */
    @Override
    public boolean selectIterable(BaseControl control, Object value, Iterable<?> data, final int selected,
                                  GlobalManager.OnSelectionListener _selectionListener) {
        mSelectionListener = _selectionListener;
        List<String> options1Items = new ArrayList<>();
        if (data == null) {
            return false;
        }
        int idx = 0;
        for (Object item : data) {
            if (control instanceof DateControl) {
                if (item instanceof String) {
                    options1Items.add((String) item);
                }
            }
            idx++;
        }

        // With an empty iterable, idx stays 0, so a selected value of -1 becomes -1 here.
        int shownIndex = selected == -1 ? idx - 1 : selected;

        OptionsPickerView optionsPickerView = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
                    if (_selectionListener != null) {
                        _selectionListener.onOk(EditorActivity.this, options1);
                    }
                })
                .setSubmitColor(Color.RED)
                .setSelectOptions(shownIndex)
                .setDecorView(DzView.getContentView(this)) // 适配 DecorView
                .build();

        optionsPickerView.setNPicker(options1Items, null, null);
        optionsPickerView.show();
        return false;
    }

    /**
     * Same flow as selectIterable, but lists the toString of each BarcodeType when the control is
     * a BarcodeControl. The chosen position is reported as an index, not as a type.
     */
    @Override
    public boolean selectBarcodeType(BaseControl control, Object value, Iterable<?> data, final int selected,
                                     GlobalManager.OnSelectionListener _selectionListener) {
        mSelectionListener = _selectionListener;
        List<String> options1Items = new ArrayList<>();
        if (data == null) {
            return false;
        }
        int idx = 0;
        for (Object item : data) {
            if (control instanceof BarcodeControl) {
                if (item instanceof BarcodeControl.BarcodeType) {
                    options1Items.add(item.toString());
                }
            }
            idx++;
        }

        int shownIndex = selected == -1 ? idx - 1 : selected;

        OptionsPickerView optionsPickerView = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
                    if (_selectionListener != null) {
                        _selectionListener.onOk(EditorActivity.this, options1);
                    }
                })
                .setSubmitColor(Color.RED)
                .setSelectOptions(shownIndex)
                .setDecorView(DzView.getContentView(this))
                .build();

        optionsPickerView.setNPicker(options1Items, null, null);
        optionsPickerView.show();
        return false;
    }

    /**
     * Observers are moved from the old label to the new one, so only the label being shown feeds
     * the update flags. The unregister calls must mirror the register calls exactly, or the old
     * label keeps posting updates. 4131 then forces a full refresh, including rebuilding the
     * property groups.
     */
    @Override
    public void onNewLabel(LabelView label, LabelControl oldLabel, LabelControl newLabel) {
        if (oldLabel != null) {
            oldLabel.unregisterPropertyChanged(mLabelChangedObserver);
            oldLabel.getSelectionManager().unregisterPropertyChanged(mLabelChangedObserver);
            oldLabel.getSelectionManager().unregisterCollectionChanged(mSelectedChangedObserver);
        }
        if (newLabel != null) {
            newLabel.registerPropertyChanged(mLabelChangedObserver);
            newLabel.getSelectionManager().registerPropertyChanged(mLabelChangedObserver);
            newLabel.getSelectionManager().registerCollectionChanged(mSelectedChangedObserver);
        }

        onSelectedChanged(4131);
    }

    /**
     * Leaving waits for saveDirty. After a save, or after choosing not to save, undo is turned
     * off, the label's temporary files are deleted and onOk(null) is called before the normal back
     * handling. Cancel keeps the editor open.
     */
    @Override
    public void performBack() {
        saveDirty(() -> {
            mLabelView.setUndoType(DzChangeEngine.UndoType.None);
            LabelControl.deleteTempFiles(mLabelView.getFileName()); // 删除临时文件
            onOk(null);
            EditorActivity.super.performBack();
        });
    }

    /**
     * Opens a rename dialog prefilled with the shown name. Empty input is ignored; otherwise both
     * the label name and the international name are set, and the title is refreshed.
     */
    @Override
    public void onTitleOption2Click(View v) {
        String input = mLabelControl.getInternationalShownName();
        new InputDialog(DzResource.getString(R.string.DzLabelEditor_label_name), null, input, false, input1 -> {
            if (DzString.isEmpty(input1)) return;
            if (mLabelControl != null) {
                mLabelControl.setLabelName(input1);
                mLabelControl.setInternationalName(input1);
                refreshShownLabelInfo();
            }
        }).show(getSupportFragmentManager(), "InputDialog");
    }

    /**
     * Only an OK result from the album pick that carries data is handled; every result still goes
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && requestCode == INTENT_REQUEST_ALBUM && resultCode == RESULT_OK) {
            onInsertImage(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 插入图片数据
     */
    private void onInsertImage(Uri uri) {
        // Only a selected ImageControl receives the image. The picked image is first copied to
        // Temp.png under the base path, so every pick overwrites the same file. The image is then
        // loaded from that copy, and the content is built from the label's base name.
        if (mLabelControl == null) return;
        BaseControl control = getFirstSelectedControl();
        if (control instanceof ImageControl) {
            ImageControl imageControl = (ImageControl) control;
            String fileName = FilePathManager.sBasePath + "Temp.png";
            if (DzImage.copyImageFromAlbum(uri, fileName)) {
                ImageInfo imageInfo = imageControl.loadImageFromAlbum(fileName);
                if (imageInfo != null) {
                    imageControl.setContent(DzFile.fileNameWithoutExt(mLabelControl.getFileName()) + imageInfo.mSaveName);
                }
            }
        }
    }

    /**
     * 移除功能
     */
    private void onRemoveViewClick() {
        // The first selected control only proves that something is selected; removeSelected
        // removes every selected control, and the page info is refreshed afterwards.
        final BaseControl baseControl = getFirstSelectedControl();
        if (baseControl != null && mLabelControl != null) {
            mLabelControl.removeSelected();
            mLabelControl.refreshPageInfo();
        }
    }

    /**
     * 旋转功能
     */
    private void onRotateViewClick() {
        // Turns every selected control by 90 degrees, except those whose orientation the parent
        // arranges. Angles go 0, 90, 180, 270 and back to 0.
        final BaseControl baseControl = getFirstSelectedControl();
        if (baseControl != null && mLabelView != null && mLabelControl != null) {
            for (BaseControl control : (List<BaseControl>) (List) mLabelView.getSelectionManager().getSelectedItems().getItems()) {
                if (!control.parentArrangeOrientation()) { // 由父控件排列方向时，不可修改Orientation
                    int orientation = control.getOrientation().value() + 90;
                    // Wraps around: 270 + 90 = 360, which is more than 270, so the result is 0.
                    if (orientation > 270) {
                        orientation = 0;
                    }
                    control.setOrientation(orientation);
                }
            }
        }
    }

    /**
     * 复制功能
     */
    private void onCopyViewClick() {
        // Clones each selected control into its own parent at the left of the insert area and y =
        // 1. Selection then moves to the clones, and label movement is unlocked.
        final BaseControl baseControl = getFirstSelectedControl();
        if (baseControl != null && mLabelControl != null && mLabelView != null) {
            // 获取元素管理器和选择项集合
            SelectionManager manager = mLabelView.getSelectionManager();
            DzCollection items = manager.getSelectedItems();
            List<Object> selectedTempItems = new ArrayList<>();
            Rect rect = InsertControlHelper.getInsertControlParam(mLabelControl);

            // 复制每个选择项
            BaseControl bcControl;
            // Walks the selection from last to first, so selectedTempItems holds the clones in
            // reverse selection order.
            for (int i = items.size() - 1; i >= 0; i--) {
                Object item = items.get(i);
                if (item == null || !(item instanceof BaseControl)) continue;

                bcControl = (BaseControl) item;
                BaseControl copyControl = bcControl.cloneControl();
                if (copyControl != null) {
                    copyControl.setX(rect.left);
                    copyControl.setY(1);
                    // 添加复制项到父控件
                    if (bcControl.getParent().addChild(copyControl)) {
                        copyControl.endInit(true);
                        selectedTempItems.add(copyControl);
                    }
                }
            }

            // 选择新的项，取消选择原项
            if (!selectedTempItems.isEmpty()) {
                manager.unselectAll();
                for (Object obj : selectedTempItems) {
                    bcControl = (BaseControl) obj;
                    manager.selectItem(bcControl);
                }
                // The toast appears only when setLockMovement reports a change, meaning the label
                // was locked before.
                if (mLabelControl.setLockMovement(false)) { // 解除标签锁定，可以移动标签
                    DzToast.show(R.string.DzLabelEditor_lockMovement_is_unlocked);
                }
            }
        }
    }

    /**
     * 居中功能
     */
    private void onAlignViewClick() {
        // Centers every selected control and stretches it across the label, leaving 1 unit at each
        // edge. The axis depends on the control's rotation.
        final BaseControl baseControl = getFirstSelectedControl();
        if (baseControl != null && mLabelControl != null) {
            List<Object> items = mLabelControl.getSelectedItems().getItems();
            if (items == null) {
                return;
            }
            for (Object item : items) {
                if (!(item instanceof BaseControl)) continue;
                BaseControl control = (BaseControl) item;
                //  居中 水平和竖直方向
                control.setHorizontalAlignment(BaseControl.HorizontalAlignment.Center);
                control.setVerticalAlignment(BaseControl.VerticalAlignment.Center);
                DzBitmap.Direction direction = control.getOrientation();
                float wDistance = mLabelControl.getLabelWidth();
                float hDistance = mLabelControl.getLabelHeight();
                //  设置控件占满空余位置  注意控件的旋转角度
                if (direction == DzBitmap.Direction.Normal || direction == DzBitmap.Direction.Rotate180) {
                    // Normal or 180: y = 1 and height = label height - 2. On a 50x30 label with
                    // minimum width 20, x = 1 and width = 48. With minimum width 60 (≥ 48), x =
                    // (50 - 60) / 2 = -5 and width = 60.
                    float width = control.getMinWidth();
                    control.setY(1);
                    control.setHeight(mLabelControl.getLabelHeight() - 2);
                    if (width >= wDistance - 2) {
                        control.setX((wDistance - width) / 2);
                        control.setWidth(width);
                    } else {
                        control.setX(1);
                        control.setWidth(wDistance - 2);
                    }
                } else {
                    // Rotated 90 or 270: x = 1, height = label width - 2, and the label height
                    // sets y and width. On a 50x30 label with minimum height 10, y = 1, width = 28
                    // and height = 48.
                    float height = control.getMinHeight();
                    control.setX(1);
                    control.setHeight(mLabelControl.getLabelWidth() - 2);
                    if (height >= hDistance - 2) {
                        control.setY((hDistance - height) / 2);
                        control.setWidth(height);
                    } else {
                        control.setY(1);
                        control.setWidth(hDistance - 2);
                    }
                }
            }
        }
    }

    /**
     * 向前撤回功能
     */
    private void onUndoViewClick() {
        // 向前撤回
        if (mLabelView != null && mLabelControl != null) {
            // Undo and redo refresh the page info; the button states follow through the pUndoType
            // observer registered in findView.
            mLabelView.applyUndo();
            mLabelControl.refreshPageInfo();
        }
    }

    /**
     * 向后恢复功能
     */
    private void onRedoViewClick() {
        // 向后恢复
        if (mLabelView != null && mLabelControl != null) {
            mLabelView.applyRedo();
            mLabelControl.refreshPageInfo();
        }
    }

    /**
     * 恢复到默认位置功能
     */
    private void onRestoreViewClick() {
        // 标签缩放恢复
        if (mLabelScale) {
            // Runs only while zoomed. It resets the container's scale and dims the restore button.
            mLabelScale = false;
            mLabelViewLayout.restitution();
            ColorStateList colorState = ColorStateList.valueOf(DzResource.getColor(R.color.YLF_LINE_COLOR));
            mRestoreView.setImageTintList(colorState);
        }
    }

    /**
     * 保存到本地页面, 如果标签内容有所修改需要直接保存到本地
     */
    private void onSaveBtnClick() {
        // Saves under the local path with the current file name, replacing the local copy; the
        // toast appears only when saveLabel succeeds.
        String name = DzFile.getFileName(mLabelView.getFileName());
        if (saveLabel(FilePathManager.sLocalPath + name)) {
            DzToast.show(R.string.ylf_label_saved);
        }
    }

    /**
     * 另存为弹出框 - 点击另存按钮, 获取名称需要进一步确认另存为哪个页面
     */
    private void onSaveAsBtnClick() {
        // The dialog is prefilled from getNextSaveAsName. The confirmed text becomes the label
        // name, saved under a new file name from LabelControl.newFileName().
        String value = getNextSaveAsName();
        new InputDialog(DzResource.getString(R.string.ylf_save_new_label), null, value, false, input -> {
            saveAsLabel(LabelControl.newFileName(), input);
        }).show(getSupportFragmentManager(), "InputDialog");
    }

    /**
     * A label named "Tea" proposes "Tea_1". An empty name asks the local label list for its next
     * unused name. Without a LabelView the result is "".
     */
    private String getNextSaveAsName() {
        if (mLabelView == null) {
            return "";
        }

        String labelName = mLabelView.getLabelName();
        if (DzString.isEmpty(labelName)) {
            return LabelsManager.sLocalLabels.getNextUnusedName(mLabelView.getLabelName());
        }

        return labelName + "_1";
    }

    /**
     * An empty display name falls back to the current label name plus "_1"; an empty save path
     * returns before any changes.
     */
    private void saveAsLabel(String savePath, String fileName) {
        if (DzString.isEmpty(fileName)) {
            fileName = mLabelView.getLabelName() + "_1";
        }
        if (DzString.isEmpty(savePath)) {
            return;
        }

        LabelControl label = mLabelControl;

        // 1. 数据源内容转为本地值
        List<Object> children = label.getChildren().getItems();
        // Only the label's direct children are walked. For each ContentControl, data-bound content
        // is replaced by the text currently shown, so the saved copy no longer depends on the data
        // source.
        if (children != null && !children.isEmpty()) {
            for (int i = 0; i < children.size(); i++) {
                Object obj = children.get(i);
                if (obj instanceof ContentControl) {
                    ContentControl control = (ContentControl) obj;

                    String value;
                    String dataName = control.getDataName();
                    // Controls without a data name keep their content. Data-bound controls take
                    // the shown text only when the root has a data file and the content type
                    // matches; otherwise they keep their stored content.
                    if (DzString.isEmpty(dataName)) {
                        value = control.getContent();
                    } else {
                        String text = control.getContent();
                        if (control.getRootContainer().hasDataFile(true)
                                && control.getContentType() == ContentControl.ContentType.Excel) {
                            text = label.getRootContainer().getShownText(control.getDataColumn(), dataName,
                                    control.getMirrorIndex(), control.getIndexOfMirror());
                        }
                        value = text;
                    }
                    control.setContent(value);
                }
            }
        }

        // 3. 复制原文件到新目录下
        String srcPath = label.getFileName();
        if (!DzString.isEmpty(srcPath)) {
            String fname = DzFile.getFilePath(srcPath);
            String filterName = DzFile.fileNameWithoutExt(srcPath);

            // Copies every file in the source folder whose name starts with the source base name
            // to the local path, renaming that prefix. For example, with base name "abc" and new
            // base name "xyz", "abc_1.png" becomes "xyz_1.png". Names containing ".wdfx" are
            // skipped.
            List<String> list = DzFile.listFilesWithPattern(fname, filterName + ".*");
            if (list != null && !list.isEmpty()) {
                String destName = FilePathManager.sLocalPath + DzFile.fileNameWithoutExt(savePath);
                for (String name : list) {
                    if (DzString.contains(name, ".wdfx")) continue;
                    DzFile.copy(fname + name, destName + name.substring(filterName.length()));
                }
            }
        }

        // The new path is set before the background is renamed and the label saved, so both follow
        // the new base name. A background becomes the new base name plus the old file's extension,
        // under the local path, which matches the copy made above.
        label.setFileName(savePath);
        String srcBackground = label.getBackground();
        if (!DzString.isEmpty(srcBackground)) {
            srcBackground = DzFile.fileNameWithoutExt(savePath) + DzFile.getExtName(srcBackground, true);
            label.setBackground(FilePathManager.sLocalPath + srcBackground);
        }
        if (!DzString.isEmpty(fileName)) {
            label.setLabelName(fileName);
            label.setInternationalName(fileName);
        }

        // 4. 保存标签
        boolean saved = TextUtils.isEmpty(savePath) ? mLabelView.saveFile() : mLabelView.saveAsFile(savePath);
        if (saved) {
            DzToast.show(DzResource.getString(R.string.ylf_label_saved));
        } else {
            return;
        }

        // 5. 重新加载保存后的标签
        if (mLabelView.loadFile(savePath)) {
            mLabelView.setDirty(false);
            mLabelView.getLabelControl().setSupportRibbonColor(true);
        }
        // 6.更新标签列表(本地模块)
        LabelsManager.sLocalLabels.onLabelChanged(mLabelView.getLabelControl());
        // Registers the new path as opened; this can post WhatOpenedChanged back to
        // mOpenedLabelHandler.
        OpenedLabels.onLabelOpened(savePath);
    }

    /**
     * 打印
     */
    private void onPrintBtnClick() {
        //配置打印界面
        PrintSettingActivity.show(this, mLabelView, null);
    }

    /**
     * 编辑按钮根据是否有选中项凸显
     */
    private void refreshFunctionIcon() {
        // Align, remove, rotate and copy are tinted dark while a control is selected and in the
        // line color otherwise; their click handlers check the selection again.
        if (mLabelControl == null) {
            return;
        }
        ColorStateList colorState;
        if (getFirstSelectedControl() != null) {
            colorState = ColorStateList.valueOf(DzResource.getColor(R.color.YLF_DARK_COLOR));
        } else {
            colorState = ColorStateList.valueOf(DzResource.getColor(R.color.YLF_LINE_COLOR));
        }
        mAlignView.setImageTintList(colorState);
        mRemoveView.setImageTintList(colorState);
        mRotateView.setImageTintList(colorState);
        mCopyView.setImageTintList(colorState);
    }

    /**
     * 插入功能
     */
    private void onInsertToolClick(String type) {
        // Creates a control from a type name such as "Text" or "Barcode" and appends it through
        // insertControl, which also selects it.
        if (mLabelControl == null) {
            return;
        }
        BaseControl control = mLabelControl.createControl(type);
        insertControl(control);
    }

    /**
     * The new LogoControl is inserted and selected, which through onSelectedChanged opens the logo
     * pane. If selectLogo's listener receives a LogoInfo, it loads that logo into a second Logo
     * control. The control is appended when the info lacks flag 1, and inserted at index 0 when it
     * has it.
     */
    private void onInsertLogoClick() {
        if (mLabelControl == null) {
            return;
        }
        BaseControl bcControl = mLabelControl.createControl("Logo");
        insertControl(bcControl);
        selectLogo(mLabelControl, new GlobalManager.OnSelectionListener() {
            @Override
            public void onOk(Object sender, Object value) {
                Logo.LogoInfo logoInfo = (Logo.LogoInfo) value;
                LogoControl control = (LogoControl) mLabelControl.createControl("Logo");
                ImageInfo imageInfo = control.loadImage(logoInfo.toString());
                if (imageInfo != null) {
                    control.setContent(DzFile.fileNameWithoutExt(control.getRootContainer().getFileName()) + imageInfo.mSaveName);
                    insertControl(control, !logoInfo.hasFlag(1));
                }
            }

            @Override
            public void onCancel(Object sender) {
            }
        });
    }

    /**
     * Inserts an empty image control. Selecting it opens the image pane through showPopupLayout,
     * once storage permission is granted.
     */
    private void onInsertImageClick() {
        if (mLabelControl == null) {
            return;
        }
        BaseControl control = mLabelControl.createControl("Image");
        insertControl(control);
    }

    /**
     * Opens the border pane directly; borders need no inserted control.
     */
    private void onInsertBorderClick() { // 打开边框选择弹框
        showBorderLayout();
    }

    /**
     * Returns the first selected item when it is a BaseControl, otherwise null. Every edit button
     * and pane uses this control as the current target.
     */
    private BaseControl getFirstSelectedControl() {
        List<Object> items = mLabelControl.getSelectedItems().getItems();
        if (items != null && !items.isEmpty()) {
            Object item = items.get(0);
            if (item instanceof BaseControl) {
                return (BaseControl) item;
            }
        }
        return null;
    }

    /**
     * Appends the control at the end of the children.
     */
    protected void insertControl(BaseControl control) {
        insertControl(control, true);
    }

    /**
     * The helper's Rect is used as x, y, width and height values, not as edges: left is x, top is
     * y, right is the width and bottom is the height. A null Rect means nothing is inserted.
     */
    protected void insertControl(BaseControl control, boolean first) {
        if (mLabelControl == null) {
            return;
        }
        Rect insertRect = InsertControlHelper.getInsertControlParam(mLabelControl);
        if (insertRect == null) {
            return;
        }
        control.setX(insertRect.left);
        control.setY(insertRect.top);
        control.setWidth(insertRect.right);
        // A TextControl takes only this branch, even where it also matches the FontControl test
        // below. It fills the label less 1 unit per edge, with a 14-pound font and centered
        // alignment.
        if (control instanceof TextControl) {
            // 设置文本特殊控件属性
            control.setX(1);
            control.setY(1);
            control.setWidth(mLabelControl.getLabelWidth() - 2);
            control.setHeight(mLabelControl.getLabelHeight() - 2);
            TextControl textControl = (TextControl) control;
            textControl.setAutoHeight(false);
            textControl.setFontHeight(FontPoundList.Pound2MM(14));
            control.setHorizontalAlignment(BaseControl.HorizontalAlignment.Center);
            control.setVerticalAlignment(BaseControl.VerticalAlignment.Center);

            // Date text never wraps. In Chinese or on a horizontal label, it keeps the full-label
            // box. Otherwise width and height are swapped and the text is turned Left90.
            if (control instanceof DateControl) {
                // 时间控件
                textControl.setAutoReturn(FontControl.AutoReturnMode.None);
                if (DzString.equals(DzApplication.getActualLanguage().langID, DzApplication.Language.SIMPLIFIED_CHINESE.langID)
                        || DzString.equals(DzApplication.getActualLanguage().langID, DzApplication.Language.TRADITIONAL_CHINESE.langID)
                        || Utils.isLabelHorizontal(mLabelControl)) {
                    // 中文/横向标签
                } else {
                    // 外文+纵向标签
                    // 当标签方向为垂直方向，文本显示需要调转90°
                    control.setWidth(mLabelControl.getLabelHeight() - 2);
                    control.setHeight(mLabelControl.getLabelWidth() - 2);
                    if (!Utils.isLabelHorizontal(mLabelControl)) {
                        control.setOrientation(DzBitmap.Direction.Left90);
                    }
                    control.setX(1);
                    control.setY(1);
                }
            } else if (Utils.isLabelHorizontal(mLabelControl)) {
                // 横向标签
                if (DzString.equals(DzApplication.getActualLanguage().langID, DzApplication.Language.ENGLISH.langID)) {
                    // 外文
                    textControl.setAutoReturn(FontControl.AutoReturnMode.Word);
                } else {
                    // 其他语言
                    textControl.setAutoReturn(FontControl.AutoReturnMode.Char);
                }
            } else {
                // 纵向标签
                if (DzString.equals(DzApplication.getActualLanguage().langID, DzApplication.Language.SIMPLIFIED_CHINESE.langID)
                        || DzString.equals(DzApplication.getActualLanguage().langID, DzApplication.Language.TRADITIONAL_CHINESE.langID)
                        || Utils.isLabelHorizontal(mLabelControl)) {
                    // 竖写
                    textControl.setVerDisplay(true);
                    // Vertical label in Chinese: text is written top to bottom and wraps by
                    // character, keeping the full-label box.
                    textControl.setAutoReturn(FontControl.AutoReturnMode.Char);
                } else {
                    // 外文，按字母横写
                    textControl.setAutoReturn(FontControl.AutoReturnMode.Word);
                    // Vertical label in other languages: text wraps by word in a swapped box
                    // turned Left90, so it reads along the label's long side.
                    control.setWidth(mLabelControl.getLabelHeight() - 2);
                    control.setHeight(mLabelControl.getLabelWidth() - 2);
                    control.setOrientation(DzBitmap.Direction.Left90);
                    control.setX(1);
                    control.setY(1);
                }
            }
        } else if (control instanceof FontControl) {
            // Other font-based controls keep the insert Rect's size, wrap by character and use
            // single line spacing.
            FontControl fontControl = (FontControl) control;
            fontControl.setAutoHeight(false);
            control.setHorizontalAlignment(BaseControl.HorizontalAlignment.Center);
            control.setVerticalAlignment(BaseControl.VerticalAlignment.Center);
            fontControl.setAutoReturn(FontControl.AutoReturnMode.Char);
            fontControl.setLineSpace(FontControl.LineSpace.LineSpace_1_0);
            control.setHeight(insertRect.bottom);
        } else if (control instanceof LineControl) {
            // Lines get a fixed height of 0.25 instead of the Rect's height.
            control.setHeight(0.25);
        } else {
            control.setHeight(insertRect.bottom);
        }
        // first appends the control on top of existing children; false puts it at index 0, beneath
        // them.
        if (first) {
            mLabelControl.addChild(control);
        } else {
            mLabelControl.insertChild(0, control);
        }
        // Clearing before selecting makes the new control the only selection, which leads on to
        // onSelectedChanged.
        mLabelControl.selectChild(null);
        mLabelControl.selectChild(control);
    }

    /**
     * Both sides are cut to whole numbers, and the smaller is written first. A 50.8 x 30 label
     * named "Tea" gives "(30 x 50)  Tea", with two spaces before the name. Without a label the
     * result is "".
     */
    private String getCurrLabelName() {
        if (mLabelControl != null) {
            int width, height;
            width = (int) mLabelControl.getLabelWidth();
            height = (int) mLabelControl.getLabelHeight();
            String name = mLabelControl.getInternationalShownName();
            if (height < width) {
                return "(" + height + " x " + width + ")  " + name;
            } else {
                return "(" + width + " x " + height + ")  " + name;
            }
        }
        return "";
    }

    /**
     * Logo and image controls always get their own panes. A FontControl keeps the font or
     * font-height pane if one is open. Everything else gets the property list.
     */
    private void showPopupLayout(int flags) { //  根据第一个选中的控件显示对应的弹出页面
        BaseControl baseControl = getFirstSelectedControl();
        if (baseControl instanceof LogoControl) {
            showLogoLayout();  // 显示列表
        } else if (baseControl instanceof ImageControl) {
            showImageLayout();
        } else if ((baseControl instanceof FontControl) && mCurrPopupType == 4) {
            setPopupLayout(4);
        } else if ((baseControl instanceof FontControl) && mCurrPopupType == 5) {
            setPopupLayout(5);
        } else {
            showPropLayout(flags); // 显示属性列表
        }
    }

    /**
     * The pane is switched before the list is updated, so the property list is visible when its
     * adapter changes.
     */
    private void showPropLayout(int flags) { // 属性popup
        setPopupLayout(0);
        updatePropList(flags, this);
    }

    /**
     * A newer logo list, if any, arrives later through mLogoChangeHandler; setPopupLayout shows
     * the cached groups meanwhile.
     */
    private void showLogoLayout() {  // 打开logo选择器页面
        LogoManager.checkLogoVersion(); // 检查更新
        setPopupLayout(1);
    }

    /**
     * The image pane opens only after storage permission is granted; a refusal falls back to the
     * callback's default handling and no pane changes.
     */
    private void showImageLayout() {  // 打开照片选择器页面
        DzPermissionUtils.checkExternalStoragePermissionToScan(EditorActivity.this, new DzPermissionUtils.OnCheckPermissionCallback() {
            @Override
            public void onSuccess() {
                setPopupLayout(2);
            }

            @Override
            public void onFailed(String info) {
                super.onFailed(info);
            }
        });
    }

    /**
     * As with logos, a newer border list arrives through mBorderChangeHandler.
     */
    private void showBorderLayout() {
        BorderManager.checkBorderVersion();
        setPopupLayout(3); // mBorderCancelView visible/GONE
    }

    private void showFontLayout() {  // 打开字体选择器页面
        //  检查并更新字体信息
        FontManager.checkFontVersion();
        // A new font list from checkFontVersion arrives as WhatFontList and rebuilds the pane
        // through refreshFontView.
        setPopupLayout(4);
    }

    /**
     * The pane is shown first, which fills the list, and the current height is then selected and
     * scrolled into view. Without a FontControl, or with a height that matches no entry, the index
     * is -1.
     */
    private void showFontHeightLayout() {  // 字体高度
        setPopupLayout(5);
        int position = getCurrFontHeightIndex();
        mFontHeightListAdapter.setSelectedPosition(position);
        if (mFontHeightRecyclerView.getLayoutManager() != null) {
            mFontHeightRecyclerView.getLayoutManager().scrollToPosition(position);
        }
    }

    /**
     * Views are switched only while the popup is showing, but the type is always reset to 0.
     */
    private void hidePopupWindow() {
        if (mPopupLayout != null && mPopupLayout.isShown()) {
            // 隐藏弹出框
            mPopupLayout.setVisibility(View.GONE);
            mInsertLayout.setVisibility(View.VISIBLE);
        }
        mCurrPopupType = 0;
    }

    /**
     * The popup takes 30% of the screen height, for example 600 px on a 2000 px screen. The
     * toolbar becomes INVISIBLE rather than GONE, so it keeps its layout space. Each case shows
     * one pane, hides the other five and reloads that pane's data.
     */
    private void setPopupLayout(int popupType) {  //   编辑页面底部弹出框
        mCurrPopupType = popupType;
        mPopupLayout.setVisibility(View.VISIBLE);
        // 适配底部弹出框高度
        ViewGroup.LayoutParams params = mPopupLayout.getLayoutParams();
        // 获取屏幕高度
        int screenHeight = DzHelp.getHeight(this);
        // 设置底部弹出框的高度为屏幕高度的30%
        int maxHeight = (int) (screenHeight * 0.3);
        params.height = maxHeight;
        mPopupLayout.setLayoutParams(params);

        mInsertLayout.setVisibility(View.INVISIBLE);
        // 只显示当前类型对应的页面
        switch (popupType) {
            case 0: // 属性页面
                if (mPropListView != null && mPropListView.getVisibility() == View.GONE) {
                    mPropListView.setVisibility(View.VISIBLE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE) {
                    mLogoLayout.setVisibility(View.GONE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.VISIBLE) {
                    mImageLayout.setVisibility(View.GONE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.VISIBLE) {
                    mBorderLayout.setVisibility(View.GONE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.VISIBLE) {
                    mFontLayout.setVisibility(View.GONE); //  字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.VISIBLE) {
                    mFontHeightRecyclerView.setVisibility(View.GONE); //  字高列表
                }
                break;
            case 1: // LOGO页面
                if (mPropListView != null && mPropListView.getVisibility() == View.VISIBLE) {
                    mPropListView.setVisibility(View.GONE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.GONE) {
                    mLogoLayout.setVisibility(View.VISIBLE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.VISIBLE) {
                    mImageLayout.setVisibility(View.GONE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.VISIBLE) {
                    mBorderLayout.setVisibility(View.GONE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.VISIBLE) {
                    mFontLayout.setVisibility(View.GONE); //  字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.VISIBLE) {
                    mFontHeightRecyclerView.setVisibility(View.GONE); //  字高列表
                }
                refreshLogoView();
                break;
            case 2: // 图片页面
                if (mPropListView != null && mPropListView.getVisibility() == View.VISIBLE) {
                    mPropListView.setVisibility(View.GONE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE) {
                    mLogoLayout.setVisibility(View.GONE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.GONE) {
                    mImageLayout.setVisibility(View.VISIBLE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.VISIBLE) {
                    mBorderLayout.setVisibility(View.GONE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.VISIBLE) {
                    mFontLayout.setVisibility(View.GONE); //  字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.VISIBLE) {
                    mFontHeightRecyclerView.setVisibility(View.GONE); //  字高列表
                }
                refreshImageView();
                break;
            case 3: // 边框页面
                if (mPropListView != null && mPropListView.getVisibility() == View.VISIBLE) {
                    mPropListView.setVisibility(View.GONE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE) {
                    mLogoLayout.setVisibility(View.GONE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.VISIBLE) {
                    mImageLayout.setVisibility(View.GONE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.GONE) {
                    mBorderLayout.setVisibility(View.VISIBLE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.VISIBLE) {
                    mFontLayout.setVisibility(View.GONE); //  字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.VISIBLE) {
                    mFontHeightRecyclerView.setVisibility(View.GONE); //  字高列表
                }
                refreshBorderView();
                break;
            case 4: // 字体页面
                if (mPropListView != null && mPropListView.getVisibility() == View.VISIBLE) {
                    mPropListView.setVisibility(View.GONE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE) {
                    mLogoLayout.setVisibility(View.GONE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.VISIBLE) {
                    mImageLayout.setVisibility(View.GONE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.VISIBLE) {
                    mBorderLayout.setVisibility(View.GONE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.GONE) {
                    mFontLayout.setVisibility(View.VISIBLE); // 字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.VISIBLE) {
                    mFontHeightRecyclerView.setVisibility(View.GONE); // 字体高度列表
                }
                refreshFontView();
                break;
            case 5: /* 字高页面 */
                if (mPropListView != null && mPropListView.getVisibility() == View.VISIBLE) {
                    mPropListView.setVisibility(View.GONE); // 属性列表
                }
                if (mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE) {
                    mLogoLayout.setVisibility(View.GONE); // LOGO列表
                }
                if (mImageLayout != null && mImageLayout.getVisibility() == View.VISIBLE) {
                    mImageLayout.setVisibility(View.GONE); // 图片列表
                }
                if (mBorderRecyclerView != null && mBorderLayout.getVisibility() == View.VISIBLE) {
                    mBorderLayout.setVisibility(View.GONE); // 边框列表
                }
                if (mFontLayout != null && mFontLayout.getVisibility() == View.VISIBLE) {
                    mFontLayout.setVisibility(View.GONE); //  字体列表
                }
                if (mFontHeightRecyclerView != null && mFontHeightRecyclerView.getVisibility() == View.GONE) {
                    mFontHeightRecyclerView.setVisibility(View.VISIBLE); // 字体高度列表
                }
                refreshFontHeightView();
                break;
            // An unknown type still shows the popup and hides the toolbar, but leaves the pane
            // visibility as it was.
            default:
                break;
        }
    }

    /**
     * Groups logos by the second segment of groupName; for example, "logo/Animals" goes to
     * "Animals". Names without "/" are dropped. LinkedHashMap keeps the order in which groups
     * first appear. A selected index past the last group falls back to the first group.
     */
    private void refreshLogoView() {
        Logo.LogoInfos logoInfos = LogoManager.getLogoInfos();
        if (logoInfos == null) {
            return;
        }
        List<Logo.LogoInfo> items = logoInfos.items;
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashMap<String, List<Logo.LogoInfo>> stringLogoInfoLinkedHashMap = new LinkedHashMap<>();
        for (Logo.LogoInfo info : items) {
            if (info == null) {
                continue;
            }
            String groupName = info.groupName;
            if (!groupName.contains("/")) continue;
            String key = groupName.split("/")[1];
            if (stringLogoInfoLinkedHashMap.containsKey(key)) {
                List<Logo.LogoInfo> list = stringLogoInfoLinkedHashMap.get(key);
                if (list != null) {
                    list.add(info);
                }
            } else {
                List<Logo.LogoInfo> list = new ArrayList<>();
                list.add(info);
                stringLogoInfoLinkedHashMap.put(key, list);
            }
        }
        Set<String> keys = stringLogoInfoLinkedHashMap.keySet();
        List<String> keyList = new ArrayList<>(keys);
        // The title list is updated even when no groups remain, so an empty result clears the old
        // titles while the logo grid keeps its last data.
        mLogoTitleAdapter.setData(keyList);
        if (keyList.isEmpty()) {
            return;
        }
        if (mLogoTitleSelectedIndex >= keyList.size()) {
            mLogoTitleSelectedIndex = 0;
            mSelectedLogoPosition = 0;
            mLogoTitleAdapter.setSelectedItemName(0);
        }
        List<Logo.LogoInfo> logoInfoList = stringLogoInfoLinkedHashMap.get(keyList.get(mLogoTitleSelectedIndex));
        mLogoListAdapter.setData(logoInfoList);
        // Restores the position of the last picked logo inside the selected group.
        mLogoRecyclerView.scrollToPosition(mSelectedLogoPosition);
    }

    /**
     * Queries only the _ID column of all external images and builds one content URI per row. For
     * example, id 42 gives the images URI with "/42" appended. The query runs each time the image
     * pane opens.
     */
    private void refreshImageView() {
        List<Uri> imageList = new ArrayList<>();
        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 将id转换成Uri
                int idIndex = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                // The id is read as an int and appended as text to the images collection URI.
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idIndex + "");
                imageList.add(uri);
            }
            cursor.close();
        }
        mImageListAdapter.setData(imageList);
    }

    /**
     * The cancel button follows the label's current border: hidden when the border string is
     * empty, shown otherwise. The grid is refilled only when the border list has entries, so an
     * empty list keeps the previous grid.
     */
    private void refreshBorderView() { // 边框Layout
        if (mLabelControl != null) {
            String border = mLabelControl.getBorder();
            // 当前显示
            if (mBorderCancelView != null) {
                if (DzString.isEmpty(border)) {
                    mBorderCancelView.setVisibility(View.GONE);
                } else {
                    mBorderCancelView.setVisibility(View.VISIBLE);
                }
            }
        }
        Border.BorderInfos borderInfos = BorderManager.getBorderInfos();
        if (borderInfos == null) {
            return;
        }
        List<Border.BorderInfo> items = borderInfos.items;
        if (items == null || items.isEmpty()) {
            return;
        }
        mBorderListAdapter.setData(items);
    }

    /**
     * The order matters: the data is rebuilt first, then the group bar checks its index, then the
     * rows are built for that index.
     */
    private void refreshFontView() {
        refreshFontInfo(); // 刷新数据
        refreshGroupList(); // 刷新顶部栏
        refreshFontList();  // 左侧栏
    }

    /**
     * An index past the last group becomes -1. For example, with 3 groups and index 5, no title is
     * highlighted and refreshFontList returns without rebuilding.
     */
    private void refreshGroupList() {
        if (mGroupList == null || mGroupList.isEmpty()) {
            return;
        }
        mFontTitleAdapter.setData(mGroupList);
        if (mCurrFontGroupIndex > mGroupList.size() - 1) {
            mCurrFontGroupIndex = -1;
        }
        mFontTitleAdapter.setSelectGroupIndex(mCurrFontGroupIndex);
        mFontTitleAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early without touching the list when data is missing or the group index is outside 0
     * to size - 1.
     */
    protected void refreshFontList() {
        if (mFontStatusList == null || mFontStatusList.isEmpty()
                || mCurrFontGroupIndex < 0 || mCurrFontGroupIndex >= mFontStatusList.size()) {
            return;
        }
        //  获取当前选择分组
        List<FontManager.FontStatusInfo> shownList = getShownFontStatusInfo();
        if (shownList.isEmpty()) {
            return;
        }
        // Cleared before the loop, so updateFontStatus sees only rows of the group now shown.
        mFontItems.clear();
        List<ItemFontInfo> selectedTempItems = new ArrayList<>();
        String currName = getCurrFontName();
        for (int i = 0; i < shownList.size(); i++) {
            FontManager.FontStatusInfo statusInfo = shownList.get(i);
            if (statusInfo == null) {
                continue;
            }
            Font.FontInfo fontInfo = statusInfo.fontInfo;
            if (fontInfo == null) {
                continue;
            }
            // Each row's status is read fresh from FontManager, not taken from the cached status
            // info.
            FontManager.FontStatusInfo status = FontManager.getFontStatus(fontInfo);
            ItemFontInfo item = new ItemFontInfo(null, statusInfo.fontInfo.fontName) {
                @Override
                public void onFontClick(FontManager.FontStatusInfo status) {
                    if (status == null || status.fontInfo == null) {
                        return;
                    }
                    // Captures the first visible row and its top offset relative to the padding,
                    // so the rebuild after a font change scrolls back to the same spot.
                    mCurrFontIndex = mFontListView.getFirstVisiblePosition();
                    final View v = mFontListView.getChildAt(0);
                    mCurrFontTopOffset = v.getTop() - mFontListView.getPaddingTop();
                    if (mSelectionListener != null) {
                        mSelectionListener.onOk(null, status.fontInfo.fontName);
                    }
                }

                @Override
                protected boolean isClickable() {
                    // Returns true only when there is no current font name, which is the case when
                    // no FontControl is selected.
                    return DzString.isEmpty(currName);
                }
            };
            item.setFontStatus(status);
            // The row whose name equals the selected control's font is marked selected.
            item.setSelected(DzString.equals(currName, statusInfo.fontInfo.fontName));
            selectedTempItems.add(item);
            mFontItems.put(DzString.toKey(fontInfo.fontName), item);
        }
        if (selectedTempItems.isEmpty()) {
            return;
        }
        // Each font row sits in its own group without dividers, and a 40-unit margin item ends the
        // list.
        ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
        for (int i = 0; i < selectedTempItems.size(); i++) {
            builder.beginNoDividerGroup();
            builder.add(selectedTempItems.get(i));
            builder.endNoDividerGroup();
        }
        builder.beginNoDividerGroup();
        builder.add(new ItemListMargin(40), ItemMode.Customize);
        builder.endNoDividerGroup();

        // The new adapter resets the scroll, so the saved position is applied right after it.
        mFontListView.setAdapter(builder.getAdapter());
        // 设置当前显示滑动数目
        mFontListView.setSelectionFromTop(mCurrFontIndex, mCurrFontTopOffset);
    }

    /**
     * Returns null unless the first selected control is a FontControl.
     */
    public String getCurrFontName() {
        BaseControl control = getFirstSelectedControl();
        if (control instanceof FontControl) {
            FontControl fontControl = (FontControl) control;
            return fontControl.getFontName();
        }
        return null;
    }

    /**
     * Returns a copy of the current group's list; an index at or past the group count gives an
     * empty list.
     */
    private List<FontManager.FontStatusInfo> getShownFontStatusInfo() {
        List<FontManager.FontStatusInfo> shownList = new ArrayList<>();
        if (mFontStatusList == null || mFontStatusList.size() <= mCurrFontGroupIndex) return shownList;
        shownList.addAll(mFontStatusList.get(mCurrFontGroupIndex));
        return shownList;
    }

    /**
     * Rebuilds the font groups from scratch. Unsupported fonts are skipped, and each other font
     * goes to its group in the order groups first appear. Fonts with flag 0x80, and available
     * local fonts of the other-fonts group, are gathered into fontInfoList, which replaces that
     * group's list and moves it to the end.
     */
    private void refreshFontInfo() {
        mGroupList = new ArrayList<>();
        mFontStatusList = new ArrayList<>();
        Font.FontInfos fontInfos = FontManager.getFontInfos();
        if (fontInfos == null) {
            return;
        }
        List<Font.FontInfo> items = fontInfos.items;
        if (items == null) {
            return;
        }

        List<FontManager.FontStatusInfo> fontInfoList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Font.FontInfo fontInfo = items.get(i);
            // 跳过不支持的字体
            if (FontManager.notSupportedFont(fontInfo.fontName)) {
                // Fonts marked unsupported by FontManager are left out of every group.
                continue;
            }
            // 带0x80标志的字体只在本地可用时归入其他字体
            String fontFlag = fontInfo.fontFlag;
            if (fontFlag != null) {
                try {
                    // A flag that is not a number is logged, and the font is then grouped like any
                    // other.
                    int flag = Integer.parseInt(fontFlag);
                    if ((flag & 0x80) == 0x80) {
                        // A font with bit 0x80 is kept only if a local file exists and its status
                        // is IsAvailable. It never enters its own group, because of the continue
                        // below.
                        if (!DzString.isEmpty(getFontFileName(fontInfo))) {
                            FontManager.FontStatusInfo status = FontManager.getFontStatus(fontInfo);
                            if (status != null && status.fontStatus != null && status.fontStatus == FontManager.FontStatus.IsAvailable) {
                                fontInfoList.add(status);
                            }
                        }
                        continue;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            FontManager.FontStatusInfo status = FontManager.getFontStatus(fontInfo);
            String groupName = DzString.toString(fontInfo.groupName);
            // A new group name adds an empty list at the same index, keeping mGroupList and
            // mFontStatusList aligned.
            if (!mGroupList.contains(groupName)) {
                mGroupList.add(groupName);
                List<FontManager.FontStatusInfo> list = new ArrayList<>();
                mFontStatusList.add(list);
            }
            int index = mGroupList.indexOf(groupName);
            List<FontManager.FontStatusInfo> list = mFontStatusList.get(index);
            if (list != null) {
                list.add(status);
            }
        }
        // Looks for the other-fonts group by its localized name. If no font uses that name,
        // fontInfoList is never added, and the 0x80 fonts appear in no group.
        int index = mGroupList.indexOf(DzResource.getString(com.syrovia.weidabase.R.string.str_user_other_font));
        if (index >= 0 && index < mFontStatusList.size()) {
            List<FontManager.FontStatusInfo> list = mFontStatusList.get(index);
            if (list != null) {
                for (FontManager.FontStatusInfo status : list) {
                    if (status.fontStatus != FontManager.FontStatus.IsAvailable) {
                        continue;
                    }
                    if (getFontFileName(status.fontInfo) != null) {
                        fontInfoList.add(status);
                    }
                }
            }
            // Example: groups [A, Other, B] with Other at index 1. Its list is removed, leaving
            // the lists of A and B. If fontInfoList is not empty, it is appended and "Other" moves
            // to the end, giving [A, B, Other]; otherwise the name is dropped.
            mFontStatusList.remove(index);
            if (!fontInfoList.isEmpty()) {
                mFontStatusList.add(fontInfoList);
                mGroupList.add(mGroupList.remove(index));
            } else {
                mGroupList.remove(DzResource.getString(com.syrovia.weidabase.R.string.str_user_other_font));
            }
        }
    }

    /**
     * Looks under the font path for the font name with .ttf, then .ttc, then .otf, and returns the
     * first that exists. For example, "Foo" with only Foo.ttc and Foo.otf present gives Foo.ttc.
     * Returns null for a null font or when no file exists.
     */
    private String getFontFileName(Font.FontInfo font) {
        if (font == null) {
            return null;
        }
        String fontName = FilePathManager.sFontPath + font.fontName;
        String ttfFile = fontName + ".ttf";
        if (DzFile.exists(ttfFile)) {
            return ttfFile;
        }
        String ttcFile = fontName + ".ttc";
        if (DzFile.exists(ttcFile)) {
            return ttcFile;
        }
        String otfFile = fontName + ".otf";
        if (DzFile.exists(otfFile)) {
            return otfFile;
        }
        return null;
    }

    // 刷新字体高度列表
    private void refreshFontHeightView() {
        // The list is filled only when pound descriptions exist; the selected position is set
        // before the data.
        FontPoundList.FontPoundDesc[] descs = Utils.getFontPoundDescs();
        if (descs.length == 0) return;

        int pos = getCurrFontHeightIndex();
        mFontHeightListAdapter.setSelectedPosition(pos);
        mFontHeightListAdapter.setData(descs);
    }

    /**
     * Returns the index of the first pound entry that converts to the control's font height within
     * 0.001 mm. For example, a height set by Pound2MM(14) matches the entry whose mPound is 14.
     * Returns -1 when no FontControl is selected or no entry matches.
     */
    private int getCurrFontHeightIndex() {
        int pos = -1;
        final BaseControl control = getFirstSelectedControl();
        if (control instanceof FontControl) {
            FontControl fontControl = (FontControl) control;
            float height = fontControl.getFontHeight();
            FontPoundList.FontPoundDesc[] descs = Utils.getFontPoundDescs();
            if (descs.length > 0) {
                for (int i = 0; i < descs.length; ++i) {
                    if (Math.abs(height - FontPoundList.Pound2MM(descs[i].mPound)) < 0.001f) {
                        return i;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Unless the source path contains "Local", every file sharing the source's base name is first
     * copied next to the target under the target's base name, with ".wdfx" names included. An
     * empty fileName saves in place; any other name saves as that file.
     */
    protected boolean saveLabel(String fileName) {

        String srcPath = mLabelView.getFileName();
        if (!DzString.isEmpty(srcPath) && !DzString.contains(srcPath, "Local")) {
            String fname = DzFile.getFilePath(srcPath);
            String filterName = DzFile.fileNameWithoutExt(srcPath);

            List<String> list = DzFile.listFilesWithPattern(fname, filterName + ".*");
            if (list != null && !list.isEmpty()) {
                String destName = DzFile.getFilePath(fileName) + DzFile.fileNameWithoutExt(fileName);
                for (String name : list) {
                    DzFile.copy(fname + name, destName + name.substring(filterName.length()));
                }
            }
        }

        if (TextUtils.isEmpty(fileName)) {
            if (!mLabelView.saveFile()) return false;
        } else {
            if (!mLabelView.saveAsFile(fileName)) return false;
        }

        // Dirty is cleared only after a successful save, and the local list and opened labels are
        // notified with the target name.
        mLabelView.setDirty(false);

        // 6.更新标签列表(本地模块)
        LabelsManager.sLocalLabels.onLabelChanged(mLabelControl);
        OpenedLabels.onLabelOpened(fileName);
        return true;
    }


    /**
     * A clean label runs the action at once. A dirty one asks first: Save writes to the local path
     * and runs the action only if the save succeeds. Not save runs the action without saving, and
     * Cancel does nothing.
     */
    protected void saveDirty(final Runnable saveAction) {

        if (mLabelView.getDirty()) {
            String name = DzFile.getFileName(mLabelView.getFileName());
            AlertDialog dialog = DzAlertDialog.showYesNoCancel(
                    this, R.string.str_enquirement, R.string.ylf_label_modified,
                    (dialog1, which) -> {
                        String fileName = FilePathManager.sLocalPath + name;
                        if (saveLabel(fileName)) {
                            saveAction.run();
                        }
                    },
                    (dialog12, which) -> saveAction.run(),
                    (dialog13, which) -> {});

            // The button texts are set after the dialog is shown, replacing its default
            // yes/no/cancel texts.
            DzAlertDialog.setButtonContent(dialog, DialogInterface.BUTTON_POSITIVE, R.string.DzCommon_save);
            DzAlertDialog.setButtonContent(dialog, DialogInterface.BUTTON_NEUTRAL, R.string.DzCommon_not_save);
            DzAlertDialog.setButtonContent(dialog, DialogInterface.BUTTON_NEGATIVE, R.string.DzCommon_cancel_cancel);
        } else {
            saveAction.run();
        }
    }

    /**
     * Updates a single row's status in place when a row for that font exists; statusInfo and its
     * fontInfo must not be null.
     */
    protected void updateFontStatus(FontManager.FontStatusInfo statusInfo) {
        String key = DzString.toKey(statusInfo.fontInfo.fontName);
        if (mFontItems.containsKey(key)) {
            ItemFontInfo item = mFontItems.get(key);
            if (item != null) item.setFontStatus(statusInfo);
        }
    }

    @Override
    public void onTrigger(LabelView view, BaseControl.HitTestResult result) {

    }

    @Override
    public void onTouchProgress(int progress) {

    }

    @Override
    public void changeCellType() {

    }

    /**
     * The selection overload of inputContent returns false and shows nothing; text input goes
     * through the prompt overload earlier in this class.
     */
    @Override
    public boolean inputContent(BaseControl control, Object value, Iterable<?> data, int selected,
                                GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }

    @Override
    public boolean onItemClick(int position, Object value) {
        return false;
    }

    @Override
    public void tableSetting(int type) {

    }

    @Override
    public boolean selectContentInputType(BaseControl control, Object value, Iterable<?> data, int selected,
                                          GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }

    /**
     * Returns false and does not call the listener.
     */
    @Override
    public boolean selectLogo(BaseControl control, GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }

    @Override
    public void selectItemImage(BaseControl control, Uri uri) {
    }

    @Override
    public boolean selectBitmap(BaseControl control, GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }

    @Override
    public boolean selectDataFile(BaseControl control, String filterName, GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }

    @Override
    public boolean selectItemBase(BaseControl control, Object value, Iterable<?> data, int selected,
                                  GlobalManager.OnSelectionListener _selectionListener) {
        return false;
    }
}
