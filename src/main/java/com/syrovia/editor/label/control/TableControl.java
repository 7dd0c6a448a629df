/*
 * Lays out an editable label table as a row-major list of child cell controls, with per-row
 * heights, per-column widths, a grid line width and a list of merged regions all held as
 * properties. Structural edits (counts, row and column inserts and removals, merges) rewrite these
 * lists and the child list together, then rescale the sizes so the cells still fill the table's
 * outer width and height. updateCache rebuilds a CachedParam that positions every visible cell and
 * computes the inner grid line rectangles that drawContent paints. Merged regions are Rects whose
 * left/right hold 1-based row numbers and top/bottom hold column numbers, while cell Points hold
 * the column in x and the row in y. Serialization must run serializeHead, then serializeProperty,
 * then serializeTail, because the trimmed SaveInfo exists only between the first and the last.
 */
package com.syrovia.editor.label.control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.parser.FloatList;
import com.syrovia.editor.label.parser.RectList;
import com.syrovia.editor.label.utils.EditorLength;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * TableControl 组一个具有行高列宽的单元格表格的控件
 */
@SuppressWarnings("WeakerAccess")
public class TableControl extends ContainerControl {

    /**
     * Row and column counts are kept within 1..MaxRowCount and 1..MaxColCount by setRowCount,
     * setColCount and endInit; CachedParam sizes its per-cell arrays from these counts.
     */
    public static final int MaxRowCount = 30; // 定义表格最多30行
    public static final int MaxColCount = 30; // 定义表格最多30列

    /**
     * With DefaultRowHeight 5, DefaultColWidth 8 and line width 0.25 these give a height of 3 *
     * 0.25 + 2 * 5 = 10.75 and a width of 4 * 0.25 + 3 * 8 = 25, which are the pHeight and pWidth
     * defaults below.
     */
    public static final int DefaultRowCount = 2; // 默认行数
    public static final int DefaultColCount = 3; // 默认列数

    /**
     * These minimums feed the line width clamp in setLineWidth, the minimum outer size set in
     * updateCache, and the smallest extent CachedParam gives a cell control.
     */
    public static final float MinRowHeight = 0.5f; // 定义每行最小高度
    public static final float MinColWidth = 0.5f; // 定义每列最小宽度

    /**
     * Snapshot taken in serializeHead so the written row heights, column widths and groups cover
     * only the active rows and columns, without changing the stored properties. The stored lists
     * can be longer than the counts, because setRowCount and setColCount only grow them and never
     * shrink them.
     */
    protected class SaveInfo {
        protected final FloatList colWidth;
        protected final FloatList rowHeight;
        protected final RectList groups;

        SaveInfo() {
            FloatList colWidth = getColWidth();
            int tempCount = colWidth.size();
            int tempColCount = getColCount();
            // The list is cloned before setSize so the live property, which still sizes hidden
            // trailing cells, is left as is; when it is already the right length the same object
            // is kept.
            if (tempCount > tempColCount) {
                colWidth = (FloatList) colWidth.clone();
                colWidth.setSize(tempColCount);
            }
            this.colWidth = colWidth;

            FloatList rowHeight = getRowHeight();
            tempCount = rowHeight.size();
            int tempRowCount = getRowCount();
            if (tempCount > tempRowCount) {
                rowHeight = (FloatList) rowHeight.clone();
                rowHeight.setSize(tempRowCount);
            }
            this.rowHeight = rowHeight;

            // Each group is clipped to the table with groupJoin and dropped if it then covers one
            // cell or none; e.g. in a 3 x 3 table, rows 2..4 cols 1..2 is clipped to rows 2..3 and
            // kept, while rows 3..5 cols 2..2 becomes the single cell (3,2) and is removed.
            RectList groups = (RectList) ((RectList) getValue(pGroup)).clone();
            // Table bounds in group form: rows 1..rowCount as left/right and columns 1..colCount
            // as top/bottom.
            final Rect table = new Rect(1, 1, tempRowCount, tempColCount);
            // Walking backward lets remove(i) run without shifting the entries not yet visited.
            for (int i = groups.size() - 1; i >= 0; --i) {
                Rect group = groups.get(i);
                group = groupJoin(group, table);
                if (groupIsMulti(group)) {
                    groups.set(i, group);
                } else {
                    groups.remove(i);
                }
            }
            groups.sort(sGroupComparator);
            this.groups = groups;
        }
    }

