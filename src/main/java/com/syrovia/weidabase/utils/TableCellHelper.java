/*
 * Keeps one helper per TableControl in a static map and works on snapshots of that table's column
 * widths and row heights. The table is read and written through 1-based indices, while the lists
 * here are 0-based. refreshTableControl takes the snapshot and records each axis's sum, which
 * later edits preserve. changeColWidth and changeRowHeight pass through editSize, which fixes the
 * edited entry, rescales the free entries so the sum stays the same, then pushes every size back
 * to the table. The divided methods instead share the sum evenly. Columns and rows use the same
 * logic but keep separate lists and edit histories.
 */
package com.syrovia.weidabase.utils;

import com.syrovia.editor.label.control.TableControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表格单元格宽高调整辅助类
 */
public class TableCellHelper {

    /**
     * Shared by all tables and created on the first lookup.
     */
    private static Map<TableControl, TableCellHelper> maps;
    private List<Float> mItemColWidthList;
    private int mColItemSize;
    private float mColMaxNum;//单元格总和
    private float mColUsableTotalValue;//所有单元格可用的总和

    private List<Float> mItemRowHeightList;
    private int mRowItemSize;
    private float mRowMaxNum;//单元格总和
    private float mRowUsableTotalValue;//所有单元格可用的总和

    private TableControl mTableControl;

    /**
     * Indices held at their size while the others are rescaled, ordered oldest edit first;
     * editSize reorders, trims and appends to it.
     */
    private List<Integer> _editedColIndexList = new ArrayList<>();
    private List<Integer> _editedRowIndexList = new ArrayList<>();

    private TableCellHelper(TableControl tableControl) {
        refreshTableControl(tableControl);
    }

    /**
     * An existing helper is returned as is, without re-reading the table's sizes; call
     * refreshTableControl after the table's columns or rows change.
     */
    public static TableCellHelper getTableCellHelper(TableControl DtTableControl) {
        if (maps == null) {
            maps = new HashMap<>();
        }
        if (!maps.containsKey(DtTableControl)) {
            final TableCellHelper tableCustomHelper = new TableCellHelper(DtTableControl);
            maps.put(DtTableControl, tableCustomHelper);
        }
        return maps.get(DtTableControl);
    }

    /**
     * A null table leaves all earlier state untouched; otherwise any edit history is discarded
     * because the snapshot starts over.
     */
    public void refreshTableControl(TableControl mTableControl) {
        if (mTableControl == null) {
            return;
        }
        this.mTableControl = mTableControl;
        {
            //处理Col
            mItemColWidthList = new ArrayList<>();
            mColMaxNum = 0;
            mColUsableTotalValue = 0;
            int colCount = this.mTableControl.getColCount();//列
            for (int i = 1; i <= colCount; i++) {
                float colWidth = this.mTableControl.getColWidth(i);
                mItemColWidthList.add(colWidth);
            }
            _editedColIndexList = new ArrayList<>();
            if (mItemColWidthList != null && !mItemColWidthList.isEmpty()) {
                mColItemSize = mItemColWidthList.size();
                for (float dtListItemVO : mItemColWidthList) {
                    mColMaxNum += dtListItemVO;
                }
            }
            // The usable total is the sum less 0.5 per gap between entries: widths 10, 20, 30 give
            // a sum of 60 and a usable total of 59.
            mColUsableTotalValue = mColMaxNum - (mColItemSize - 1) * 0.5F;
        }
        {
            //处理Row
            mItemRowHeightList = new ArrayList<>();
            mRowMaxNum = 0;
            mRowUsableTotalValue = 0;
            int rowCount = this.mTableControl.getRowCount();//行
            for (int i = 1; i <= rowCount; i++) {
                float rowHeight = this.mTableControl.getRowHeight(i);
                mItemRowHeightList.add(rowHeight);
            }
            _editedRowIndexList = new ArrayList<>();
            if (mItemRowHeightList != null && !mItemRowHeightList.isEmpty()) {
                mRowItemSize = mItemRowHeightList.size();
                for (float dtListItemVO : mItemRowHeightList) {
                    mRowMaxNum += dtListItemVO;
                }
            }
            mRowUsableTotalValue = mRowMaxNum - (mRowItemSize - 1) * 0.5F;
        }
    }

