/*
 * Reuses the whole day-offset stepper for hours. It keeps the same step of 1 and the same input
 * dialog, allows a range of -240 to 240, and reads and writes the control's hour offset instead of
 * its day offset.
 */
package com.syrovia.weidabase.prop.date;

import com.syrovia.editor.label.control.DateControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Offset of the printed time from now, in whole hours (negative: earlier).
 */
public class PHourOffset extends PDateOffset {
    public PHourOffset(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_hour_offset_prop_name, 240);
    }

    @Override
    protected int getOffset(DateControl control) {
        return control.getHourOffset();
    }

    @Override
    protected void setOffset(DateControl control, int offset) {
        control.setHourOffset(offset);
    }
}
