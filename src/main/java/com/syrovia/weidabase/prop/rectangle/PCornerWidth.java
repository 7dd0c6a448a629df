/*
 * Steps the corner radius of rectangle controls by 0.5 between 0 and 20. The stepper counts
 * half-units, so a radius of 3 shows as step 6. Each press adds -0.5 or +0.5 to every rectangle
 * control of the group.
 */
package com.syrovia.weidabase.prop.rectangle;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Corner radius of a rounded rectangle, in mm.
 */
public class PCornerWidth extends PropertyDimension {
    private static final float sMin = 0f;
    private static final float sMax = 20f;

    public PCornerWidth(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_corner_width_prop_name, 0.5f, sMin, sMax, true);
    }

    @Override
    public float getValue() {
        RectangleControl owner = getOwner(RectangleControl.class);
        // A group without a rectangle control shows 0.
        return owner == null ? 0 : owner.getCornerWidth();
    }

    /**
     * Adds the change to each control's own value, kept within the range.
     */
    @Override
    public void setValue(float value) {
        for (BaseControl control : getControls()) {
            if (control instanceof RectangleControl) {
                RectangleControl ctrl = (RectangleControl) control;
                // Clamped per control; for example, 19.8 + 0.5 gives 20.3, which is stored as 20.
                ctrl.setCornerWidth(Math.max(sMin, Math.min(sMax, ctrl.getCornerWidth() + value)));
            }
        }
    }
}
