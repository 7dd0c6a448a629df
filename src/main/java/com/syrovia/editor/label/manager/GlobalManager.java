/*
 * App-wide editor services. It adds label-name checks and font and font-height pickers to font
 * lookup. Pickers report back through OnSelectionListener, and OnScannerListener is the callback
 * for IScannerManager.scan.
 */
package com.syrovia.editor.label.manager;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.global.IFontManager;

/**
 * 应用级的编辑器服务：标签名称、字体。由应用的全局管理器实现。
 */
public interface GlobalManager extends IFontManager {
    interface OnSelectionListener {
        void onOk(Object sender, Object value);

        void onCancel(Object sender);
    }

    interface OnScannerListener {
        void onOk(Object result);
    }

    /**
     * 获取第一个未被使用的标签名称。
     */
    String getFirstUnusedName(BaseControl control);

    boolean isLabelNameUsed(BaseControl control, String name);

    boolean selectFont(BaseControl control, String currFontName, OnSelectionListener listener);

    boolean selectFontHeight(BaseControl control, OnSelectionListener listener);
}
