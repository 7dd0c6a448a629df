package com.syrovia.view.menu;

/**
 * 列表项的样式：直角、圆角卡片、自定义（不加背景）。
 */
public enum ItemMode {
    Rectangle, RoundedRectangle, Customize
}
