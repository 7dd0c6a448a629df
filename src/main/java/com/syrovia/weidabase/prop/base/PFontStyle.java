/*
 * Edits the bold, italic and underline bits of font controls through a row of three toggle images,
 * where image i stands for sStyleBits[i]. The starting selection lists the indexes whose bit is
 * set in the group's first font control. A click turns the new selection back into a bit mask,
 * which replaces just those three bits on every font control of the group. onPropertyChanged
 * rebuilds the selection from the first font control.
 */
package com.syrovia.weidabase.prop.base;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.view.menu.ItemSeparateImageValue;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Font style: bold, italic and underline, each on or off. The selected images are the style bits
 * that are set.
 */
public class PFontStyle extends PropertyItem {
    /**
     * Style bit of each image, in image order.
     */
    private static final int[] sStyleBits = {FontControl.FontStyleBold, FontControl.FontStyleItalic, FontControl.FontStyleUnderline};

    public PFontStyle(PropertyGroup owner) {
        super(owner);
        List<Integer> imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.property_font_bold);
        imageResIds.add(R.drawable.property_font_italic);
        imageResIds.add(R.drawable.property_font_underline);

        mItemBase = new ItemSeparateImageValue(R.string.wd_font_style_prop_name, imageResIds, getSelectedIndexes()) {
            @Override
            public void onClick(List<Integer> newValueIndexes) {
                // Builds the mask from the clicked indexes; for example, indexes [0, 2] give Bold
                // | Underline. Null or out-of-range indexes add no bit, so a null list clears all
                // three styles.
                int setBits = 0;
                if (newValueIndexes != null) {
                    for (Integer index : newValueIndexes) {
                        if (index != null && index >= 0 && index < sStyleBits.length) {
                            setBits |= sStyleBits[index];
                        }
                    }
                }
                // Only the three shown bits change; any other bit of each control's style stays.
                int shownBits = 0;
                for (int bit : sStyleBits) {
                    shownBits |= bit;
                }
                for (BaseControl control : PFontStyle.this.getControls()) {
                    if (control instanceof FontControl) {
                        FontControl fontControl = (FontControl) control;
                        // For example, a style with bold and one unshown bit set, given the
                        // selection [1], loses bold and gains italic, and the unshown bit is kept.
                        fontControl.setFontStyle((fontControl.getFontStyle() & ~shownBits) | setBits);
                    }
                }
            }
        };
    }

    private List<Integer> getSelectedIndexes() {
        List<Integer> selected = new ArrayList<>();
        FontControl owner = getOwner(FontControl.class);
        // With no font control the style counts as 0, so no image starts selected.
        int style = owner == null ? 0 : owner.getFontStyle();
        for (int i = 0; i < sStyleBits.length; ++i) {
            // sStyleBits and the image list share one order, so the index of each set bit is the
            // index of its image.
            if ((style & sStyleBits[i]) != 0) {
                selected.add(i);
            }
        }
        return selected;
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateImageValue) mItemBase).setSelectedIndex(getSelectedIndexes());
    }
}
