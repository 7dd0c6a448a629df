package com.syrovia.editor.label.manager;

/**
 * 标签编辑器中的管理器（标记接口）。
 */
public interface Manager {
}
