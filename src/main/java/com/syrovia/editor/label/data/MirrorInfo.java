/*
 * Plain settings for mirrored or repeated label layouts, with getters and setters. The label width
 * and height have only setters. They exist so that getNewWidth and getNewHeight can compute the
 * pitch between cells. Set the label size and the counts before reading the pitch. With a count of
 * zero (the default), the pitch is the whole label size.
 */
package com.syrovia.editor.label.data;

import com.syrovia.editor.label.control.LabelControl;

/**
 * 标签的镜像/同向多排设置。同向时标签按行列分成等大的格子，控件画在第一格，其余格子按格子间距复制。
 */
public class MirrorInfo {
    /**
     * Starts with no mirroring.
     */
    private LabelControl.MirrorMode mMirrorMode = LabelControl.MirrorMode.None;
    private int mMirrorRowCount;
    private int mMirrorColCount;
    private float mMirrorRowGap;
    private float mMirrorColGap;
    private boolean mMultiRowPrint;
    private float mLabelWidth;
    private float mLabelHeight;

    public LabelControl.MirrorMode getMirrorMode() {
        return mMirrorMode;
    }

    public void setMirrorMode(LabelControl.MirrorMode mirrorMode) {
        mMirrorMode = mirrorMode;
    }

    public int getMirrorRowCount() {
        return mMirrorRowCount;
    }

    public void setMirrorRowCount(int count) {
        mMirrorRowCount = count;
    }

    public int getMirrorColCount() {
        return mMirrorColCount;
    }

    public void setMirrorColCount(int count) {
        mMirrorColCount = count;
    }

    public float getMirrorRowGap() {
        return mMirrorRowGap;
    }

    public void setMirrorRowGap(float gap) {
        mMirrorRowGap = gap;
    }

    public float getMirrorColGap() {
        return mMirrorColGap;
    }

    public void setMirrorColGap(float gap) {
        mMirrorColGap = gap;
    }

    public boolean getMultiRowPrint() {
        return mMultiRowPrint;
    }

    public void setMultiRowPrint(boolean multiRowPrint) {
        mMultiRowPrint = multiRowPrint;
    }

    public void setLabelWidth(float width) {
        mLabelWidth = width;
    }

    public void setLabelHeight(float height) {
        mLabelHeight = height;
    }

    /**
     * 横向的格子间距（格子宽度加列间隔，毫米）。例如 40 毫米分 2 列、间隔 2 毫米，格子宽 19，间距 21。
     */
    public double getNewWidth() {
        // With n cells and n−1 gaps filling the width W, n·cell + (n−1)·gap = W, so cell + gap =
        // (W + gap) / n. The division is done in double.
        return mMirrorColCount > 0 ? (mLabelWidth + mMirrorColGap) / (double) mMirrorColCount : mLabelWidth;
    }

    /**
     * 纵向的格子间距（格子高度加行间隔，毫米）。
     */
    public double getNewHeight() {
        // For example, 30 mm in 3 rows with a 1.5 mm gap gives (30 + 1.5) / 3 = 10.5 mm pitch and
        // 9 mm cells. A row count of 0 or less returns the full label height.
        return mMirrorRowCount > 0 ? (mLabelHeight + mMirrorRowGap) / (double) mMirrorRowCount : mLabelHeight;
    }
}
