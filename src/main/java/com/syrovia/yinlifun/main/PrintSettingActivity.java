/*
 * Shows a print settings screen for a label that the caller hands over through the static show
 * method, and prints that label. onCreate takes the label's control object, binds the views, then
 * builds items for copies, darkness, speed, gap type and horizontal flip through refreshItemView,
 * which rebuilds the whole list adapter after every change. Darkness, speed and gap type edits are
 * written straight into the shared LabelControl, while the copy count lives in the copies item
 * scaled by 1000. The bottom button opens the printer list when no printer is connected; otherwise
 * it sends the current page to PrintManager once per copy.
 */
package com.syrovia.yinlifun.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.print.PrintManager;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.utils.EditorLength;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzStatus;
import com.syrovia.view.PrinterListDialog;
import com.syrovia.view.PrinterStateView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemIosStepperValue;
import com.syrovia.view.menu.ItemListMargin;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.yinlifun.base.MyActivity;
import com.syrovia.yinlifun.prop.label.PHorizontalFilp;
import com.syrovia.yinlifun.view.ItemLabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintSettingActivity extends MyActivity {
    /**
     * Static so that show can hand the label to the activity instance created later; initData
     * reads it from here.
     */
    private static LabelView mLabelView;
    private static LabelControl mLabelControl;
    /**
     * Copy count in whole copies; the copies stepper holds the same number multiplied by 1000.
     */
    private int param_currCopyNum = 1;
    private ItemIosStepperValue mPrintCopies; //打印份数
    private final int maxPrintCopiesNum = 100;
    private final int minPrintCopiesNum = 1;
    private ItemLabelView mLabelPreviewItem;//预览图输入项

    private ItemSeparateSValue mGapeTypeItem;
    private LinearLayout mBottomBtnView;
    private AutoScaleTextView mBtnTextView;

    protected DzListView mListView;

    protected static String mTitle;

    /**
     * Must be used instead of starting the activity directly, because the label view reaches the
     * new instance only through the static field.
     */
    public static void show(DzActivity activity, LabelView labelView, DzActivity.OnProgressListener progressListener) {
        mLabelView = labelView;
        DzActivity.show(PrintSettingActivity.class, activity, progressListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_label);
        // Order matters: initData fills mLabelControl before the items read it, and findView binds
        // mBottomBtnView and mListView before refreshShownContent and refreshView use them.
        initData();
        findView();
        refreshShownContent();
        refreshView();
    }

    @Override
    public void onPrinterConnected() {
        super.onPrinterConnected();
        // Rebuilds every item so the darkness and speed steppers read their lists from
        // DzPrinterManager again after the connection changes.
        refreshView();
    }

    @Override
    public void onPrinterDisconnected() {
        super.onPrinterDisconnected();
        refreshView();
    }

    @Override
    public void onManuInfoChangeRefreshLabelView() {
        super.onManuInfoChangeRefreshLabelView();
        refreshView();
    }

    private void refreshView() {
        // initItems must run first, because refreshItemView adds the items it creates and
        // refreshImage hands the label to the preview item.
        initItems();
        refreshItemView();
        refreshImage();
    }

    private void findView() {
        View titleView = findViewById(R.id.title_main);
        if (titleView != null) {
            DzStatus.initStatus(titleView, this);
            TextView nameView = (TextView) titleView.findViewById(R.id.title_mainname);
            nameView.setText(mTitle);
        }

        setBackIconOnly(R.drawable.icon_title_back);

        mListView = (DzListView) findViewById(R.id.lv_listview);

        mBottomBtnView = (LinearLayout) findViewById(R.id.btn_search_View);
        mBtnTextView = (AutoScaleTextView) findViewById(R.id.btn_search);
        mBtnTextView.setOnClickListener(v -> {
            // One button serves both cases: with no printer connected, a tap opens the printer
            // picker instead of printing.
            if (DzPrinterManager.isCurrPrinterDisconnected()) {
                gotoPrinterListActivity();
            } else {
                print();
            }
        });
        PrinterStateView mPrinterStateView = (PrinterStateView) findViewById(R.id.title_opttext_4);
        mPrinterStateView.setVisibility(View.VISIBLE);
        mPrinterStateView.setOnClickListener(v -> gotoPrinterListActivity());
    }

    private void refreshShownContent() {
        mBottomBtnView.setVisibility(View.VISIBLE);
        mBtnTextView.setText(DzResource.getString(R.string.DzCommon_print));
    }

    private void initData() {
        // Without a label view, mLabelControl keeps whatever it held before; the label-specific
        // groups in refreshItemView are skipped only when it is null.
        if (mLabelView == null) return;
        mLabelControl = mLabelView.getLabelControl();
    }

    private void initItems() {
        mLabelPreviewItem = new ItemLabelView();

        // Values are scaled by 1000: the stepper starts at param_currCopyNum*1000 and runs from
        // 1000 to 100000, so 3 copies are stored as 3000 and shown as "3".
        mPrintCopies = new ItemIosStepperValue(R.string.dzp_print_printCopies, Math.round(param_currCopyNum * 1000), Math.round(1 * 1000), Math.round(maxPrintCopiesNum * 1000)) {
            @Override
            protected Object getShownValue() {
                return "" + itemValue / 1000;
            }

            @Override
            public void onValueClick(View v) {
                final String hint = EditorLength.getRangeHint(minPrintCopiesNum, maxPrintCopiesNum, "");
                new InputDialog(DzResource.getString(R.string.dzp_print_printCopies), hint, "" + getValue() / 1000, true, input -> {
                    // Empty or unparsable input falls back to 1 copy, and the result is clamped to
                    // 1..100, so typing 250 stores 100000 and shows 100.
                    int value = 1;
                    if (!TextUtils.isEmpty(input)) {
                        try {
                            DzInteger parsed = DzInteger.parse(input);
                            if (parsed != null) value = parsed.value;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (value < 1) {
                        value = 1;
                    } else if (value > 100) {
                        value = 100;
                    }
                    setValue(value * 1000);
                    param_currCopyNum = value;
                    refreshItemView();
                }).show(getSupportFragmentManager(), "InputDialog");
            }

            @Override
            protected void onChanged(View v, int paramOldValue, int paramCurrValue) {
                // One tap moves a whole step. From 3000, a tap upward gives 4000; a tap downward
                // gives 2999, which getRealValue rounds down to 2000. The result is then clamped
                // to 1000..100000.
                int temp = getRealValue(paramOldValue, paramCurrValue, 1 * 1000, maxPrintCopiesNum * 1000, 1 * 1000);
                param_currCopyNum = temp / 1000;
                setValue(temp);
                refreshItemView();
            }
        };
        // getGapTypeShownTypes must run before getGapTypeShownIndex, because it fills gapMaps,
        // which the index lookup reads.
        List<String> list = getGapTypeShownTypes();
        int index = getGapTypeShownIndex();
        mGapeTypeItem = new ItemSeparateSValue(R.string.dzp_label_gaptype, index, list) {
            @Override
            protected void onChanged(View v, int fromIndex, int toIndex, IOSStyleView.OnChangeType fromTouch) {
                // With an empty map the full GapType list is shown, so the position is the
                // ordinal.
                final Integer index = gapMaps.size() == 0 ? Integer.valueOf(toIndex) : gapMaps.get(toIndex);
                // A position with no mapping is ignored, leaving both the label and the selection
                // unchanged.
                if (index == null) {
                    return;
                }
                final LabelControl.GapType type = LabelControl.GapType.values()[index];
                mLabelControl.setGapType(type);
                this.setSelectedIndex(toIndex);
                refreshItemView();
            }
        };

    }

    // 显示位置 -> GapType 序号
    private final Map<Integer,Integer> gapMaps = new HashMap<>();
    /**
     * Builds the gap type choices from a resource string of GapType names. Each non-empty part
     * from DzString.split goes through valueOf, which throws IllegalArgumentException for an
     * unknown name. Its localized text is taken from R.array.GapType at that ordinal, and gapMaps
     * records list position to ordinal; two names with ordinals 3 and 1 give the entries 0→3 and
     * 1→1. If the split yields no parts, the full array is returned and gapMaps is not touched.
     */
    private List<String> getGapTypeShownTypes() {
        List<String> gapTypes = DzResource.getStringArray(R.array.GapType, 1);

        final String labelGapType = DzResource.getString(R.string.DzCommon_shown_label_gap_type);
        String[] split = DzString.split(labelGapType);
        List<String> gapTypeList = new ArrayList<>();
        if (split != null && split.length > 0) {
            for (String str : split) {
                if (!DzString.isEmpty(str)) {
                    int ordinal = LabelControl.GapType.valueOf(str).ordinal();
                    String gapType = gapTypes.get(ordinal);
                    gapTypeList.add(gapType);
                    final int position = gapTypeList.size() - 1;
                    gapMaps.put(position, ordinal);
                }
            }
            return gapTypeList;
        }
        return gapTypes;
    }

    /**
     * Reverse lookup from the label's gap type to its shown position; the ordinal itself when the
     * map is empty, and position 0 when the type is not shown or there is no label.
     */
    private int getGapTypeShownIndex() {
        if (mLabelControl == null) return 0;
        final int ordinal = mLabelControl.getGapType().ordinal();
        if (gapMaps.size() == 0) return ordinal;
        if (gapMaps.containsValue(ordinal)) {
            for (Map.Entry<Integer, Integer> entry : gapMaps.entrySet()) {
                int key = entry.getKey();
                Integer value = entry.getValue();
                if (value == ordinal) {
                    return key;
                }
            }
        }
        return 0;
    }

    /**
     * Moves oldValue one step toward newValue, then clamps it to min..max. Going up adds step.
     * Going down from a positive value subtracts 1, and the following truncation drops to the
     * lower multiple of step; with step 1000, 5000 becomes 4999 and then 4000.
     */
    private int getRealValue(int oldValue, int newValue, int min, int max, int step) {
        int realValue = (oldValue < newValue) ? (oldValue + step) : ((oldValue > newValue) ? ((oldValue > 0) ? (oldValue - step / step) : (oldValue - step)) : 0);
        realValue = realValue / step * step;
        if (realValue < min) realValue = min;
        if (realValue > max) realValue = max;
        return realValue;
    }

    private void refreshItemView() {
        // The adapter is rebuilt from scratch on every call, and each item change calls back here,
        // so the list always shows the current LabelControl values.
        ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
        PropertyGroup rootGroup = new PropertyGroup(mLabelControl);
        //----打印预览图区域----
        builder.beginNoDividerGroup();
        builder.addNoDivider(mLabelPreviewItem, ItemMode.Customize);
        builder.endNoDividerGroup(DzResource.getString(R.string.ylf_print_preview_tip_content));
        //----打印份数----
        builder.beginNoDividerGroup();
        builder.addNoDivider(mPrintCopies);
        builder.endNoDividerGroup();
        // Print parameters, gap type, flip and the bottom spacer are added only when there is a
        // label control to read and write.
        if (null != mLabelControl) {
            //----打印参数（浓度、速度）----
            builder.beginNoDividerGroup();

            final List<Integer> shownDarknessList = DzPrinterManager.getShownDarknessList();
            // The stepper position is an index into shownDarknessList, whose entries are label
            // darkness plus one. With a list [1, 3, 5] and label darkness 2, indexOf(3) gives
            // position 1; a value not in the list gives -1, which is raised to 0.
            final int maxPrintDarknessItemValue = shownDarknessList.size() - 1;
            final int maxDarkness = mLabelControl.getPrintDarkness() + 1;
            int currentDarkness = Math.max(0, shownDarknessList.indexOf(maxDarkness));
            builder.addNoDivider(new ItemIosStepperValue(null, R.string.dzp_print_printDarkness, currentDarkness, 0, maxPrintDarknessItemValue, false) {
                @Override
                protected Object getShownValue() {
                    final String[] PrintDarknesstring = DzResource.getAppResources().getStringArray(R.array.PrintDarkness);
                    // The list entry, not the position, indexes R.array.PrintDarkness; an entry
                    // outside that array shows the array's first string.
                    final int darkness = shownDarknessList.get(itemValue);
                    if (darkness >= 0 && darkness < PrintDarknesstring.length) {
                        return PrintDarknesstring[darkness];
                    }
                    return PrintDarknesstring[0];
                }

                @Override
                protected void onChanged(View v, int paramOldValue, int paramCurrValue) {
                    paramCurrValue = Math.max(Math.min(paramCurrValue, maxPrintDarknessItemValue), 0);
                    // Converts back by subtracting one, so with the list above, position 2 stores
                    // 5 - 1 = 4. A list entry of 0 or less would give a negative darkness, so 0xFF
                    // is stored instead.
                    int darkness = shownDarknessList.get(paramCurrValue) - 1;
                    if (darkness < 0) {
                        darkness = 0xFF;
                    }
                    mLabelControl.setPrintDarkness(darkness);

                    refreshItemView();
                }
            });

            final List<Integer> shownSpeedList = DzPrinterManager.getShownSpeedList();
            final int maxPrintSpeedItemValue = shownSpeedList.size() - 1;
            int maxSpeed = mLabelControl.getPrintSpeed()+1;
            // Same mapping as darkness: positions index shownSpeedList, whose entries are label
            // speed plus one, and a speed not in the list starts at position 0.
            int currSpeed = Math.max(0, shownSpeedList.indexOf(maxSpeed));
            builder.addNoDivider(new ItemIosStepperValue(null, R.string.dzp_print_print_speed, currSpeed, 0, maxPrintSpeedItemValue, false) {
                @Override
                protected Object getShownValue() {
                    final String[] PrintSpeedString = DzResource.getAppResources().getStringArray(R.array.PrintSpeed);
                    int speed = shownSpeedList.get(itemValue);
                    if (speed >= 0 && speed < PrintSpeedString.length){
                        return PrintSpeedString[speed];
                    }
                    return PrintSpeedString[0];
                }

                @Override
                protected void onChanged(View v, int paramOldValue, int paramCurrValue) {
                    paramCurrValue = Math.max(Math.min(paramCurrValue, maxPrintSpeedItemValue), 0);
                    // The entry minus one becomes the label speed; entries of 0 or less store
                    // 0xFF.
                    int speed = shownSpeedList.get(paramCurrValue) - 1;
                    if (speed < 0) {
                        speed = 0xFF;
                    }
                    mLabelControl.setPrintSpeed(speed);

                    refreshItemView();
                }
            });

            builder.endNoDividerGroup();
            //----标签类型----
            builder.beginNoDividerGroup();
            builder.addNoDivider(mGapeTypeItem);
            //----左右镜像----
            builder.addNoDivider(new PHorizontalFilp(rootGroup).getItemBase());
            builder.endNoDividerGroup();
            //----底部占用区域----
            builder.beginNoDividerGroup();
            // A customized spacer item of 128 closes the list.
            builder.addNoDivider(new ItemListMargin(128), ItemMode.Customize);
            builder.endNoDividerGroup();
        }
        rootGroup.onPropertyChanged(2);
        mListView.setAdapter(builder.getAdapter());
    }

    private void gotoPrinterListActivity() {
        PrinterListDialog listDialog = new PrinterListDialog(this, true, false);
        listDialog.show(getSupportFragmentManager(), "PrinterListDialog");
    }

    private void refreshImage() {
        if (null == mLabelView || null == mLabelControl) return;
        autoMeasure();
    }

    private void print() {
        if (null == mLabelControl) return;
        Bundle param = new Bundle();
        final IDzPrinter2.PrinterParam printerParam = DzPrinter.getInstance().getPrinterParam();
        // Density and speed are added only when the printer parameters report at least one level;
        // otherwise the bundle carries no value for them.
        if (printerParam.darknessCount > 0){
            param.putInt("PRINT_DENSITY", mLabelControl.getPrintDarkness());
        }
        if (printerParam.speedCount > 0) {
            param.putInt("PRINT_SPEED", mLabelControl.getPrintSpeed());
        }
        param.putBoolean("ANTI_COLOR", mLabelControl.getAntiColor());
        param.putBoolean("HOR_FLIP", mLabelControl.getHorFlip());
        param.putInt("PRINT_DIRECTION", mLabelControl.getLabelOrientation().value());
        param.putInt("GAP_TYPE", mLabelControl.getGapType().value());
        // The three length values are multiplied by 100 and rounded for the _01MM keys, so 1.25
        // becomes 125.
        param.putInt("HORIZONTAL_OFFSET_01MM", Math.round(100 * mLabelControl.getHorizontalOffset()));// 水平偏移量
        param.putInt("VERTICAL_OFFSET_01MM", Math.round(100 * mLabelControl.getVerticalOffset()));// 垂直偏移量
        param.putInt("GAP_LENGTH_01MM", Math.round(100 * mLabelControl.getGapLength()));// 间隙长度
        // Copies come from the stepper value divided by 1000, and the current page number is
        // repeated once per copy, so 3 copies of page 0 give [0, 0, 0].
        int copyCount = mPrintCopies == null ? 1 : mPrintCopies.getValue() / 1000;
        DzArrayList<Integer> pageList = new DzArrayList<>();
        int pageNo = mLabelControl.getCurrPageNo();
        for (int index = 0; index < copyCount; ++index) pageList.add(pageNo);
        PrintManager.print(this, mLabelView, param, pageList, true, new PrintManager.OnPrintListener() {
            @Override
            public void onToPageNo() {
                // Redraws the preview whenever PrintManager moves to a page.
                refreshImage();
            }

            @Override
            public void onPrintFinish(IDzPrinter.PrintFailReason reason) {
                // A null reason closes the screen; with a failure reason it stays open, so the
                // settings can be changed and printing tried again.
                if (reason == null) {
                    finish();
                }
            }
        });
    }

    private void autoMeasure() {
        if (null == mLabelControl) return;
        // Passes the label control to the preview item so that it draws the current label.
        mLabelPreviewItem.setParam(mLabelControl);
    }

}
