/*
 * Lets the user pick the date pattern of date controls from a fixed list. The row shows the first
 * date control's pattern rendered with the current date. A tap renders every pattern the same way
 * and hands that list, with the index of the current pattern, to the editor manager's
 * selectIterable. On OK the chosen pattern is written to every date control of the group. Reading
 * and writing the control go only through getFormat and setFormat, so a subclass that overrides
 * both reuses the whole flow for another field with its own list.
 */
package com.syrovia.weidabase.prop.date;

import android.view.View;

import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The date part of a date control, as a SimpleDateFormat pattern; the empty pattern prints no date.
 * The choices are shown as the current date in each pattern. PTimeFormat does the same for the time part.
 */
public class PDateFormat extends PropertyItem {
    /**
     * The patterns in the order they are shown; the picker's index is an index into this list.
     */
    private final List<String> mFormats;

    public PDateFormat(PropertyGroup owner) {
        this(owner, R.string.wd_date_format_prop_name, Arrays.asList("", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy", "yyyy-MM", "MM-dd"));
    }

    protected PDateFormat(PropertyGroup owner, final int nameId, final List<String> formats) {
        super(owner);
        mFormats = formats;
        mItemBase = new ItemCommonView(null, nameId, getShown(getCurrFormat()), true) {
            @Override
            public void onClick(View v) {
                DateControl control = PDateFormat.this.getOwner(DateControl.class);
                // Without a date control or its editor manager there is nothing to open the picker
                // with, so the tap does nothing.
                if (control == null || control.getEditorManager() == null) {
                    return;
                }
                List<String> shown = new ArrayList<>();
                for (String format : mFormats) {
                    shown.add(getShown(format));
                }
                control.getEditorManager().selectIterable(control, nameId, shown,
                        mFormats.indexOf(getCurrFormat() == null ? "" : getCurrFormat()), new GlobalManager.OnSelectionListener() {
                            @Override
                            public void onOk(Object sender, Object value) {
                                // Only an Integer inside the bounds of mFormats is applied; any
                                // other result leaves the controls unchanged.
                                if (!(value instanceof Integer)) {
                                    return;
                                }
                                int index = (Integer) value;
                                if (index < 0 || index >= mFormats.size()) {
                                    return;
                                }
                                for (BaseControl ctrl : PDateFormat.this.getControls()) {
                                    if (ctrl instanceof DateControl) {
                                        setFormat((DateControl) ctrl, mFormats.get(index));
                                    }
                                }
                            }

                            @Override
                            public void onCancel(Object sender) {
                            }
                        });
            }
        };
    }

    private String getCurrFormat() {
        DateControl owner = getOwner(DateControl.class);
        // Null when the group has no date control.
        return owner == null ? null : getFormat(owner);
    }

    protected String getFormat(DateControl control) {
        return control.getDateFormat();
    }

    protected void setFormat(DateControl control, String format) {
        control.setDateFormat(format);
    }

    private static String getShown(String format) {
        if (DzString.isEmpty(format)) {
            return DzResource.getString(R.string.wd_prop_none);
        }
        try {
            // Renders the pattern with the current date in the default locale; for example,
            // "yyyy-MM-dd" gives year-month-day with hyphens between the parts.
            return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
        } catch (IllegalArgumentException e) {
            // SimpleDateFormat throws IllegalArgumentException for a pattern it cannot parse; the
            // raw pattern text is shown instead.
            return format;
        }
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemCommonView) mItemBase).setValue(getShown(getCurrFormat()));
    }
}
