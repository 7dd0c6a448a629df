/*
 * Exposes the Y position of label controls as an editable dimension property, reading it from the
 * owner group and writing it to every control from getControls(). setValue treats its argument as
 * an offset and snaps the result down to the editor's gap grid. inputValue asks for an absolute Y
 * in a dialog, limits it to the label height, rounds it to hundredths and applies it to all
 * controls.
 */
package com.syrovia.weidabase.prop.base;

import android.view.View;

import com.syrovia.common.DzFloat;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzResource;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

import java.util.List;

public class PY extends PropertyDimension {

    private final CmActivity mActivity;

    public PY(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_y_prop_name, 0.5f, -999999, 999999, true);
        mActivity = activity;
    }


    @Override
    public float getValue() {
        return getOwner().getY();
    }

    @Override
    public void setValue(float value) {
        // Adds the offset to each control's own Y and floors it to a multiple of gap: Y 2.0, value
        // -0.3, gap 0.5 gives 1.7 / 0.5 = 3.4, floored to 3, so Y becomes 1.5.
        float gap = EnvironmentManager.sGlobalEnvironmentManager.getGapLength();
        List<BaseControl> controls = getControls();
        for (BaseControl control : controls) {
            // Snap the moved position down to the editor's gap grid
            control.setY((int) Math.floor((double) (control.getY() + value) / gap) * gap);
        }
    }

    @Override
    public void inputValue(View v, String value) {
        new InputDialog(DzResource.getString(R.string.wd_y_prop_name), DzResource.getString(
                R.string.DzLabelEditor_general_hint_mm), value, true, input -> {
            float yValue = 0.00f;
            DzFloat fvalue;

            // Any failure in this block, such as a cast, a height lookup or a parse error, sets Y
            // to 0.
            LabelControl labelControl = (LabelControl) getOwner().getRootContainer();
            float maxy = 0;
            try {
                maxy = labelControl.getLabelHeight();
                fvalue = DzFloat.parse(input);
                yValue = fvalue.value;
                // Only the upper bound is enforced; negative input passes through.
                if (yValue > maxy) {
                    yValue = maxy;
                }
            } catch (Throwable ex) {
                yValue = 0;
                ex.printStackTrace();
            }

            List<BaseControl> controls = getControls();
            for (BaseControl control : controls) {
                // Rounds half up to hundredths: 7.125 becomes 712.5 + 0.5 = 713, so 7.13.
                // Repeating it per control changes nothing, so every control gets the same Y.
                yValue = (int) Math.floor(yValue * 100 + 0.5) / 100f;
                control.setY(yValue);
            }
        }).show(mActivity.getSupportFragmentManager(), "InputDialog");
    }

}
