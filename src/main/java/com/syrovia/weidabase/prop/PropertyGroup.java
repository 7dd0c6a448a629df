package com.syrovia.weidabase.prop;

import com.syrovia.editor.label.control.BaseControl;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the property panel: the items created on it, for the controls they edit. An item
 * adds itself to mAllItems when it is created.
 */
public class PropertyGroup {
    public final List<PropertyItem> mAllItems = new ArrayList<>();
    public String mHeaderHint;
    public String mFooterHint;

    protected final List<BaseControl> mControls;

    public PropertyGroup(List<BaseControl> controls) {
        mControls = controls != null ? controls : new ArrayList<>();
    }

    public PropertyGroup(BaseControl control) {
        mControls = new ArrayList<>();
        if (control != null) {
            mControls.add(control);
        }
    }

    /**
     * The first control is the one whose values the items show.
     */
    public BaseControl getOwner() {
        return mControls.isEmpty() ? null : mControls.get(0);
    }

    public List<BaseControl> getControls() {
        return mControls;
    }

    /**
     * Passes the change on to every item; what 2 asks each item to show its current value.
     */
    public void onPropertyChanged(int what) {
        for (PropertyItem item : new ArrayList<>(mAllItems)) {
            item.onPropertyChanged(what);
        }
    }
}
