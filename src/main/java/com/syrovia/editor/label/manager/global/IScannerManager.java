/*
 * The scan result is delivered through GlobalManager.OnScannerListener.onOk.
 */
package com.syrovia.editor.label.manager.global;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.GlobalManager;

/**
 * 扫描输入的提供者。
 */
public interface IScannerManager {
    boolean scan(BaseControl control, GlobalManager.OnScannerListener listener);
}
