package com.syrovia.yinlifun.utils;

import android.graphics.Rect;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;

import java.util.List;

/**
 * Where a new or copied element goes on a label.
 */
public class InsertControlHelper {
    /**
     * Margin kept to the label edges, in mm.
     */
    private static final int sMargin = 1;

    /**
     * Returns the place of a new element, in whole mm, as left = x, top = y, right = width and
     * bottom = height (not edges). It goes right of the elements already on the label when at
     * least a third of the label length is free there; otherwise it starts at the left margin.
     * It spans the label height less the margins. Null when there is no label.
     */
    public static Rect getInsertControlParam(LabelControl label) {
        if (label == null) {
            return null;
        }
        int labelWidth = (int) label.getLabelWidth();
        int labelHeight = (int) label.getLabelHeight();

        float usedRight = 0;
        List<Object> children = label.getChildren() == null ? null : label.getChildren().getItems();
        if (children != null) {
            for (Object child : children) {
                if (child instanceof BaseControl) {
                    BaseControl control = (BaseControl) child;
                    usedRight = Math.max(usedRight, control.getX() + control.getWidthOuter());
                }
            }
        }

        int left = usedRight > 0 ? (int) Math.ceil(usedRight) + sMargin : sMargin;
        if (labelWidth - sMargin - left < labelWidth / 3f) {
            left = sMargin;
        }
        int width = Math.max(1, labelWidth - sMargin - left);
        int height = Math.max(1, labelHeight - 2 * sMargin);
        return new Rect(left, sMargin, width, height);
    }
}
