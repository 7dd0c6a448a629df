package com.syrovia.weidabase.prop.date;

import com.syrovia.editor.label.control.DateControl;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;

import java.util.Arrays;

/**
 * The time part of a date control, as a SimpleDateFormat pattern; the empty pattern prints no time.
 * The choices are shown as the current time in each pattern.
 */
public class PTimeFormat extends PDateFormat {
    public PTimeFormat(PropertyGroup owner) {
        super(owner, R.string.wd_time_format_prop_name, Arrays.asList("", "HH:mm", "HH:mm:ss", "hh:mm a", "hh:mm:ss a"));
    }

    @Override
    protected String getFormat(DateControl control) {
        return control.getTimeFormat();
    }

    @Override
    protected void setFormat(DateControl control, String format) {
        control.setTimeFormat(format);
    }
}
