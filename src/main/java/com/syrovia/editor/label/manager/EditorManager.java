/*
 * Joins content input, selection and scanning into one editor service. IContentManager.Helper gets
 * it from a control to start content input.
 */
package com.syrovia.editor.label.manager;

import com.syrovia.editor.label.manager.global.IContentManager;
import com.syrovia.editor.label.manager.global.IScannerManager;
import com.syrovia.editor.label.manager.global.ISelectorManager;

/**
 * 编辑界面的服务：内容输入、各种选择、扫描、表格操作。由编辑界面实现。
 */
public interface EditorManager extends IContentManager, ISelectorManager, IScannerManager {
    void changeCellType();

    boolean onItemClick(int position, Object value);

    void tableSetting(int type);
}
