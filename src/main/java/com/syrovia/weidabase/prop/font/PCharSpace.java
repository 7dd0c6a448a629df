/*
 * Steps the character spacing of font controls by 0.1 between 0 and 10. The stepper shows the
 * first font control's spacing counted in tenths, so 1.5 shows as step 15. Each change is added to
 * the spacing of every font control of the group.
 */
package com.syrovia.weidabase.prop.font;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Space between characters, in mm.
 */
public class PCharSpace extends PropertyDimension {
    private static final float sMin = 0f;
    private static final float sMax = 10f;

    public PCharSpace(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_char_space_prop_name, 0.1f, sMin, sMax, true);
    }

    @Override
    public float getValue() {
        FontControl owner = getOwner(FontControl.class);
        // A group without a font control shows 0.
        return owner == null ? 0 : owner.getCharSpace();
    }

    /**
     * Adds the change to each control's own value, kept within the range.
     */
    @Override
    public void setValue(float value) {
        for (BaseControl control : getControls()) {
            if (control instanceof FontControl) {
                FontControl ctrl = (FontControl) control;
                // Each control keeps its own spacing plus the change, clamped; for example, 9.95 +
                // 0.1 gives 10.05, which is stored as 10.
                ctrl.setCharSpace(Math.max(sMin, Math.min(sMax, ctrl.getCharSpace() + value)));
            }
        }
    }
}
