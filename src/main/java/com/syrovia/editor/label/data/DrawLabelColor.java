/*
 * A plain holder with public mutable fields; EnvironmentManager.drawLabelColorList keeps a list of
 * these.
 */
package com.syrovia.editor.label.data;

/**
 * 标签上的一条颜色区域（色带或标签颜色）：颜色，以及横向的起点和宽度（毫米）。
 */
public class DrawLabelColor {
    public int color;
    public float left;
    public float width;
}
