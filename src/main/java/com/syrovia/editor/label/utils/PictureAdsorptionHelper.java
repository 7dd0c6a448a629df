/*
 * Snaps selected image controls that sit directly under the label onto the edges of the label
 * body. The label bounds come from getBoundAlign and the image bounds from getBoundParent. An
 * image moves when an edge is within AdsorptionDistance of the matching body edge. Locked images
 * and controls of other types are skipped.
 */
package com.syrovia.editor.label.utils;

import android.graphics.RectF;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;

/**
 * 图片吸附：选中的图片控件的边靠近标签主体的边（不超过 AdsorptionDistance 毫米）时贴到该边上。
 */
public class PictureAdsorptionHelper {
    public static final float AdsorptionDistance = 1.0f;

    protected final LabelControl mLabel;

    public PictureAdsorptionHelper(LabelControl label) {
        mLabel = label;
    }

    public void adsorption() {
        if (mLabel == null) return;
        RectF body = mLabel.getBoundAlign();
        for (Object item : mLabel.getSelectionManager().getSelectedItems()) {
            // Only ImageControl items whose parent is this label take part; nested or other
            // selected controls are left alone.
            if (!(item instanceof ImageControl) || ((BaseControl) item).getParent() != mLabel) continue;
            BaseControl image = (BaseControl) item;
            if (image.getLockMovement()) continue;
            RectF bound = image.getBoundParent();
            float dx = 0, dy = 0;
            // Left is checked before right and top before bottom, so an image near both edges
            // snaps left or up. For example, bound.left 10.6 against body.left 10 gives dx = -0.6.
            if (Math.abs(bound.left - body.left) <= AdsorptionDistance) dx = body.left - bound.left;
            else if (Math.abs(bound.right - body.right) <= AdsorptionDistance) dx = body.right - bound.right;
            if (Math.abs(bound.top - body.top) <= AdsorptionDistance) dy = body.top - bound.top;
            else if (Math.abs(bound.bottom - body.bottom) <= AdsorptionDistance) dy = body.bottom - bound.bottom;
            // The position is moved by the difference rather than set from the bounds, so the
            // control keeps its own coordinate origin.
            if (dx != 0) image.setX(image.getX() + dx);
            if (dy != 0) image.setY(image.getY() + dy);
        }
    }
}
