/*
 * Immutable page data with two constructors. The range form sets current to minPage and length to
 * 0. The serial-number form uses current as minPage. getPageCount counts both ends.
 */
package com.syrovia.editor.label.data;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContentControl;

/**
 * 标签的页信息：数据文件的页范围，或序号内容的当前值、最大值和位数。
 */
public class PageInfo {
    public final BaseControl owner;
    public final int minPage;
    public final int maxPage;
    /** 序号的当前值，页范围时等于 minPage */
    public final int current;
    /** 序号的位数，页范围时为 0 */
    public final int length;

    public PageInfo(BaseControl owner, int minPage, int maxPage) {
        this.owner = owner;
        this.minPage = minPage;
        this.maxPage = maxPage;
        this.current = minPage;
        this.length = 0;
    }

    public PageInfo(ContentControl owner, int current, int max, int length) {
        this.owner = owner;
        this.minPage = current;
        this.maxPage = max;
        this.current = current;
        this.length = length;
    }

    public int getPageCount() {
        // Inclusive count. For example, pages 1..5 give 5, and a serial number at 3 with maximum
        // 10 gives 8. If max is less than min, the result is zero or negative.
        return maxPage - minPage + 1;
    }
}
