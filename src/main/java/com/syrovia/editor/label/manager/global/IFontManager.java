package com.syrovia.editor.label.manager.global;

import android.graphics.Typeface;

import com.syrovia.editor.label.control.BaseControl;

/**
 * 字体的提供者。
 */
public interface IFontManager {
    /**
     * 获取指定名称的字体，找不到时返回 null。
     */
    Typeface getFontTypeface(BaseControl control, String fontName);
}