    //获取可用的值
    public float getColUsableTotalValue(){
        return mColUsableTotalValue;
    }

    public void changeColWidth(int index, float value) {
        // editSize only changes this helper's list; the call after it is what writes the widths to
        // the table.
        editSize(index,value,false);
        refreshTableColWidth();
    }

    public void dividedColWidth() {
        if (mColItemSize <= 0) return;
        // The sum captured at refresh is split evenly, so 10, 20, 30 become 20, 20, 20, and the
        // edit history is cleared so no entry stays pinned.
        float dtListItemVO = mColMaxNum / mColItemSize;
        mItemColWidthList.clear();
        for (int i = 0; i < mColItemSize; i++) {
            mItemColWidthList.add(dtListItemVO);
        }
        _editedColIndexList = new ArrayList<>();
        refreshTableColWidth();
    }

    //获取可用的值
    public float getRowUsableTotalValue(){
        return mRowUsableTotalValue;
    }

    public void changeRowHeight(int index, float value) {
        editSize(index,value,true);
        refreshTableRowHeight();
    }

    public void dividedRowHeight() {
        if (mRowItemSize <= 0) return;
        float dtListItemVO = mRowMaxNum / mRowItemSize;
        mItemRowHeightList.clear();
        for (int i = 0; i < mRowItemSize; i++) {
            mItemRowHeightList.add(dtListItemVO);
        }
        _editedRowIndexList = new ArrayList<>();
        refreshTableRowHeight();
    }

    private void refreshTableRowHeight() {
        if (mItemRowHeightList == null || mItemRowHeightList.isEmpty()) return;
        for (int i = 0; i < mItemRowHeightList.size(); i++) {
            float height = mItemRowHeightList.get(i);
            mTableControl.setRowHeight(i + 1, height);
        }
    }

    private void refreshTableColWidth() {
        if (mItemColWidthList == null || mItemColWidthList.isEmpty()) return;
        for (int i = 0; i < mItemColWidthList.size(); i++) {
            float width = mItemColWidthList.get(i);
            // List position i maps to table column i + 1.
            mTableControl.setColWidth(i + 1, width);
        }
    }

