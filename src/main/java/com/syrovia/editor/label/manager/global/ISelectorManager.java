/*
 * Selection screens used while editing. Each receives the control being edited. The list selectors
 * share one shape: current value, candidate items and the selected index. The boolean methods
 * report through OnSelectionListener.
 */
package com.syrovia.editor.label.manager.global;

import android.net.Uri;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.GlobalManager;

/**
 * 编辑时各种选择界面的提供者。
 */
public interface ISelectorManager {
    boolean selectIterable(BaseControl control, Object value, Iterable<?> data, int selected, GlobalManager.OnSelectionListener listener);

    boolean selectBarcodeType(BaseControl control, Object value, Iterable<?> data, int selected, GlobalManager.OnSelectionListener listener);

    boolean selectContentInputType(BaseControl control, Object value, Iterable<?> data, int selected, GlobalManager.OnSelectionListener listener);

    boolean selectItemBase(BaseControl control, Object value, Iterable<?> data, int selected, GlobalManager.OnSelectionListener listener);

    boolean selectLogo(BaseControl control, GlobalManager.OnSelectionListener listener);

    boolean selectBitmap(BaseControl control, GlobalManager.OnSelectionListener listener);

    boolean selectDataFile(BaseControl control, String filterName, GlobalManager.OnSelectionListener listener);

    /**
     * Unlike the others, this takes an image Uri directly and returns nothing.
     */
    void selectItemImage(BaseControl control, Uri uri);
}
