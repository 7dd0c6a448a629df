/*
 * Lets the user pick a barcode symbology for the selected barcode controls. Clicking the row
 * builds a fixed list of fifteen types, finds the current type's position in it and passes list
 * and index to the editor's selector manager. On confirmation the chosen index is mapped back
 * through the same list and written to every BarcodeControl among the item's controls.
 * onPropertyChanged copies the owner's current type back into the row, so the shown value follows
 * the model.
 */
package com.syrovia.yinlifun.prop.barcode;

import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzInteger;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.editor.label.manager.global.ISelectorManager;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 条码类型
 */
public class PBarcodeType extends PropertyItem {

    public PBarcodeType(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemCommonView(null, R.string.DzLabelEditor_barcodeType_prop_name, null, true) {
            // Casts the row's itemValue to a barcode type; onPropertyChanged supplies that value
            // through setValue.
            public BarcodeControl.BarcodeType getBarcodeType() {
                return (BarcodeControl.BarcodeType) itemValue;
            }

            @Override
            public void onClick(View v) {
                // List order defines the indices exchanged with the selector: index 0 is CODE128
                // and index 14 is Industrial25. The listener captures this same list, so the index
                // it gets back maps to the same type.
                final List<BarcodeControl.BarcodeType> items = new ArrayList<>();
                items.add(BarcodeControl.BarcodeType.CODE128);
                items.add(BarcodeControl.BarcodeType.CODE39);
                items.add(BarcodeControl.BarcodeType.ITF25);
                items.add(BarcodeControl.BarcodeType.EAN13);
                items.add(BarcodeControl.BarcodeType.EAN8);
                items.add(BarcodeControl.BarcodeType.UPCA);
                items.add(BarcodeControl.BarcodeType.UPCE);
                items.add(BarcodeControl.BarcodeType.ISBN);
                items.add(BarcodeControl.BarcodeType.CODABAR);
                items.add(BarcodeControl.BarcodeType.CODE93);
                items.add(BarcodeControl.BarcodeType.ECODE39);
                items.add(BarcodeControl.BarcodeType.ITF14);
                items.add(BarcodeControl.BarcodeType.ChinaPost);
                items.add(BarcodeControl.BarcodeType.Matrix25);
                items.add(BarcodeControl.BarcodeType.Industrial25);

                final ISelectorManager selectorManager = PBarcodeType.this.getOwner().getEditorManager();
                // indexOf yields -1 when the current type is not in the list, for example when it
                // is null, and that -1 is passed to the selector unchanged.
                int index = items.indexOf(getBarcodeType());
                selectorManager.selectBarcodeType(PBarcodeType.this.getOwner(), R.string.DzLabelEditor_barcodeType_prop_name, items, index, new GlobalManager.OnSelectionListener() {
                    @Override
                    public void onOk(Object owner, Object extraData) {
                        DzInteger newValue = DzInteger.parse(extraData);
                        // A null parse result or an index outside 0..size-1 (15 or more here)
                        // leaves every control untouched.
                        if (newValue != null && newValue.value >= 0 && newValue.value < items.size()) {
                            BarcodeControl.BarcodeType barcodeType = items.get(newValue.value);
                            // In a mixed selection, only BarcodeControl instances are changed and
                            // the other controls are skipped.
                            for (BaseControl control : PBarcodeType.this.getControls()) {
                                if (control instanceof BarcodeControl) {
                                    BarcodeControl barcodeControl = (BarcodeControl) control;
                                    barcodeControl.setBarcodeType(barcodeType);
                                }
                            }
                        }
                    }

                    // Cancelling changes nothing.
                    @Override
                    public void onCancel(Object owner) {
                    }
                });
            }
        };
    }

    /**
     * Requires the owner to be a BarcodeControl, since its type is read directly.
     */
    @Override
    public void onPropertyChanged(int what) {
        ((ItemCommonView) mItemBase).setValue(getOwner(BarcodeControl.class).getBarcodeType());
    }
}
