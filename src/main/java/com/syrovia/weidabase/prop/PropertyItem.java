package com.syrovia.weidabase.prop;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.view.menu.ItemBase;

import java.util.List;

/**
 * One entry of the property panel. A subclass builds mItemBase, the row that shows and edits the
 * value, and refreshes it in onPropertyChanged.
 */
public abstract class PropertyItem {
    protected final PropertyGroup mGroup;
    protected ItemBase mItemBase;

    public PropertyItem(PropertyGroup owner) {
        mGroup = owner;
        owner.mAllItems.add(this);
    }

    public BaseControl getOwner() {
        return mGroup.getOwner();
    }

    /**
     * The first control, when it is a T; otherwise the first control of the group that is one.
     */
    public <T extends BaseControl> T getOwner(Class<T> cls) {
        BaseControl owner = getOwner();
        if (cls.isInstance(owner)) {
            return cls.cast(owner);
        }
        for (BaseControl control : getControls()) {
            if (cls.isInstance(control)) {
                return cls.cast(control);
            }
        }
        return null;
    }

    public List<BaseControl> getControls() {
        return mGroup.getControls();
    }

    public ItemBase getItemBase() {
        return mItemBase;
    }

    public String getFooterHint() {
        return null;
    }

    public void onPropertyChanged(int what) {
    }
}
