/*
 * Edits the sizes of a table's rows or columns while keeping their sum fixed. show() passes the
 * value list, title and row flag through static fields, which onCreate reads. Each stepper or
 * typed edit goes through editSize(), which anchors recently edited entries, rescales the others
 * to keep the original total and raises any value under 0.5 to 0.5. The new list then replaces
 * itemValueList, and the list is rebuilt. Confirming sends the current list back in a
 * TableSettingInfo.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.syrovia.common.DzFloat;
import com.syrovia.common.DzInteger;
import com.syrovia.editor.label.utils.EditorLength;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.view.menu.ItemIosStepperValue;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.data.TableSettingInfo;
import com.syrovia.weidabase.view.ItemTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义纸编辑-"调整表格行列的大小"界面.
 */
public class TableSettingActivity extends BaseActivity {

    private DzListView mListView;
    /**
     * Number of rows or columns, fixed at creation.
     */
    private int mItemSize;
    /**
     * Sum of the initial values; editSize keeps the total equal to this.
     */
    private float mMaxNum;
    /**
     * Largest size one entry can take while each other entry keeps 0.5. For example [10, 10, 10]
     * gives 30 - 0.5*2 = 29.
     */
    private float mUsableTotalValue;

    /**
     * Step in thousandths of the display unit, so each stepper press moves by 0.5.
     */
    private final int stepperValue = 500;

    private static List<Float> itemValueList;
    private static int mID;
    private static boolean mIsRow;

    /**
     * Indices the user has edited, oldest first; these stay fixed while the others are rescaled.
     */
    private List<Integer> _editedIndexList = new ArrayList<Integer>();

    /**
     * 打开调整表格行列大小界面。
     *
     * @param context         上下文句柄。
     * @param itemValueList   默认要调整的属性列或行的值。
     * @param mID             标题ID。
     * @param mIsRow          true表示要调整的是行。
     * @param onProgressLinstener 显示请求处理结果回调接口。
     */
    public static void show(Context context, List<Float> itemValueList, int mID, boolean mIsRow, OnProgressListener onProgressLinstener) {
        TableSettingActivity.itemValueList = itemValueList;
        TableSettingActivity.mID = mID;
        TableSettingActivity.mIsRow = mIsRow;
        DzActivity.show(TableSettingActivity.class, context, onProgressLinstener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_setting);
        findView();
        refreshShownContent();
        initData();
        refreshListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static list so a later show() must supply a new one.
        itemValueList = null;
        _editedIndexList = null;
    }

    private void initData() {
        _editedIndexList = new ArrayList<>();
        if (itemValueList != null && itemValueList.size() > 0) {
            mItemSize = itemValueList.size();
            for (float value : itemValueList) {
                mMaxNum += value;
            }
        }
        // With no items mItemSize is 0, so this yields 0.5.
        mUsableTotalValue = mMaxNum - 0.5f * (mItemSize - 1);
    }

    private void findView() {
        setBackIconOnly(R.drawable.icon_title_back);
        mListView = findViewById(R.id.table_listview);
    }

    private void refreshShownContent() {
        setTitleText(DzResource.getString(mID));
        setOptionText(DzResource.getString(R.string.DzCommon_confirm));
    }

