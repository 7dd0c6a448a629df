/*
 * Shows the first font control's font name and lets the user replace it. A tap passes that control
 * and its current name to selectFont. The listener applies a returned String to every font control
 * in the group. A cancel leaves the controls as they were. onPropertyChanged puts the first font
 * control's name back in the row, so it follows changes made elsewhere.
 */
package com.syrovia.weidabase.prop.font;

import android.view.View;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

/**
 * Font name. A tap asks the global manager to pick a font; the picked name goes to every font
 * control of the selection.
 */
public class PFontName extends PropertyItem {

    public PFontName(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemCommonView(null, R.string.wd_font_name_prop_name, getCurrFontName(), true) {
            @Override
            public void onClick(View v) {
                FontControl control = PFontName.this.getOwner(FontControl.class);
                // Without a font control or a global manager there is no picker to open, so the
                // tap does nothing.
                if (control == null || control.getGlobalManager() == null) {
                    return;
                }
                control.getGlobalManager().selectFont(control, control.getFontName(), new GlobalManager.OnSelectionListener() {
                    @Override
                    public void onOk(Object sender, Object value) {
                        // Any result that is not a String, null included, is ignored.
                        if (!(value instanceof String)) {
                            return;
                        }
                        for (BaseControl ctrl : PFontName.this.getControls()) {
                            if (ctrl instanceof FontControl) {
                                ((FontControl) ctrl).setFontName((String) value);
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

    private String getCurrFontName() {
        FontControl owner = getOwner(FontControl.class);
        // Null when the group has no font control, and the row is then given null as its value.
        return owner == null ? null : owner.getFontName();
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemCommonView) mItemBase).setValue(getCurrFontName());
    }
}
