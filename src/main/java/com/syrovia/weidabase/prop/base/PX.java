/*
 * Exposes the X position of label controls as an editable dimension property, reading it from the
 * owner group and writing it to every control from getControls(). setValue treats its argument as
 * an offset and snaps the result down to the editor's gap grid. inputValue asks for an absolute X
 * in a dialog, limits it to the label width, rounds it to hundredths and applies it to all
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

public class PX extends PropertyDimension {

    private final CmActivity mActivity;

    public PX(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_x_prop_name, 0.5f, -999999, 999999, true);
        mActivity = activity;
    }


    @Override
    public float getValue() {
        return getOwner().getX();
    }

    @Override
    public void setValue(float value) {
        // Adds the offset to each control's own X and floors it to a multiple of gap: X 3.2, value
        // 1.5, gap 0.5 gives 4.7 / 0.5 = 9.4, floored to 9, so X becomes 4.5.
        float gap = EnvironmentManager.sGlobalEnvironmentManager.getGapLength();
        List<BaseControl> controls = getControls();
        for (BaseControl control : controls) {
            // Snap the moved position down to the editor's gap grid
            control.setX((int) Math.floor((double) (control.getX() + value) / gap) * gap);
        }
    }

    @Override
    public void inputValue(View v, String value) {
        new InputDialog(DzResource.getString(R.string.wd_x_prop_name), DzResource.getString(
                R.string.DzLabelEditor_general_hint_mm), value, true, input -> {
            float xValue = 0f;
            DzFloat fvalue;

            // Any failure in this block, such as a cast, a width lookup or a parse error, sets X
            // to 0.
            LabelControl labelControl = (LabelControl) getOwner().getRootContainer();
            float maxx = 0;
            try {
                maxx = labelControl.getLabelWidth();
                fvalue = DzFloat.parse(input);
                xValue = fvalue.value;
                // Only the upper bound is enforced; negative input passes through.
                if (xValue > maxx) {
                    xValue = maxx;
                }
            } catch (Throwable ex) {
                xValue = 0;
                ex.printStackTrace();
            }

            List<BaseControl> controls = getControls();
            for (BaseControl control : controls) {
                // Rounds half up to hundredths: 12.345 becomes 1234.5 + 0.5 = 1235, so 12.35.
                // Repeating it per control changes nothing, so every control gets the same X.
                xValue = (int) Math.floor(xValue * 100 + 0.5) / 100f;
                control.setX(xValue);
            }
        }).show(mActivity.getSupportFragmentManager(), "InputDialog");
    }

}