    protected void refreshListView() {
        ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
        builder.beginNoDividerGroup();
        builder.addNoDivider(new ItemTextView(R.string.wd_prop_table_divide_all_equally, R.color.DZ_GRAY_COLOR) {
            @Override
            public void onClick(View view) {
                onDivideAllEqually();
                refreshListView();
            }
        });
        builder.endNoDividerGroup();

        if (itemValueList != null && mItemSize > 0) {
            builder.beginNoDividerGroup();
            for (int index = 0; index < mItemSize; index++) {
                float value = itemValueList.get(index);
                final int stepIndex = index;
                // Stepper values are ints in thousandths: 12.5 is shown as 12500, and the maximum
                // is the usable total scaled the same way.
                builder.addNoDivider(new ItemIosStepperValue(null, DzInteger.toString(stepIndex + 1), (int) (value * 1000), stepperValue, (int) (mUsableTotalValue * 1000)) {
                    @Override
                    protected Object getShownValue() {
                        return DzFloat.toString(itemValue / 1000f, 2) + DzResource.getString(R.string.DzLabelEditor_str_mm);
                    }

                    @Override
                    protected void onValueClick(View view) {
                        String hint = DzResource.getString(R.string.DzLabelEditor_general_hint_mm) + "\n" + EditorLength.getRangeHint("" + 0, "" + mUsableTotalValue);
                        new InputDialog(DzInteger.toString(stepIndex + 1), hint, DzFloat.toString(itemValue / 1000f, 2), true, value1 -> {
                            try {
                                DzFloat dfValue = DzFloat.parse(value1);
                                float newValue = 0.5f;
                                if (dfValue != null) {
                                    // Input is clamped to [0.5, mUsableTotalValue]. Unparsable
                                    // input becomes 0.5.
                                    newValue = Math.max(0.5f, Math.min(dfValue.value, mUsableTotalValue));
                                }
                                setValue((int) (newValue * 1000));
                                editSize(stepIndex, newValue);
                                refreshListView();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }).show(getSupportFragmentManager(), "InputDialog");
                    }

                    @Override
                    protected void onChanged(View view, int oldValue, int newValue) {
                        // Only the direction of the change is used. An increase from 1500 gives
                        // 2000. A decrease from 1500 gives 1499, then rounds down to 1000. Either
                        // way the result snaps to the step grid before the min and max clamps.
                        int clampedValue = oldValue < newValue ? oldValue + stepperValue : (oldValue > newValue ? (oldValue > 0 ? oldValue - 1 : oldValue - stepperValue) : 0);// 单独处理增减变化;
                        int value = (clampedValue / stepperValue) * stepperValue;// 转化为步进整数倍的值;
                        if (value < itemMinValue) {
                            value = itemMinValue;
                        }
                        if (value > itemMaxValue) {
                            value = itemMaxValue;
                        }
                        setValue(value);
                        editSize(stepIndex, value / 1000f);
                        refreshListView();
                    }
                });
            }
            builder.endNoDividerGroup();
        }
        mListView.setAdapter(builder.getAdapter());
    }

    /**
     * 处理“均分所有行或列”的效果，将将所有行或列的值都设置为平均值。
     */
    private void onDivideAllEqually() {
        if (mItemSize > 0) {
            // Splits the fixed total evenly, for example [10, 20] becomes [15, 15]. It does not
            // touch the edited-index history.
            float value = mMaxNum / mItemSize;
            itemValueList.clear();
            for (int i = 0; i < mItemSize; ++i) {
                itemValueList.add(value);
            }
        }
    }

    @Override
    public void onTitleOptionClick(View v) {
        super.onTitleOptionClick(v);
        final TableSettingInfo info = new TableSettingInfo();
        // Returns the current list object itself, which may be a list that editSize created rather
        // than the one passed to show().
        info.values = itemValueList;
        onOk(info);
        finish();
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();
        refreshShownContent();
        refreshListView();
    }

    /**
     * 编辑一行或一列的大小。
     *
     * @param index    要编辑的行或列。
     * @param newValue 新的大小值。
     */
    private void editSize(int index, float newValue) {
        // Works on a copy and assigns it to itemValueList only at the end, so an early return
        // leaves the stored values unchanged.
        List<Float> newItemValueList = new ArrayList<>(itemValueList);
        float oldValue = newItemValueList.get(index);
        if (oldValue == newValue) {
            return;
        }
        newItemValueList.set(index, newValue);
        boolean isAddAction = newValue > oldValue;
        // On an increase, every entry already at or below 0.5 is anchored too, so it cannot be
        // shrunk further.
        if (isAddAction) {
            for (int i = 0; i < newItemValueList.size(); ++i) {
                if (newItemValueList.get(i) <= 0.5f) {
                    if (_editedIndexList.contains(i)) {
                        _editedIndexList.remove(Integer.valueOf(i));
                    }
                    _editedIndexList.add(i);
                }
            }
        }

        // 支持连续同时调整多个值
        if (_editedIndexList.contains(index)) {
            _editedIndexList.remove(Integer.valueOf(index));
        }
        _editedIndexList.add(index);

        // At least one entry must stay free to absorb the difference. On an increase the first
        // anchored entry above 0.5 is released. On a decrease the oldest edit is released.
        if (_editedIndexList.size() >= newItemValueList.size()) {
            if (isAddAction) {
                List<Integer> tmpEditedIndexList = new ArrayList<>(_editedIndexList);
                for (int i = 0; i < tmpEditedIndexList.size(); ++i) {
                    if (newItemValueList.get(tmpEditedIndexList.get(i)) > 0.5f && _editedIndexList.size() > i) {
                        _editedIndexList.remove(i);
                        break;// 这里只删除编辑数组里第一个大于0.5的值，然后停止;
                    }
                }
            } else {
                _editedIndexList.remove(0);
            }
        }

        // 按比例分配锚定的值之外的剩余值（使所有值的总和等于未调整之前的总和）;
        float total = 0;
        for (int i = 0; i < newItemValueList.size(); ++i) {
            if (!_editedIndexList.contains(i)) {
                total += newItemValueList.get(i);
            }
        }
        // When every free entry is zero or the list has none, nothing can be rescaled, and the
        // edit is dropped.
        if (total <= 0) {
            return;// 已无剩余值时已经没办法再分享这分剩余值了;
        }

        // Free entries are scaled by (total minus anchored) / free total. For example [10, 10, 10]
        // with index 0 set to 16 gives 14/20, so the result is [16, 7, 7].
        double remainTotal = mMaxNum;
        for (int i = 0; i < _editedIndexList.size(); ++i) {
            remainTotal -= newItemValueList.get(_editedIndexList.get(i));
        }
        List<Float> tmpList = new ArrayList<>(newItemValueList);
        newItemValueList.clear();
        for (int i = 0; i < tmpList.size(); ++i) {
            if (_editedIndexList.contains(i)) {
                newItemValueList.add(tmpList.get(i));
            } else {
                newItemValueList.add((float) (tmpList.get(i) * remainTotal / total));
            }
        }

        // 保证所有值不能小于最小值0.5;
        // 小于最小值的值补足到0.5，补足的部分从优先顺序中的下一个值里扣除;
        for (int i = 0; i < newItemValueList.size(); i++) {
            if (newItemValueList.get(i) < 0.5f) {
                List<Integer> indexs = new ArrayList<>();
                // 这里的indexs数组使用优先级，前面的数组是所有未编辑的值，后面是已编辑的值，优先使用前面的值来成立0.5的最小值;
                for (int j = 0; j < newItemValueList.size(); j++) {
                    if (!_editedIndexList.contains(j)) {
                        indexs.add(j);
                    }
                }
                indexs.addAll(_editedIndexList);
                for (int j = 0; j < indexs.size(); j++) {
                    int ii = indexs.get(j);
                    float v = newItemValueList.get(ii);
                    if (v < 0.5f) {
                        newItemValueList.set(ii, 0.5f);
                        float subV = 0.5f - v;
                        if (indexs.size() > j + 1) {
                            int nextIndex = indexs.get(j + 1);
                            float nextValue = newItemValueList.get(nextIndex);
                            newItemValueList.set(nextIndex, nextValue - subV);
                        }
                    }
                }
                break;
            }
        }
        itemValueList = newItemValueList;
    }
}