    /**
     * Works on a copy of the values, so the stored list changes only at the end, but the
     * edited-index list is the live field and is changed in place; index is 0-based and must be in
     * range or get throws.
     */
    private void editSize(int index, float value,boolean isFollowHeight) {
        List<Float> frValueList = new ArrayList<>(isFollowHeight ? mItemRowHeightList : mItemColWidthList);
        List<Integer> _editedIndexList = isFollowHeight ? _editedRowIndexList : _editedColIndexList;
        float dtListItemVO = frValueList.get(index);

        // Setting the current value again does nothing.
        if (dtListItemVO==value) return;
        frValueList.set(index,value);

        //        1.是否是放大操作
//        2.如果是放大操作的话，找出小于0.5的值将他删除
        boolean isEnlarge = value > dtListItemVO;
        // When growing, every entry already at or below 0.5 is moved to the end of the edited list
        // so it stays fixed instead of shrinking further.
        if (isEnlarge){
            //判断value比本身比变成了大还是小，如果变的比原来的值大的话，要判断要不要删除
            for (int j=0;j<frValueList.size();j++){
                float frValue = frValueList.get(j);
                if (frValue<=0.5F){
                    //如果在已编辑集合内直接删除
                    if (_editedIndexList.contains(j)){
                        _editedIndexList.remove(Integer.valueOf(j));
                    }
                    //否则，如果是editedIndexList的值小于0.5要添加进editedIndexList
                    _editedIndexList.add(j);
                }
            }
        }

//        3.如果相要编辑的值在不编辑列表中就删除
        boolean contains = _editedIndexList.contains(index);
        // The edited entry goes last, so the list runs from oldest to newest edit.
        if (contains){
            _editedIndexList.remove(Integer.valueOf(index));
        }
//        4.把点击的值添加到
        _editedIndexList.add(index);

//        5.判断不编辑列表是否不小于数组
        if (_editedIndexList.size()>=frValueList.size()){
//        6.如果不小于就从不编辑列表删除一项
//        7.如果是放大的操作话：就从不编辑列表中删除大于0.5的、但要排除要编辑的值
            if (isEnlarge){
                // With every entry fixed nothing could absorb the change, so one is released: when
                // growing, the first listed entry above 0.5, otherwise the oldest. With a single
                // entry this releases the edited one itself, which then snaps back to the whole
                // sum.
                List<Integer> removeIndexList = new ArrayList<>(_editedIndexList);
                for (int j=0;j<removeIndexList.size();j++){
                    Integer removeIndex = removeIndexList.get(j);
                    if (frValueList.get(removeIndex)>0.5F){
                        if (_editedIndexList.size()>j){
                            // Nothing has been removed yet, so position j in the live list still
                            // holds removeIndex.
                            _editedIndexList.remove(j);
                            break;
                        }
                    }
                }
            }else{
//                  否则就从不编辑变成里面删除第一项
                _editedIndexList.remove(0);
            }
        }

//        8.计算values中值在不编辑列表中的值的总数
        float frTotalGint = 0;
        // frTotalGint sums the free entries, those not in the edited list; if that is zero or less
        // the method returns without storing sizes, though the edited list has already changed.
        for (int i=0;i<frValueList.size();i++){
            if (_editedIndexList.contains(i)){
                continue;
            }
            frTotalGint +=frValueList.get(i);
        }
//        9.判断该和是否小于0
        if (frTotalGint<=0) return;

//        10.计算不被不编辑的列表的比例，算出他所占的比例；先获取长度，算出他
        double rangeGint = isFollowHeight?mRowMaxNum:mColMaxNum;

        // rangeGint becomes the sum captured at refresh minus the fixed entries, which is the room
        // the free entries must fill.
        for (int i=0;i<_editedIndexList.size();i++){
            Integer integer = _editedIndexList.get(i);
            rangeGint -= frValueList.get(integer);
        }
//        10.判断在不编辑列表中的总和，然后算出每个值的比例积分
        List<Float> copyFrValueList = new ArrayList<>(frValueList);
        frValueList.clear();
        for (int i=0;i<copyFrValueList.size();i++){
            //如果包含，直接使用原值
            if (_editedIndexList.contains(i) ){
                frValueList.add(copyFrValueList.get(i));
            }else{
                // Free entries are scaled by rangeGint / frTotalGint. Example: widths 10, 20, 30
                // (sum 60) with index 0 set to 20 and no earlier edits give a free total of 50 and
                // a room of 40, so 20 and 30 become 16 and 24. If fixed entries exceed the sum,
                // the room and the results go negative and the next pass raises them.
                float acc = (float) (copyFrValueList.get(i) * rangeGint / frTotalGint);
                frValueList.add(acc);
            }
        }

        //        11，求出来值后，判断有没有小于0.5的，有的话把它设为0.5，差值从下一项中扣除
        for (int m=0;m<frValueList.size();m++){
            // If any entry is under 0.5, the pass walks the free entries in index order, then the
            // fixed ones in edit order. Each entry under 0.5 is raised to 0.5 and the shortfall is
            // taken from the next in the walk, which is checked in turn. The last entry has no
            // successor, so its shortfall adds to the total.
            if (frValueList.get(m)<0.5){
                 List<Integer> indexList = new ArrayList<>();
                for (int n=0;n<frValueList.size();n++){
                    if (_editedIndexList.contains(n)) continue;
                    indexList.add(n);
                }
                indexList.addAll(_editedIndexList);
                for (int c=0;c<indexList.size(); c++){
                    Integer integer = indexList.get(c);
                    float cutValue = frValueList.get(integer);
                    if (cutValue<0.5){
                        float l = 0.5F - cutValue;
                        frValueList.set(integer,0.5F);
                        if (indexList.size()>c+1){
                            Integer nextInteger = indexList.get(c+1);
                            float l1 = frValueList.get(nextInteger);
                            frValueList.set(nextInteger,l1-l);
                        }
                    }
                }
                break;
            }
        }
        // Only here are the new sizes and edit history stored for the edited axis.
        if (isFollowHeight) {
            mItemRowHeightList = frValueList;
            _editedRowIndexList = _editedIndexList;
        }else{
            mItemColWidthList = frValueList;
            _editedColIndexList = _editedIndexList;
        }
    }

}