    /**
     * Sorts groups by first row descending, then first column descending; e.g. (row 1, col 2),
     * (row 3, col 1), (row 1, col 4) sort as row 3/col 1, row 1/col 4, row 1/col 2. Row and column
     * numbers are small, so the subtractions cannot overflow.
     */
    public static final Comparator<Rect> sGroupComparator = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            int nResult = rhs.left - lhs.left;
            if (nResult == 0) {
                nResult = rhs.top - lhs.top;
            }
            return nResult;
        }
    };

    /**
     * Registers the "Table" tag with the factory; the environment handed to createInstance is cast
     * to EnvironmentManager, so it must be one.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(TableControl.class,
            new DzSerializer.DzSerializeClass() {
                @Override
                public String getTagName() {
                    return "Table";
                }

                @Override
                public Object createInstance(DzSerializer.DzEnvironment environment) {
                    return new TableControl((EnvironmentManager) environment);
                }
            });

    /**
     * Cells are the container's children, under the ChildTag name; their count and order are kept
     * in step with the row and column lists by the methods below.
     */
    public TableControl(EnvironmentManager env) {
        super(env, ChildTag);
    }

    @Override
    public double defaultWidth() {
        // Inside a parent that arranges position or size the default is a fixed 30; otherwise 80%
        // of the root label width, e.g. 40 for a label 50 wide.
        return parentArrangePositionOrDimension() ? 30 : ((LabelControl) getRootContainer().getRootControl()).getLabelWidth() * 0.8;
    }

    @Override
    public double defaultHeight() {
        // In a horizontal label layout the default is 80% of the label height; otherwise half the
        // default width, e.g. 20 when defaultWidth is 40.
        if (parentArrangePositionOrDimension()) {
            return 30;
        } else {
            LabelControl rootControl = (LabelControl) getRootContainer().getRootControl();
            return (rootControl.defaultHorizontalLayout() ? rootControl.getLabelHeight() * 0.8 : defaultWidth() * 0.5);
        }
    }

    public double defaultLineWidth() {
        // Takes 4% of the smaller default side and rounds it down to a multiple of MinLineWidth,
        // never below one step; e.g. min 30 gives 1.2 / 0.25 = 4.8, floored to 4, so 1.0; min 5
        // gives 0.8, floored to 0, raised to 1, so 0.25.
        return Math.max(1, (int) Math.floor(Math.min(defaultWidth(), defaultHeight()) * 0.04 / MinLineWidth)) * MinLineWidth;
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    public boolean addChild(Object context) {
        // A table takes no outside children; anything added to it is passed on to its parent.
        // Cells are added internally through super.addChild instead.
        if (context != null && getParent() != null) {
            return getParent().addChild(context);
        }

        return false;
    }

    @Override
    public boolean setWidthOuter(float width) {
        // The base class decides whether the width change is accepted; only then is the new outer
        // width spread over the cells.
        if (!super.setWidthOuter(width)) {
            return false;
        }

        // When isHorizontal() is true the outer width is spread over the column widths; otherwise
        // it is spread over the row heights. setHeightOuter uses the opposite pairing.
        if (isHorizontal()) {
            arrangeColWidth(width);
        } else {
            arrangeRowHeight(width);
        }
        return true;
    }

    @Override
    public boolean setHeightOuter(float height) {
        if (!super.setHeightOuter(height)) {
            return false;
        }

        if (isHorizontal()) {
            arrangeRowHeight(height);
        } else {
            arrangeColWidth(height);
        }
        return true;
    }

    public static final String ChildTag = "Cells";

    public static final DzProperty pWidth = new DzProperty(TableControl.class, ContainerControl.pWidth, 25.0f);
    public static final DzProperty pHeight = new DzProperty(TableControl.class, ContainerControl.pHeight, 10.75f);

    public static final float DefaultLineWidth = 0.25f; // 定义表格默认线宽
    public static final float MinLineWidth = 0.25f; // 定义表格边框最小宽度为0.25毫米
    /**
     * Grid line width in the same millimetre units as the row heights and column widths; it is
     * converted to printer units when drawing.
     */
    public static final DzProperty pLineWidth = new DzProperty(TableControl.class, "lineWidth", DefaultLineWidth, 4098);
    public float getLineWidth() {
        return getFloat(pLineWidth);
    }
    public boolean setLineWidth(float value) {
        return setLineWidth((double) value);
    }
    public boolean setLineWidth(double value) {
        // The value is lowered so every row can keep MinRowHeight; e.g. 2 rows and an outer height
        // of 3 give (3 - 2 * 0.5) / 3 = 0.667 at most. The width test below clamps the same way
        // for the columns.
        if ((getRowCount() + 1) * value + getRowCount() * MinRowHeight >= getHeightOuter()) {
            value = Math.min(value, (getHeightOuter() - getRowCount() * MinRowHeight) / (getRowCount() + 1));
        }
        if ((getColCount() + 1) * value + getColCount() * MinColWidth >= getWidthOuter()) {
            value = Math.min(value, (getWidthOuter() - getColCount() * MinColWidth) / (getColCount() + 1));
        }

        if (!setFloat(pLineWidth, value)) {
            return false;
        }

        // After the line width changes, both lists are rescaled so the cells absorb the difference
        // and the outer size stays the same.
        arrangeColWidth(getWidthOuter());
        arrangeRowHeight(getHeightOuter());

        return true;
    }

    public static final DzProperty pRowCount = new DzProperty(TableControl.class, "rows;row;rowCount", DefaultRowCount, 4130);
    public int getRowCount() {
        return getInteger(pRowCount);
    }
    /**
     * Returns false for a count outside 1..MaxRowCount or when setInteger refuses the value.
     */
    public boolean setRowCount(int value) {
        if (value < 1 || value > MaxRowCount) {
            return false;
        }
        if (!setInteger(pRowCount, value)) {
            return false;
        }

        FloatList rowHeight = getRowHeight();
        int size = rowHeight.size();
        // Only growth past the stored list length adds entries and cells; shrinking keeps the
        // extra heights and cells, which CachedParam then marks Gone.
        if (value > size) {
            rowHeight = (FloatList) rowHeight.clone();
            // Each new row copies the height of the last stored row.
            float v = rowHeight.get(size - 1).value;
            for (int i = size; i < value; ++i) {
                rowHeight.add(new EditorLength(v));
            }
            setValue(pRowHeight, rowHeight);

            // New rows times the stride (colWidth.size()) cells are appended at the end, the rows
            // being at the bottom in row-major order; e.g. going from 2 to 4 rows with 3 stored
            // columns appends 6 cells. super.addChild is used because this.addChild forwards to
            // the parent.
            for (int i = (value - size) * getColWidth().size(); i > 0; --i) {
                super.addChild(createDefaultCell());
            }
        }

        // Rescales all rows so their sum plus the lines still equals the current outer height.
        arrangeRowHeight(getHeightOuter());

        return true;
    }
    public boolean increaseRowCount() {
        // Guards the upper bound so setRowCount's false is not reached for a full table.
        int value = getRowCount();
        if (value >= MaxRowCount) {
            return false;
        }
        return setRowCount(value + 1);
    }
    public boolean decreaseRowCount() {
        int value = getRowCount();
        if (value <= 1) {
            return false;
        }
        return setRowCount(value - 1);
    }

    /**
     * row is 1-based; a new row is placed before it. A value of 0 or below means "use the top-left
     * selected cell's row".
     */
    public boolean insertRow(int row) {
        if (getRowCount() >= MaxRowCount) {
            return false;
        }
        if (row <= 0) {
            Point ltCell = getSelectionLTCell();
            if (ltCell == null) {
                return false;
            }
            row = ltCell.y;
        }
        // One past the last row means appending at the bottom, which increaseRowCount handles.
        if (row == getRowCount() + 1) {
            return increaseRowCount();
        }
        if (row <= 0 || row > getRowCount()) {
            return false;
        }

        // The new row takes a copy of the height of the row it is pushed in front of.
        FloatList rowHeight = getRowHeight();
        int colWidthSize = getColWidth().size();
        rowHeight = (FloatList) rowHeight.clone();
        float v = rowHeight.get(row - 1).value;
        rowHeight.add(row - 1, new EditorLength(v));
        setValue(pRowHeight, rowHeight);

        // All stride cells are inserted at the same index, the start of the target row, pushing
        // that row and the ones below down; e.g. stride 3 and row 2 insert three cells at index 3.
        for (int i = (row - 1) * colWidthSize; colWidthSize > 0; --colWidthSize) {
            insertChild(i, createDefaultCell());
        }

        // Groups starting at or below the new row move down one row; groups starting above it but
        // reaching it grow by one row, e.g. rows 1..2 with an insert at row 2 become rows 1..3;
        // the rest are kept as they are.
        boolean needSetValuePGroup = false;
        RectList groups = (RectList) getValue(pGroup);
        if (groups != null && !groups.isEmpty()) {
            RectList tempGroups = new RectList(groups.size());
            for (Rect rect : groups) {
                if (rect.left >= row) {
                    tempGroups.add(new Rect(rect.left + 1, rect.top, rect.right + 1, rect.bottom));
                    needSetValuePGroup = true;
                } else if (rect.right >= row) {
                    tempGroups.add(new Rect(rect.left, rect.top, rect.right + 1, rect.bottom));
                    needSetValuePGroup = true;
                } else {
                    tempGroups.add(rect);
                }
            }
            if (needSetValuePGroup) {
                setValue(pGroup, tempGroups);
            }
        }

        // The height list already grew by one here, so setRowCount's value > size test fails and
        // it adds no more cells; it only sets the count and rescales heights to the outer height.
        this.increaseRowCount();
        return true;
    }
    /**
     * Removes the 1-based row, or the row of the top-left selected cell when row is 0 or less; a
     * table with one row is left alone.
     */
    public boolean removeRow(int row) {
        int valueTemp = getRowCount();
        if (valueTemp <= 1) {
            return false;
        }
        // The selection corner is read before any change so the same position can be reselected
        // afterwards.
        Point ltCell = getSelectionLTCell();
        if (row <= 0) {
            if (ltCell == null) {
                return false;
            }
            row = ltCell.y;
        }
        if (row <= 0 || row > getRowCount()) {
            return false;
        }

        FloatList rowHeight = getRowHeight();
        int colWidthSize = getColWidth().size();
        rowHeight = (FloatList) rowHeight.clone();
        rowHeight.remove(row - 1);
        setValue(pRowHeight, rowHeight);

        // Each removal at the row's first index pulls the next cell of that row into the same
        // index, so stride removals clear exactly one row.
        for (int i = (row - 1) * colWidthSize; colWidthSize > 0; --colWidthSize) {
            super.removeChild(i);
        }

        // Groups below the removed row move up one row; a group starting at it keeps its start and
        // loses its last row, e.g. rows 2..4 become 2..3; a group spanning it from above shrinks
        // and is dropped once it covers a single cell, e.g. rows 1..2 cols 1..1 become one cell
        // and disappear.
        boolean needSetValuePGroup = false;
        RectList groups = (RectList) getValue(pGroup);
        if (groups != null && !groups.isEmpty()) {
            RectList tempGroups = new RectList(groups.size());
            for (Rect rect : groups) {
                if (rect.left > row) {
                    tempGroups.add(new Rect(rect.left - 1, rect.top, rect.right - 1, rect.bottom));
                    needSetValuePGroup = true;
                } else if (rect.left == row) {
                    tempGroups.add(new Rect(rect.left, rect.top, rect.right - 1, rect.bottom));
                    needSetValuePGroup = true;
                } else if (rect.right >= row) {
                    Rect tempGroup = new Rect(rect.left, rect.top, rect.right - 1, rect.bottom);
                    if (groupIsMulti(tempGroup)) {
                        tempGroups.add(tempGroup);
                    }
                    needSetValuePGroup = true;
                } else {
                    tempGroups.add(rect);
                }
            }
            if (needSetValuePGroup) {
                setValue(pGroup, tempGroups);
            }
        }

        // The list already shrank, so setRowCount here only lowers the count and rescales the
        // remaining heights.
        this.decreaseRowCount();

        if (ltCell != null) {
            // Selecting in the last row of a 3-row table and removing it moves the selection to
            // row 2, the new last row.
            if (ltCell.y > getRowCount()) {
                ltCell.y = getRowCount();
            }

            int index = getCellIndex(ltCell);
            if (index >= 0) {
                Object control = getChild(index);
                if (control instanceof BaseControl) {
                    getSelectionManager().selectItem((BaseControl) control);
                }
            }
        }

        return true;
    }

    public static final DzProperty pColCount = new DzProperty(TableControl.class, "cols;col;colCount", DefaultColCount, 4130);
    public int getColCount() {
        return getInteger(pColCount);
    }
    /**
     * Returns false for a count outside 1..MaxColCount or when setInteger refuses the value. As
     * with rows, lowering the count keeps the stored widths and cells.
     */
    public boolean setColCount(int value) {
        if (value < 1 || value > MaxColCount) {
            return false;
        }
        if (!setInteger(pColCount, value)) {
            return false;
        }

        FloatList colWidth = getColWidth();
        int size = colWidth.size();
        if (value > size) {
            colWidth = (FloatList) colWidth.clone();
            float v = colWidth.get(size - 1).value;
            for (int i = size; i < value; ++i) {
                colWidth.add(new EditorLength(v));
            }
            setValue(pColWidth, colWidth);

            // Inserts new cells at the end of each row of the old layout, walking rows bottom-up
            // so the lower indices still refer to the old stride; e.g. size 3 to 4 in 2 rows
            // inserts at index 6 and then at 3, giving rows of 4.
            FloatList rowHeight = getRowHeight();
            for (int i = rowHeight.size(); i > 0; --i) {
                for (int j = size; j < value; ++j) {
                    insertChild(i * size, createDefaultCell());
                }
            }
        }

        // Rescales all columns to fit the current outer width.
        arrangeColWidth(getWidthOuter());

        return true;
    }
    public boolean increaseColCount() {
        int value = getColCount();
        if (value >= MaxColCount) {
            return false;
        }
        return setColCount(value + 1);
    }
    public boolean decreaseColCount() {
        int value = getColCount();
        if (value <= 1) {
            return false;
        }
        return setColCount(value - 1);
    }

    /**
     * col is 1-based; a new column goes before it, or before the top-left selected cell's column
     * when col is 0 or less. One past the last column appends through increaseColCount.
     */
    public boolean insertCol(int col) {
        if (getColCount() >= MaxColCount) {
            return false;
        }
        if (col <= 0) {
            Point ltCell = getSelectionLTCell();
            if (ltCell == null) {
                return false;
            }
            col = ltCell.x;
        }
        if (col == getColCount() + 1) {
            return increaseColCount();
        }
        if (col <= 0 || col > getColCount()) {
            return false;
        }

        FloatList colWidth = getColWidth();
        // The stride after insertion; cells are placed using the new row length.
        int colWidthTempSize = colWidth.size() + 1;
        int rowHeightSize = getRowHeight().size();
        colWidth = (FloatList) colWidth.clone();
        float v = colWidth.get(col - 1).value;
        colWidth.add(col - 1, new EditorLength(v));
        setValue(pColWidth, colWidth);

        // Rows are handled top-down: rows above already have the new stride, so each insert lands
        // at row start plus col - 1; e.g. stride 3 to 4 and col 2 in 2 rows insert at 1 and then
        // at 5.
        for (int i = 0; i < rowHeightSize; ++i) {
            insertChild(i * colWidthTempSize + col - 1, createDefaultCell());
        }

        // Same rule as insertRow on the column axis: groups at or right of col shift right and
        // groups spanning col widen by one column.
        boolean needSetValuePGroup = false;
        RectList groups = (RectList) getValue(pGroup);
        if (groups != null && !groups.isEmpty()) {
            RectList tempGroups = new RectList(groups.size());
            for (Rect rect : groups) {
                if (rect.top >= col) {
                    tempGroups.add(new Rect(rect.left, rect.top + 1, rect.right, rect.bottom + 1));
                    needSetValuePGroup = true;
                } else if (rect.bottom >= col) {
                    tempGroups.add(new Rect(rect.left, rect.top, rect.right, rect.bottom + 1));
                    needSetValuePGroup = true;
                } else {
                    tempGroups.add(rect);
                }
            }
            if (needSetValuePGroup) {
                setValue(pGroup, tempGroups);
            }
        }

        // The width list is already longer, so setColCount adds no cells; it only sets the count
        // and rescales widths.
        this.increaseColCount();
        return true;
    }
    /**
     * Removes a 1-based column, or the selected top-left cell's column when col is 0 or less,
     * reselecting the cell at the same position afterwards; a single-column table is left alone.
     */
    public boolean removeCol(int col) {
        int runColCount = getColCount();
        if (runColCount <= 1) {
            return false;
        }
        Point ltCell = getSelectionLTCell();
        if (col <= 0) {
            if (ltCell == null) {
                return false;
            }
            col = ltCell.x;
        }
        if (col <= 0 || col > getColCount()) {
            return false;
        }

        FloatList colWidth = getColWidth();
        int colWidthTempSize = colWidth.size() - 1;
        int rowHeightSize = getRowHeight().size();
        colWidth = (FloatList) colWidth.clone();
        colWidth.remove(col - 1);
        setValue(pColWidth, colWidth);

        // Rows are handled top-down with the reduced stride; e.g. stride 3 to 2 and col 2 remove
        // index 1 in row 1, then index 3, which by then is the second cell of row 2.
        for (int i = 0; i < rowHeightSize; ++i) {
            super.removeChild(i * colWidthTempSize + col - 1);
        }

        // Same rule as removeRow on the column axis: groups right of col shift left, groups
        // starting at col lose their last column, and spanning groups shrink and are dropped if
        // only one cell remains.
        boolean needSetValuePGroup = false;
        RectList groups = (RectList) getValue(pGroup);
        if (groups != null && !groups.isEmpty()) {
            RectList tempGroups = new RectList(groups.size());
            for (Rect rect : groups) {
                if (rect.top > col) {
                    tempGroups.add(new Rect(rect.left, rect.top - 1, rect.right, rect.bottom - 1));
                    needSetValuePGroup = true;
                } else if (rect.top == col) {
                    tempGroups.add(new Rect(rect.left, rect.top, rect.right, rect.bottom - 1));
                    needSetValuePGroup = true;
                } else if (rect.bottom >= col) {
                    Rect tempGroup = new Rect(rect.left, rect.top, rect.right, rect.bottom - 1);
                    if (groupIsMulti(tempGroup)) {
                        tempGroups.add(tempGroup);
                    }
                    needSetValuePGroup = true;
                } else {
                    tempGroups.add(rect);
                }
            }
            if (needSetValuePGroup) {
                setValue(pGroup, tempGroups);
            }
        }

        this.decreaseColCount();

        if (ltCell != null) {
            if (ltCell.x > getColCount()) {
                ltCell.x = getColCount();
            }

            int index = getCellIndex(ltCell);
            if (index >= 0) {
                Object control = getChild(index);
                if (control instanceof BaseControl) {
                    getSelectionManager().selectItem((BaseControl) control);
                }
            }
        }

        return true;
    }

    /**
     * Row heights in millimetres, indexed from row 1 at entry 0; endInit replaces the null default
     * with an empty list and pads it to the row count.
     */
    public static final DzProperty pRowHeight = new DzProperty(TableControl.class, "rowHeight", null, 4098, FloatList.sFloatListParser);
    public FloatList getRowHeight() {
        return (FloatList) getValue(pRowHeight);
    }
    /**
     * Takes a 1-based row and returns 0 for any row outside the stored list.
     */
    public float getRowHeight(int index) {
        FloatList list = getRowHeight();
        return index > 0 && index <= list.size() ? list.get(index - 1).value : 0.0f;
    }
    public boolean setRowHeight(int row, float value) {
        return setRowHeight(row, (double) value);
    }
    /**
     * Changing one row does not rescale the others; updateTableHeight instead resizes the whole
     * table to the new sum.
     */
    public boolean setRowHeight(int row, double value) {
        FloatList list = getRowHeight();
        if (row <= 0 || row > list.size()) {
            return false;
        }
        if (list.get(row - 1).equals(value)) {
            return false;
        }
        list = (FloatList) list.clone();
        list.set(row - 1, new EditorLength(value));
        setValue(pRowHeight, list);

        updateTableHeight();
        return true;
    }

    public static final DzProperty pColWidth = new DzProperty(TableControl.class, "colWidth", null, 4098, FloatList.sFloatListParser);
    public FloatList getColWidth() {
        return (FloatList) getValue(pColWidth);
    }
    public float getColWidth(int index) {
        FloatList list = getColWidth();
        return index > 0 && index <= list.size() ? list.get(index - 1).value : 0.0f;
    }
    public boolean setColWidth(int col, float value) {
        return setColWidth(col, (double) value);
    }
    /**
     * Same as setRowHeight for a 1-based column, then the table width is recomputed from the
     * widths.
     */
    public boolean setColWidth(int col, double value) {
        FloatList list = getColWidth();
        if (col <= 0 || col > list.size()) {
            return false;
        }
        if (list.get(col - 1).equals(value)) {
            return false;
        }
        list = (FloatList) list.clone();
        list.set(col - 1, new EditorLength(value));
        setValue(pColWidth, list);

        updateTableWidth();
        return true;
    }

    /**
     * Merged regions, one Rect per region in the row/column group form used by the group helpers
     * below; later entries win in getGroupIndex.
     */
    public static final DzProperty pGroup = new DzProperty(TableControl.class, "group", null, 4130, RectList.sRectListParser);

    /**
     * Converts a child index to a 1-based (column, row) cell using the stored stride; e.g. stride
     * 3 and index 4 give column 2, row 2. Returns null for a control that is not a child.
     */
    public Point getChildCell(BaseControl control) {
        int index = indexOfChild(control);
        if (index < 0) {
            return null;
        }
        int tempColCount = getColWidth().size();
        return new Point(index % tempColCount + 1, index / tempColCount + 1);
    }

    public enum MergeType {
        NotMerged, // 未合并
        MergedMaster, // 已合并为主单元格
        MergedClient, // 已合并从单元格
    }

    /**
     * A cell is NotMerged unless it lies in a group still spanning several cells after clipping to
     * the table; the group's top-left cell is the master and every other covered cell is a client.
     */
    public MergeType getMergeType(Point cell) {
        int index = getGroupIndex(cell);
        if (index < 0) {
            return MergeType.NotMerged;
        }
        Rect rect = ((RectList) getValue(pGroup)).get(index);
        Rect table = new Rect(1, 1, getRowCount(), getColCount());
        rect = groupJoin(rect, table);
        if (!groupIsMulti(rect)) {
            return MergeType.NotMerged;
        }
        // cell.y is the row and is compared with the group's first row in left; cell.x is the
        // column, compared with top.
        if (rect.left == cell.y && rect.top == cell.x) {
            return MergeType.MergedMaster;
        }
        return MergeType.MergedClient;
    }
    public MergeType getMergeType(BaseControl control) {
        return getMergeType(getChildCell(control));
    }

    /**
     * Returns the clipped group covering the cell, or a one-cell group for an unmerged cell or a
     * group that clips to nothing.
     */
    public Rect getGroupRect(Point cell) {
        int groupIndex = getGroupIndex(cell);
        if (groupIndex < 0) {
            return groupMake(cell, cell);
        }
        Rect rect = ((RectList) getValue(pGroup)).get(groupIndex);
        Rect table = new Rect(1, 1, getRowCount(), getColCount());
        rect = groupJoin(rect, table);
        if (groupIsEmpty(rect)) {
            return groupMake(cell, cell);
        }
        return rect;
    }
    public Rect getGroupRect(BaseControl control) {
        return getGroupRect(getChildCell(control));
    }

    // 合并单元格控件列表
    public BaseControl mergeCells(List<BaseControl> figures) {
        // Needs at least two controls. It takes the bounding box of their groups, so already
        // merged cells pull in their whole regions; returns null if that box is one cell or is
        // already one group, otherwise the box replaces every group it overlaps and its master
        // cell is returned.
        if (figures == null || figures.size() < 2) {
            return null;
        }
        // Starts as an empty region, since left exceeds right, so the first groupOuterset copies
        // the first rect as is.
        Rect joinRect = new Rect(MaxRowCount + 1, MaxColCount + 1, 0, 0);
        for (BaseControl control : figures) {
            Rect rect = getGroupRect(control);
            if (rect != null) {
                groupOuterset(joinRect, rect);
            }
        }
        if (!groupIsMulti(joinRect)) {
            return null;
        }
        int indexLT = getGroupIndex(groupLTCell(joinRect));
        int indexRB = getGroupIndex(groupRBCell(joinRect));
        // When both corners of the box sit in the same existing group, the selection adds nothing
        // to it and no change is made.
        if (indexLT >= 0 && indexLT == indexRB) {
            return null;
        }

        // Working on a clone; overlapping groups are removed whole, not trimmed, so a partly
        // overlapped region is undone.
        RectList groups = (RectList) ((RectList) getValue(pGroup)).clone();
        for (int i = groups.size() - 1; i >= 0; --i) {
            Rect outerRect = groups.get(i);
            if (groupInterset(joinRect, outerRect)) {
                groups.remove(i);
            }
        }
        groups.add(joinRect);

        if (!setValue(pGroup, groups)) {
            return null;
        }
        // The master is the top-left cell: column joinRect.top, row joinRect.left.
        return (BaseControl) getChild(getCellIndex(new Point(joinRect.top, joinRect.left)));
    }
    // 解开单元格
    public boolean breakCells(BaseControl figure) {
        // Removes the one group holding the figure's cell (the last matching entry); returns false
        // if the figure is not in a merged group.
        int index = getGroupIndex(getChildCell(figure));
        if (index < 0) {
            return false;
        }

        RectList groups = (RectList) ((RectList) getValue(pGroup)).clone();
        groups.remove(index);
        return setValue(pGroup, groups);
    }

    /* 切换图形的对象*/
    public boolean changeChildrenType(EnvironmentManager env, int controlType) {
        // Replaces the selected cell with a text (0), barcode (1), QR code (2) or image (3)
        // control. Controls made earlier for that cell index are kept in cellControlMaps and
        // reused when switching back; a new one copies the content settings of the current cell.
        if (cellControlMaps == null || cellControlMaps.size() <= 0) {
            updateCellControlMaps();
        }

        // Only the first selected item is used; nothing changes when it is not one of this table's
        // cells.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex == -1) {
            return false;
        }

        // The cast requires the selected cell to be a ContentControl.
        ContentControl originalControl = (ContentControl) getChild(cellIndex);
        Map<Integer, ContentControl> subMap = cellControlMaps.get(cellIndex);
        if (subMap == null || !subMap.containsValue(originalControl)) {
            // Rows or columns were inserted or removed since the map was built.
            updateCellControlMaps();
            subMap = cellControlMaps.get(cellIndex);
        }

        ContentControl newControl = null;

        // A control of the requested type made for this cell earlier is reused as it is, without
        // copying the current content again.
        if (subMap.containsKey(controlType)) {
            newControl = subMap.get(controlType);
        } else {
            if (controlType == 0) {
                newControl = new TextControl(env);
                TextControl textControl = (TextControl) newControl;
                textControl.setAutoHeight(false);
                textControl.setVerticalAlignment(BaseControl.VerticalAlignment.Center);
                textControl.setHorizontalAlignment(BaseControl.HorizontalAlignment.Center);
            } else if (controlType == 1) {
                newControl = new BarcodeControl(env);
            } else if (controlType == 2) {
                newControl = new QRCodeControl(env);
            } else if (controlType == 3) {
                newControl = new ImageControl(env);
            }

            // An unknown type code leaves newControl null; the cell stays unchanged and the method
            // still returns true.
            if (newControl != null) {
                newControl.setContent(originalControl.getContent());
                newControl.setContentType(originalControl.getContentType());
                newControl.setDataColumn(originalControl.getDataColumn());
                newControl.setDataName(originalControl.getDataName());
                newControl.setDegreeOffset(originalControl.getDegreeOffset());
                subMap.put(controlType, newControl);
            }

        }

        List<BaseControl> selectChildrenList = new ArrayList<>();
        if (newControl != null) {
            // The new control is inserted at the same index only when the removal succeeds, so the
            // row-major stride stays intact; the selection is set to the new control, or cleared
            // if the removal failed.
            boolean success = removeChild(cellIndex);
            if (success) {
                newControl.setSelectedType(SelectionManager.SelectedType.First);
                insertChild(cellIndex, newControl);
                selectChildrenList.add(newControl);
            }
            getSelectionManager().setSelectedItems(selectChildrenList);
            // Rebuilds the layout cache so the new control is placed into the cell's rectangle.
            updateCache(dirtyProperty);
        }

        return true;
    }

    /**
     * Finds the child index of the first selected item by identity, or -1 when there are no
     * children, no selection, or the item is not a child.
     */
    private int getSelectedCellIndex() {
        List<Object> childList = getChildren().getItems();
        if ((childList == null || childList.size() <= 0)) {
            return -1;
        }

        List<Object> selectedList = getSelectedItems().getItems();
        if ((selectedList == null || selectedList.size() <= 0)) {
            return -1;
        }

        Object selectedChild = selectedList.get(0);
        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) == selectedChild) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Keyed by child index, then by type code; built lazily and rebuilt when the entry for the
     * selected index no longer holds the control now in that cell.
     */
    private Map<Integer, Map<Integer, ContentControl>> cellControlMaps;

    // 按单元格索引记录各单元格已有的控件类型
    private void updateCellControlMaps() {
        // Each index gets a map holding its current control under its type code; a control of any
        // other class gets an empty map. The cast expects every child to be a ContentControl.
        cellControlMaps = new HashMap<>();
        List<Object> childList = getChildren().getItems();
        if (childList != null && childList.size() > 0) {
            for (int i = 0; i < childList.size(); i++) {
                ContentControl control = (ContentControl) childList.get(i);
                Map<Integer, ContentControl> subMap = new HashMap<>();
                if (control instanceof TextControl) {
                    subMap.put(0, control);
                } else if (control instanceof BarcodeControl) {
                    subMap.put(1, control);
                } else if (control instanceof QRCodeControl) {
                    subMap.put(2, control);
                } else if (control instanceof ImageControl) {
                    subMap.put(3, control);
                }

                cellControlMaps.put(i, subMap);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasContentId(String contentId) {
        // A table holds a content id when any of its cells does; an empty id or no cells give
        // false.
        if (DzString.isEmpty(contentId)) {
            return false;
        }

        List<Object> childList = getChildren().getItems();
        if (childList == null || childList.size() <= 0) {
            return false;
        }

        for (BaseControl control : (List<BaseControl>) (List) childList) {
            if (control.hasContentId(contentId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasBindBaseControlById(String contentId) {
        // True when any cell is bound to the given id; an empty id or no cells give false.
        if (DzString.isEmpty(contentId)) {
            return false;
        }

        List<Object> childList = getChildren().getItems();
        if (childList == null || childList.size() <= 0) {
            return false;
        }

        for (BaseControl control : (List<BaseControl>) (List) childList) {
            if (control.hasBindBaseControlById(contentId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getContentById(String contentId) {
        // Returns the content of the first cell that holds the id, or null when none does.
        if (DzString.isEmpty(contentId)) {
            return null;
        }

        List<Object> childList = getChildren().getItems();
        if (childList == null || childList.size() <= 0) {
            return null;
        }

        for (BaseControl control : (List<BaseControl>) (List) childList) {
            if (control.hasContentId(contentId)) {
                return control.getContentById(contentId);
            }
        }

        return null;
    }

    @Override
    protected HitTestResult hittestChild(BaseControl control, PointF point) {
        // Each cell is hit-tested with its bounds adjusted by CellHitTestBoundShrink.
        return control.hittestBound(point, CellHitTestBoundShrink);
    }

    @Override
    protected BaseControl dragMoveChild(BaseControl control, HitTestPosition pos,
                                        float dx, float dy, Map<BaseControl, Boolean> s) {
        // Dragging a cell moves the table itself, since it calls this table's dragMove rather than
        // moving the child.
        return dragMove(pos, dx, dy, s);
    }

    @Override
    protected void drawContent(DrawParams params) {
        super.drawContent(params);

        // A zero line width draws neither the border nor the inner lines.
        float lineWidth = getEnvironmentManager().MM2Printer(getLineWidth());
        if (lineWidth <= 0) {
            return;
        }

        params.paint.setStrokeWidth(lineWidth);
        params.paint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on its path, so insetting by half its width keeps the border inside
        // params.width by params.height; e.g. a 4-unit stroke is drawn on a rectangle inset by 2.
        float x = lineWidth / 2;
        float y = lineWidth / 2;
        float width = params.width - x;
        float height = params.height - y;
        params.canvas.drawRect(x, y, width, height, params.paint);

        params.paint.setStyle(Paint.Style.FILL);
        // The inner lines are filled rectangles already converted to printer units by CachedParam.
        for (RectF rect : cachedParam.lines) {
            params.canvas.drawRect(rect, params.paint);
        }
    }

    /**
     * 绘制子控件内容及其单元格背景
     *
     * @param child  要绘制的子控件
     * @param canvas 传入的画布
     * @param ds     绘制的目的（打印或编辑器）
     */
    @Override
    protected void drawChildContent(BaseControl child, Canvas canvas, DrawResult ds) {
        EnvironmentManager env = getEnvironmentManager();
        if (child.getSupportSelect()) {
            // Left transparent when none of the cases below apply, such as an unselected cell that
            // is not inverted in the editor.
            int color = Color.TRANSPARENT;

            // For printing the background is black for an inverted cell and white otherwise; in
            // the editor a selected cell uses the selection colour; an inverted cell otherwise
            // uses its first draw colour, or the environment foreground colour if it has none.
            if (ds == DrawResult.Print) {
                if (child.getAntiColor()) {
                    color = Color.BLACK;
                } else {
                    color = Color.WHITE;
                }
            } else if (ds == DrawResult.Editor && child.isSelected()) {
                color = env.getTableCellSelectedColor();
            } else if (child.getAntiColor()) {
                // 反色时使用控件的绘制颜色作为单元格背景
                int antiColor[] = child.getDrawColor();
                if (antiColor != null && antiColor.length > 0) {
                    color = antiColor[0];
                } else {
                    color = getEnvironmentManager().ForegroundColor;
                }
            }

            // The background fills the cell's full area from CachedParam, across a whole merged
            // region for a master, in millimetres converted to printer units; cells missing from
            // the cache get no background.
            CachedParam.CellInfo cell = cachedParam.getCellInfo(child);
            if (cell != null) {
                Paint paint = getModifierPaint(getModifierFlags());
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(env.MM2Printer(cell.rect), paint);
            }
        }

        // An empty text cell shows only its background; its content drawing is skipped.
        if (child instanceof TextControl) {
            ContentControl textControl = (ContentControl) child;
            if (textControl.isShownContentEmpty()) {
                return;
            }
        }

        super.drawChildContent(child, canvas, ds);
    }

    /**
     * Left empty so no modifier drawing is done for the cells.
     */
    @Override
    protected void drawChildrenModifier(DrawParams params) {
    }

    @Override
    protected void updateCache(DzProperty prop) {
        super.updateCache(prop);

        // Moving the table does not change its internal layout, so the recompute below is skipped.
        if (prop == pXorY) {// table control do not change xy
            return;
        }

        int rowCount = getRowCount();
        int colCount = getColCount();
        float lineWidth = getLineWidth();
        float minWidth = lineWidth * (colCount + 1) + MinColWidth * colCount;
        float minHeight = lineWidth * (rowCount + 1) + MinRowHeight * rowCount;
        setMinDimen(minWidth, minHeight);

        // Widths and heights are rescaled to the current size before CachedParam reads them.
        arrangeColWidth(getWidth());
        arrangeRowHeight(getHeight());

        cachedParam = new CachedParam();
    }

    protected void updateTableWidth() {
        FloatList colWidth = getColWidth();
        int colCount = getColCount();
        float cellWidth = getLineWidth() * (float) (colCount + 1);
        for (int i = 0; i < colCount; ++i) {
            cellWidth += colWidth.get(i).value;
        }
        super.setWidth(cellWidth);
    }
    /**
     * Height counterpart of updateTableWidth, summing the active row heights plus rowCount + 1
     * lines.
     */
    protected void updateTableHeight() {
        FloatList rowHeight = getRowHeight();
        int rowCount = getRowCount();
        float cellHeight = getLineWidth() * (float) (rowCount + 1);
        for (int i = 0; i < rowCount; ++i) {
            cellHeight += rowHeight.get(i).value;
        }
        super.setHeight(cellHeight);
    }

    protected void arrangeColWidth(double width) {
        int colCount = getColCount();
        width -= getLineWidth() * (float) (colCount + 1);
        FloatList colWidth = getColWidth();
        if (colWidth == null) {
            colWidth = new FloatList();
            setValue(pColWidth, colWidth);
        }
        // Missing entries copy the last width, or DefaultColWidth for an empty list; this padding
        // writes into the stored list before the clone below.
        if (colWidth.size() < colCount) {
            float v = colWidth.isEmpty() ? DefaultColWidth : colWidth.get(colWidth.size() - 1).value;
            while (colWidth.size() < colCount) {
                colWidth.add(new EditorLength(v));
            }
        }

        double sumWidth = 0.0;
        for (int i = 0; i < colCount; ++i) {
            sumWidth += colWidth.get(i).value;
        }
        colWidth = (FloatList) colWidth.clone();
        // If all widths are zero the space is split evenly, which also avoids dividing by zero.
        if (sumWidth == 0) {
            for (int i = 0; i < colCount; ++i) {
                colWidth.set(i, new EditorLength(width / (double) colCount));
            }
        } else {
            sumWidth = width / sumWidth;
            // The factor is applied to every stored entry, including trailing ones past the column
            // count.
            for (int i = 0; i < colWidth.size(); ++i) {
                colWidth.set(i, new EditorLength(colWidth.get(i).value * sumWidth));
            }
        }

        setValue(pColWidth, colWidth);
    }
    /**
     * Same as arrangeColWidth for rows and the outer height, padding with DefaultRowHeight when
     * the list is empty.
     */
    protected void arrangeRowHeight(double height) {
        int rowCount = getRowCount();
        height -= getLineWidth() * (float) (rowCount + 1);
        FloatList rowHeight = getRowHeight();
        if (rowHeight == null) {
            rowHeight = new FloatList();
            setValue(pRowHeight, rowHeight);
        }
        if (rowHeight.size() < rowCount) {
            float v = rowHeight.isEmpty() ? DefaultRowHeight : rowHeight.get(rowHeight.size() - 1).value;
            while (rowHeight.size() < rowCount) {
                rowHeight.add(new EditorLength(v));
            }
        }

        double sumHeight = 0.0;
        for (int i = 0; i < rowCount; ++i) {
            sumHeight += rowHeight.get(i).value;
        }
        rowHeight = (FloatList) rowHeight.clone();
        if (sumHeight == 0) {
            for (int i = 0; i < rowCount; ++i) {
                rowHeight.set(i, new EditorLength(height / (double) rowCount));
            }
        } else {
            sumHeight = height / sumHeight;
            for (int i = 0; i < rowHeight.size(); ++i) {
                rowHeight.set(i, new EditorLength(rowHeight.get(i).value * sumHeight));
            }
        }

        setValue(pRowHeight, rowHeight);
    }

    /**
     * Maps a 1-based (column, row) cell to its child index using the stored list sizes as bounds
     * and stride; e.g. stride 3 and column 2, row 2 give 4. Returns -1 outside those bounds.
     */
    protected int getCellIndex(Point cell) {
        FloatList rowHeight = getRowHeight();
        FloatList colWidth = getColWidth();
        if (cell.x < 1 || cell.x > colWidth.size() ||
                cell.y < 1 || cell.y > rowHeight.size()) {
            return -1;
        }
        return (cell.y - 1) * colWidth.size() + (cell.x - 1);
    }
    /**
     * Searches from the end so the most recently added group wins when several contain the cell;
     * returns -1 for a null cell or no match.
     */
    protected int getGroupIndex(Point cell) {
        if (cell == null) {
            return -1;
        }
        RectList groups = (RectList) getValue(pGroup);
        for (int i = groups.size() - 1; i >= 0; --i) {
            if (groupContains(groups.get(i), cell)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The new text cell is set up between beginInit and endInit so its alignment is applied as
     * part of its initialisation.
     */
    protected BaseControl createDefaultCell() {
        TextControl control = new TextControl(getEnvironmentManager());
        control.beginInit(false);
        onNewCell(control, true);
        control.endInit(false);
        return control;
    }
    /**
     * Cell text never auto-grows in height; centring is forced only for new or reset cells, so
     * cells loaded by endInit keep their stored alignment.
     */
    protected void onNewCell(BaseControl cell, boolean forceUpdate) {
        if (cell instanceof TextControl) {
            TextControl textCell = (TextControl) cell;
            textCell.setAutoHeight(false);
            if (forceUpdate) {
                textCell.setHorizontalAlignment(BaseControl.HorizontalAlignment.Center);
                textCell.setVerticalAlignment(BaseControl.VerticalAlignment.Center);
            }
        }
    }

    /**
     * Returns the smallest region covering every selected cell of this table, or null when none is
     * selected.
     */
    public Rect getSelectionGroup() {
        Rect rect = new Rect(MaxRowCount + 1, MaxColCount + 1, 0, 0);
        SelectionManager select = getSelectionManager();
        int rowCount;
        int colCount;

        // With few selected items the selection is walked; otherwise the grid is scanned. E.g. in
        // a 2 x 3 table one selection gives 4 < 6 and is walked, while two give 8, so the grid is
        // scanned.
        if (select.getSelectedCount() * 4 < (rowCount = getRowCount()) * (colCount = getColCount())) {
            for (Object item : select.getSelectedItems()) {
                if (!(item instanceof BaseControl)) {
                    continue;
                }
                BaseControl figure = (BaseControl) item;
                // Items selected in other containers are ignored.
                if (figure.getParent() != this) {
                    continue;
                }
                groupOuterset(rect, getChildCell((BaseControl) item));
            }
        } else {
            // The scan covers only active rows and columns but indexes with the stored stride.
            int childCount = getColWidth().size();
            for (int i = rowCount; i > 0; --i) {
                for (int j = colCount; j > 0; --j) {
                    Object control = getChild((i - 1) * childCount + j - 1);
                    if (control instanceof BaseControl && ((BaseControl) control).isSelected()) {
                        groupOuterset(rect, i, j);
                    }
                }
            }
        }

        return groupIsEmpty(rect) ? null : rect;
    }
    /**
     * Returns the (column, row) of the selection's top-left corner, or null when nothing is
     * selected.
     */
    public Point getSelectionLTCell() { // 选择的左上角
        Rect rect = getSelectionGroup();
        return rect == null ? null : groupLTCell(rect);
    }
    /**
     * Returns the (column, row) of the selection's bottom-right corner, or null when nothing is
     * selected.
     */
    public Point getSelectionRBCell() { // 选择的右下角
        Rect rect = getSelectionGroup();
        return rect == null ? null : groupRBCell(rect);
    }

    /**
     * Cells are never taken out of the grid: a text cell is reset in place, and any other cell is
     * replaced by a fresh text cell, so the child count and indices stay the same.
     */
    @Override
    public boolean removeChild(Object child) {
        if (child instanceof BaseControl) {
            int index = indexOfChild(child);
            if (index < 0) {
                return false;
            }

            BaseControl cell = (BaseControl) child;
            // Reset clears all properties and reapplies the new-cell defaults, keeping the
            // selection state so the cell stays selected.
            if (cell instanceof TextControl) {
                SelectionManager.SelectedType sel = cell.getSelectedType();
                cell.removeAllProperties();
                onNewCell(cell, true);
                cell.setSelectedType(sel);
                return true;
            }
            // The new cell goes in at the old index, pushing the old one back by one, and takes
            // its place in the selection before the old one is removed.
            final BaseControl newCell = createDefaultCell();
            insertChild(index, newCell);
            getSelectionManager().replaceItem(cell, newCell);
            return super.removeChild(child);
        } else {
            return super.removeChild(child);
        }
    }

    /**
     * Space CachedParam leaves on each side between a cell's grid area and its control when the
     * cell is wide or tall enough.
     */
    public static final float CellMargin = 0.25f; // 定义单元格内容间距
    protected static final float CellHitTestBoundShrink = 0.5f; // 定义子控件命中测试所在范围

    public static final float MinCellWidth = 0.5f;
    public static final float MinCellHeight = 0.5f;

    /**
     * Used by the arrange methods only when a size list is empty.
     */
    public static final float DefaultColWidth = 8.0f; // 定义默认列宽
    public static final float DefaultRowHeight = 5.0f; // 定义默认行高

    public int defaultRows() {
        return DefaultRowCount;
    }

    public int defaultCols() {
        return DefaultColCount;
    }

    @Override
    public boolean differentiateSelectionOrder() {
        return false;
    }

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    @Override
    public void serializeHead(XmlSerializer s, String tag, Iterable<DzProperty> flags) throws IOException {
        // Pending cache work is applied first so the snapshot reflects current counts and groups.
        applyCacheIf();
        saveInfo = new SaveInfo();

        super.serializeHead(s, tag, flags);
    }

    /**
     * While a snapshot exists, row heights, column widths and groups are written from it; the
     * other properties pass through unchanged.
     */
    @Override
    public void serializeProperty(XmlSerializer s, DzProperty prop, String value) throws IOException {
        if (saveInfo == null) {
            super.serializeProperty(s, prop, value);
        } else if (prop == pColWidth) {
            DzSerializer.serializeText(s, prop.Name, saveInfo.colWidth.toString(), value);
        } else if (prop == pRowHeight) {
            DzSerializer.serializeText(s, prop.Name, saveInfo.rowHeight.toString(), value);
        } else if (prop == pGroup) {
            DzSerializer.serializeText(s, prop.Name, saveInfo.groups.toString(), value);
        } else {
            super.serializeProperty(s, prop, value);
        }
    }

    @Override
    public void serializeTail(XmlSerializer s, String tag, Iterable<DzProperty> flags) throws IOException {
        super.serializeTail(s, tag, flags);

        // Clearing the snapshot sends later property writes back to the live values.
        saveInfo = null;
    }

    @Override
    public int manageChildrenProperties() {
        return 796;
    }

    @Override
    protected boolean needSerialize(DzProperty prop) {
        // Table-level alignment is not written out.
        if (prop == pHorAlignment || prop == pVerAlignment) {
            return false;
        } else {
            return super.needSerialize(prop);
        }
    }

    /**
     * Repairs loaded or new state: null lists become empty, counts are clamped, sizes are padded
     * and rescaled, invalid groups are dropped and the child list is made to match the grid.
     */
    @Override
    public void endInit(boolean start) {
        super.endInit(start);

        if (getValue(pRowHeight) == null) {
            setValue(pRowHeight, new FloatList());
        }
        if (getValue(pColWidth) == null) {
            setValue(pColWidth, new FloatList());
        }
        if (getValue(pGroup) == null) {
            setValue(pGroup, new RectList());
        }

        // e.g. a stored row count of 40 is lowered to 30 and 0 is raised to 1, written with
        // setInteger so no cells are added here.
        int rowCount = getRowCount();
        if (rowCount < 1) {
            setInteger(pRowCount, 1);
        } else if (rowCount > MaxRowCount) {
            setInteger(pRowCount, MaxRowCount);
        }
        int colCount = getColCount();
        if (colCount < 1) {
            setInteger(pColCount, 1);
        } else if (colCount > MaxColCount) {
            setInteger(pColCount, MaxColCount);
        }

        // The arrange calls pad the lists up to the counts, so the sizes read next are at least
        // the counts.
        arrangeRowHeight(getHeight());
        FloatList rowHeight = getRowHeight();
        arrangeColWidth(getWidth());
        FloatList colWidth = getColWidth();

        RectList rectValues = (RectList) getValue(pGroup);
        if (rectValues == null) {
            rectValues = new RectList();
            setValue(pGroup, rectValues);
        }
        int rowSize = rowHeight.size();
        int colSize = colWidth.size();
        // 去掉越界或与之前的合并区域相交的合并区域
        for (int i = rectValues.size() - 1; i >= 0; --i) {
            // A group is dropped if it starts before row or column 1, is inverted, or ends past
            // the stored rows or columns.
            Rect rect = rectValues.get(i);
            if (rect.left < 1 || rect.top < 1 || rect.width() < 0 || rect.height() < 0 || rect.right > rowSize || rect.bottom > colSize) {
                rectValues.remove(i);
                continue;
            }
            // A group overlapping any group earlier in the list is dropped, so earlier entries
            // take precedence.
            for (int j = i - 1; j >= 0; --j) {
                Rect rect2 = rectValues.get(j);
                if (groupInterset(rect2, rect)) {
                    rectValues.remove(i);
                    break;
                }
            }
        }

        // The children are made to equal stored rows times stored columns: extra ones are cut from
        // the end and missing ones are appended as default text cells.
        int count = getChildCount();
        int maxCount = rowSize * colSize;
        if (count > maxCount) {
            mChildren.setSize(maxCount);
        } else if (count < maxCount) {
            while (count < maxCount) {
                super.addChild(createDefaultCell());
                count++;
            }
        }
        // Existing cells get the no-auto-height rule without their alignment being forced.
        for (int i = 0; i < maxCount; i++) {
            Object control = getChild(i);
            if (control instanceof BaseControl) {
                onNewCell((BaseControl) control, false);
            }
        }
    }

    // 合并区域: left/right 为行号, top/bottom 为列号 (均从 1 开始); 单元格 Point: x 为列号, y 为行号
    protected static Rect groupMake(Point lt, Point rb) {
        // e.g. lt (column 2, row 1) and rb (column 3, row 4) give Rect(1, 2, 4, 3): rows 1..4,
        // columns 2..3.
        return new Rect(lt.y, lt.x, rb.y, rb.x);
    }

    protected static boolean groupContains(Rect group, Point cell) {
        // Bounds are inclusive on both ends.
        return cell.y >= group.left && cell.y <= group.right && cell.x >= group.top && cell.x <= group.bottom;
    }

    protected static boolean groupIsEmpty(Rect group) {
        // Empty means inverted on either axis; a one-cell group with left == right is not empty.
        return group.right < group.left || group.bottom < group.top;
    }

    protected static boolean groupIsSingle(Rect group) {
        return group.right == group.left && group.bottom == group.top;
    }

    protected static boolean groupIsMulti(Rect group) {
        // True when the region covers more than one cell and is not inverted on either axis; e.g.
        // rows 2..2 cols 1..3 is multi, rows 2..2 cols 3..3 is not.
        return group.right > group.left && group.bottom >= group.top || group.right >= group.left && group.bottom > group.top;
    }

    protected static Rect groupJoin(Rect group1, Rect group2) {
        // The overlap of two regions; the result is empty in the groupIsEmpty sense when they do
        // not overlap.
        return new Rect(Math.max(group1.left, group2.left), Math.max(group1.top, group2.top),
                Math.min(group1.right, group2.right), Math.min(group1.bottom, group2.bottom));
    }

    protected static boolean groupInterset(Rect group1, Rect group2) {
        // True only when the row ranges and the column ranges both overlap, ends included.
        if (Math.max(group1.left, group2.left) > Math.min(group1.right, group2.right)) {
            return false;
        }
        return Math.max(group1.top, group2.top) <= Math.min(group1.bottom, group2.bottom);
    }

    /**
     * Grows group to the bounding box of itself and other; an empty group is replaced by other.
     */
    protected static void groupOuterset(Rect group, Rect other) {
        if (group != null && other != null) {
            if (groupIsEmpty(group)) {
                group.left = other.left;
                group.top = other.top;
                group.right = other.right;
                group.bottom = other.bottom;
            } else {
                if (group.left > other.left) {
                    group.left = other.left;
                }
                if (group.right < other.right) {
                    group.right = other.right;
                }
                if (group.top > other.top) {
                    group.top = other.top;
                }
                if (group.bottom < other.bottom) {
                    group.bottom = other.bottom;
                }
            }
        }
    }

    /**
     * Grows the region to include the cell, mapping x to a column and y to a row.
     */
    protected static void groupOuterset(Rect group, Point cell) {
        if (group != null && cell != null) {
            if (groupIsEmpty(group)) {
                group.left = group.right = cell.y;
                group.top = group.bottom = cell.x;
            } else {
                if (group.left > cell.y) {
                    group.left = cell.y;
                }
                if (group.right < cell.y) {
                    group.right = cell.y;
                }
                if (group.top > cell.x) {
                    group.top = cell.x;
                }
                if (group.bottom < cell.x) {
                    group.bottom = cell.x;
                }
            }
        }
    }

    /**
     * Same as the Point version but takes the row and column directly.
     */
    protected static void groupOuterset(Rect group, int row, int col) {
        if (group == null) {
            return;
        }
        if (groupIsEmpty(group)) {
            group.right = row;
            group.left = row;
            group.bottom = col;
            group.top = col;
        } else {
            if (group.left > row) {
                group.left = row;
            }
            if (group.right < row) {
                group.right = row;
            }
            if (group.top > col) {
                group.top = col;
            }
            if (group.bottom < col) {
                group.bottom = col;
            }
        }
    }

    protected static Point groupLTCell(Rect group) {
        // The corner cells come back as Points with the column in x and the row in y, the reverse
        // of the group fields.
        return new Point(group.top, group.left);
    }

    protected static Point groupRBCell(Rect group) {
        return new Point(group.bottom, group.right);
    }

    /**
     * cachedParam is replaced on each updateCache; saveInfo is set only between serializeHead and
     * serializeTail.
     */
    protected CachedParam cachedParam;
    protected SaveInfo saveInfo;

    /**
     * Built from the current properties: it sets each cell's visibility, position and size, and
     * computes the inner grid lines. Cells and lines are rebuilt only by a new instance, so
     * changes after construction need updateCache.
     */
    protected class CachedParam {
        class CellInfo {
            /**
             * Cell area in millimetres, relative to the table, covering the merged span for a
             * master cell.
             */
            final RectF rect;

            CellInfo(RectF rect) {
                this.rect = rect;
            }

            CellInfo(float x, float y, float width, float height) {
                // Takes a size and converts it to right and bottom edges.
                rect = new RectF(x, y, width + x, height + y);
            }
        }

        /**
         * lines are in printer units; cells are keyed by control identity and include only visible
         * cells and masters.
         */
        protected final DzArrayList<RectF> lines = new DzArrayList<>();
        protected final Map<BaseControl, CellInfo> cells = new HashMap<>();

        CellInfo getCellInfo(BaseControl child) {
            if (child == null) {
                return null;
            } else if (cells.containsKey(child)) {
                return cells.get(child);
            } else {
                return null;
            }
        }

        /**
         * Counts captured when built, not updated afterwards.
         */
        protected final int rowCount;

        protected final int colCount;

        protected CachedParam() {
            FloatList rowHeight = getRowHeight();
            FloatList colWidth = getColWidth();

            int tempColCount = colWidth.size();
            rowCount = getRowCount();
            colCount = getColCount();
            // The table Rect also serves as a marker in cellGroup for cells covered by a merge but
            // not its master.
            Rect table = new Rect(1, 1, rowCount, colCount);
            Rect[][] cellGroup = new Rect[rowCount][colCount];
            boolean[][] cellMasterH = new boolean[rowCount][colCount];
            boolean[][] cellMasterV = new boolean[rowCount][colCount];
            RectList groups = (RectList) getValue(pGroup);
            // 合并区域内的单元格标记为 table, 主单元格记录其合并区域
            for (int i = groups.size() - 1; i >= 0; --i) {
                Rect group = groups.get(i);
                group = groupJoin(group, table);
                if (groupIsMulti(group)) {
                    // Every cell of a clipped multi-cell group is marked covered, then the
                    // top-left entry is set to the group itself.
                    for (int row = group.left - 1; row < group.right; row++) {
                        for (int col = group.top - 1; col < group.bottom; col++) {
                            cellGroup[row][col] = table;
                        }
                    }
                    cellGroup[group.left - 1][group.top - 1] = group;
                }
            }

            // Covered cells are Invisible, the other active cells are Visible, and cells beyond
            // the active counts but still stored are Gone.
            for (int row = rowHeight.size() - 1; row >= 0; --row) {
                for (int col = tempColCount - 1; col >= 0; --col) {
                    Object control = getChild(row * tempColCount + col);
                    if (!(control instanceof BaseControl)) {
                        continue;
                    }
                    BaseControl cell = (BaseControl) control;
                    if (row < rowCount && col < colCount) {
                        if (cellGroup[row][col] == table) {
                            cell.setVisibility(BaseControl.Visibility.Invisible);
                        } else {
                            cell.setVisibility(BaseControl.Visibility.Visible);
                        }
                    } else {
                        cell.setVisibility(BaseControl.Visibility.Gone);
                    }
                }
            }

            float lineWidth = getLineWidth();
            // Cell positions start after the left and top border lines and advance by one size
            // plus one line per cell.
            float cellY = lineWidth;
            for (int row = 0; row < rowCount; row++) {
                float cellH = rowHeight.get(row).value;
                float cellX = lineWidth;
                for (int col = 0; col < colCount; col++) {
                    float cellW = colWidth.get(col).value;

                    Rect group = cellGroup[row][col];
                    if (group != table) {
                        Object control = getChild(row * tempColCount + col);
                        if (control instanceof BaseControl) {
                            float cellDrawW = cellW;
                            float cellDrawH = cellH;
                            if (group != null) {
                                // A master spans the extra columns and the lines between them, and
                                // marks the inner vertical boundaries (right of 0-based column i -
                                // 1) over its rows so no line is drawn through it.
                                for (int i = group.top; i < group.bottom; i++) {
                                    cellDrawW += lineWidth + colWidth.get(i).value;
                                    for (int j = group.left - 1; j < group.right; j++) {
                                        cellMasterV[j][i - 1] = true;
                                    }
                                }
                                // Likewise adds the extra rows and marks the inner horizontal
                                // boundaries below row i - 1 over its columns.
                                for (int i = group.left; i < group.right; i++) {
                                    cellDrawH += lineWidth + rowHeight.get(i).value;
                                    for (int j = group.top - 1; j < group.bottom; j++) {
                                        cellMasterH[i - 1][j] = true;
                                    }
                                }
                            }

                            BaseControl cell = (BaseControl) control;
                            // With room for the minimum plus both margins the control is inset by
                            // CellMargin; with less it is centred at the minimum size, e.g. 0.8
                            // wide gives x = cellX + 0.15 and width 0.5; below the minimum it
                            // starts at the cell edge and still gets the minimum.
                            if (cellDrawW >= MinColWidth + CellMargin * 2) {
                                cell.setX(cellX + CellMargin);
                                cell.setWidthOuter(cellDrawW - CellMargin * 2);
                            } else if (cellDrawW >= MinColWidth) {
                                cell.setX((cellDrawW - MinColWidth) / 2 + cellX);
                                cell.setWidthOuter(MinColWidth);
                            } else {
                                cell.setX(cellX);
                                cell.setWidthOuter(MinColWidth);
                            }
                            if (cellDrawH >= MinRowHeight + CellMargin * 2) {
                                cell.setY(cellY + CellMargin);
                                cell.setHeightOuter(cellDrawH - CellMargin * 2);
                            } else if (cellDrawH >= MinRowHeight) {
                                cell.setY((cellDrawH - MinRowHeight) / 2 + cellY);
                                cell.setHeightOuter(MinRowHeight);
                            } else {
                                cell.setY(cellY);
                                cell.setHeightOuter(MinRowHeight);
                            }

                            cells.put(cell, new CellInfo(cellX, cellY, cellDrawW, cellDrawH));
                        }
                    }

                    // Covered cells are skipped but still advance the position, so later columns
                    // stay aligned.
                    cellX += cellW + lineWidth;
                }
                cellY += cellH + lineWidth;
            }

            // For each boundary below a row except the last, horizontal segments are made for the
            // runs of columns not inside a merge.
            DzArrayList<RectF> rectBuf = new DzArrayList<>();
            cellY = 0.0f;
            for (int masterRow = 0; masterRow < rowCount - 1; masterRow++) {
                cellY += rowHeight.get(masterRow).value + lineWidth;

                int col = 0;
                float cellX = lineWidth;
                while (col < colCount) {
                    // 跳过被合并区域覆盖的横线
                    while (col < colCount && cellMasterH[masterRow][col]) {
                        cellX += colWidth.get(col).value + lineWidth;
                        col++;
                    }
                    if (col >= colCount) {
                        break;
                    }
                    float cellBegin = cellX;
                    while (col < colCount && !cellMasterH[masterRow][col]) {
                        cellX += colWidth.get(col).value + lineWidth;
                        col++;
                    }
                    // A run ending before the last column includes the crossing vertical line; one
                    // reaching the end stops one line short so it does not overlap the right
                    // border.
                    if (col < colCount) {
                        rectBuf.add(new RectF(cellBegin, cellY, cellX, cellY + lineWidth));
                    } else {
                        rectBuf.add(new RectF(cellBegin, cellY, cellX - lineWidth, cellY + lineWidth));
                    }
                }
            }
            float cellX = 0.0f;
            // Vertical lines work the same way for each boundary right of a column, with runs of
            // rows not covered by a merge.
            for (int masterCol = 0; masterCol < colCount - 1; masterCol++) {
                cellX += colWidth.get(masterCol).value + lineWidth;

                int row = 0;
                cellY = lineWidth;
                while (row < rowCount) {
                    // 跳过被合并区域覆盖的竖线
                    while (row < rowCount && cellMasterV[row][masterCol]) {
                        cellY += rowHeight.get(row).value + lineWidth;
                        row++;
                    }
                    if (row >= rowCount) {
                        break;
                    }
                    float cellBegin = cellY;
                    while (row < rowCount && !cellMasterV[row][masterCol]) {
                        cellY += rowHeight.get(row).value + lineWidth;
                        row++;
                    }
                    if (row < rowCount) {
                        rectBuf.add(new RectF(cellX, cellBegin, cellX + lineWidth, cellY));
                    } else {
                        rectBuf.add(new RectF(cellX, cellBegin, cellX + lineWidth, cellY - lineWidth));
                    }
                }
            }

            EnvironmentManager env = getEnvironmentManager();
            // Converts the segments from millimetres to printer units once, so drawContent can
            // paint them directly.
            for (RectF rect : rectBuf) {
                lines.add(new RectF(env.MM2Printer(rect.left), env.MM2Printer(rect.top), env.MM2Printer(rect.right), env.MM2Printer(rect.bottom)));
            }
        }
    }

}
