/*
 * Provides a font-size stepper for font controls. The stepper counts in units of 1000 per entry of
 * the font-pound table, so position i*1000 stands for table entry i. setValue maps a pound value
 * to a table index with FontPoundList.getMatchedIndex, where a negative result means no exact
 * match. onChanged turns a stepper move into a table entry, converts its pound value to
 * millimetres and applies it to every FontControl. Tapping the value opens a picker whose chosen
 * index is applied the same way.
 */
package com.syrovia.yinlifun.prop.font;

import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFloat;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.editor.label.utils.EditorLength;
import com.syrovia.editor.label.utils.FontPoundList;
import com.syrovia.view.menu.ItemIosStepperValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;
import com.syrovia.yinlifun.utils.Utils;

/**
 * 字体大小
 */
public class PFontHeight extends PropertyItem {
    /**
     * Fetched once per item; every index used by the stepper and the picker points into this
     * array.
     */
    private final FontPoundList.FontPoundDesc[] fontPoundDescArray = Utils.getFontPoundDescs();

    public PFontHeight(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemFontPoundValue();
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemFontPoundValue) mItemBase).setValue(getOwner(FontControl.class).getFontPound());
    }

    /**
     * Nudges newValue against the old value, then truncates it to a multiple of step and clamps it
     * to [minValue, maxValue]. With value 3000 and step 1000, newValue 4500 becomes 4499 and then
     * 4000, newValue 1500 becomes 2500 and then 2000, and an equal value gives 0.
     */
    private int getRealValue(int newValue, int value, int minValue, int maxValue, int step) {
        if (newValue < value)
            newValue += step;
        else if (newValue > value)
            newValue = newValue > 0 ? newValue - 1 : newValue - step;
        else
            newValue = 0;
        newValue = newValue / step * step;
        if (newValue < minValue) newValue = minValue;
        if (newValue > maxValue) newValue = maxValue;
        return newValue;
    }

    /**
     * mLength holds the last pound value set, and mActualIndex holds either a table index or the
     * negative no-match code from getMatchedIndex.
     */
    class ItemFontPoundValue extends ItemIosStepperValue {
        protected final EditorLength mLength = new EditorLength();
        protected int mActualIndex = 0;

        public ItemFontPoundValue() {
            // The stepper range runs from 0 to 1000 * (table length - 1), one 1000-unit span per
            // table entry.
            super(null, R.string.DzLabelEditor_fontSize_prop_name, 0, 0, 1000 * Math.round(fontPoundDescArray.length - 1), true);
        }

        public void setValue(float value) {
            // An unchanged value, as judged by DzFloat.equals with 2, skips the work, so repeated
            // onPropertyChanged calls don't reset the stepper.
            if (!DzFloat.equals(mLength.value, value, 2)) {
                mLength.value = value;
                int index = FontPoundList.getMatchedIndex(value);
                mActualIndex = index;
                // An exact match at index i gives position i*1000; -1 gives 1000; any other
                // negative -k gives (k-1)*1000, so -4 gives 3000.
                if (index >= 0) {
                    super.setValue(index * 1000);
                } else if (index == -1) {
                    super.setValue(1000);
                } else {
                    super.setValue((-index - 1) * 1000);
                }

                refreshView();
            }
        }

        @Override
        protected Object getShownValue() {
            // A matched entry shows its table text, with " pt" added when the language id is "en";
            // an unmatched value shows the raw pound value with one decimal.
            if (mActualIndex >= 0) {
                String shown = fontPoundDescArray[mActualIndex].toString();
                if (DzString.equals(DzApplication.getActualLanguage().langID, "en")) {
                    shown += " pt";
                }
                return shown;
            } else {
                return DzFloat.toString(mLength.value, 1);
            }
        }

        @Override
        protected void onChanged(View v, int newValue, int oldValue) {
            int realValue = PFontHeight.this.getRealValue(newValue, oldValue, 0, 1000 * (fontPoundDescArray.length - 1), 1000);
            int index = realValue / 1000;

            // Without an exact match, the negative code picks a table entry by direction, and the
            // result is clamped at 0. For example, -4 becomes 3 when newValue is below oldValue
            // and 2 otherwise.
            if (mActualIndex < 0) {
                if (newValue < oldValue) {
                    mActualIndex = -mActualIndex - 1;
                } else {
                    mActualIndex = -mActualIndex - 2;
                }

                if (mActualIndex < 0)
                    mActualIndex = 0;
            } else {
                mActualIndex = index;
            }

            // Calling setValue first updates the row to the chosen entry before the controls
            // change.
            float fontPound = fontPoundDescArray[mActualIndex].mPound;
            setValue(fontPound);

            // Pound2MM converts the pound value to millimetres, the unit setFontHeight receives.
            float fontHeight = FontPoundList.Pound2MM(fontPound);
            for (BaseControl control : PFontHeight.this.getControls()) {
                if (control instanceof FontControl) {
                    FontControl fontControl = (FontControl) control;
                    fontControl.setFontHeight(fontHeight);
                }
            }
        }

        @Override
        protected void onValueClick(View v) {
            // The picker returns extraData, which is unboxed as an index into fontPoundDescArray
            // and applied to every FontControl in the item.
            FontControl control = PFontHeight.this.getOwner(FontControl.class);
            control.getGlobalManager().selectFontHeight(control, new GlobalManager.OnSelectionListener() {
                @Override
                public void onOk(Object owner, Object extraData) {
                    for (BaseControl control : PFontHeight.this.getControls()) {
                        if (control instanceof FontControl) {
                            int value = (int) extraData;
                            float fontPound = fontPoundDescArray[value].mPound;

                            float fontHeight = FontPoundList.Pound2MM(fontPound);
                            FontControl fontControl = (FontControl) control;
                            fontControl.setFontHeight(fontHeight);
                        }
                    }
                }

                // Cancelling leaves the font size unchanged.
                @Override
                public void onCancel(Object owner) {
                }
            });
        }
    }
}
