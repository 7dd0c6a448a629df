/*
 * Steps the outline width of rectangle controls by 0.25 between 0.25 and 5. The stepper counts
 * quarter-units, so a width of 1.5 shows as step 6 and the minimum width shows as step 1. Each
 * press adds -0.25 or +0.25 to every rectangle control of the group.
 */
package com.syrovia.weidabase.prop.rectangle;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Outline width of the rectangle, in mm.
 */
public class PLineWidth extends PropertyDimension {
    private static final float sMin = 0.25f;
    private static final float sMax = 5f;

    public PLineWidth(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_line_width_prop_name, 0.25f, sMin, sMax, true);
    }

    @Override
    public float getValue() {
        RectangleControl owner = getOwner(RectangleControl.class);
        // A group without a rectangle control shows 0.
        return owner == null ? 0 : owner.getLineWidth();
    }

    /**
     * Adds the change to each control's own value, kept within the range.
     */
    @Override
    public void setValue(float value) {
        for (BaseControl control : getControls()) {
            if (control instanceof RectangleControl) {
                RectangleControl ctrl = (RectangleControl) control;
                // Clamped per control; for example, 0.25 - 0.25 gives 0, which is stored as 0.25,
                // so a press never takes the width below the minimum.
                ctrl.setLineWidth(Math.max(sMin, Math.min(sMax, ctrl.getLineWidth() + value)));
            }
        }
    }
}
