/*
 * Plain holder for a control's position, size and font settings.
 */
package com.syrovia.yinlifun.model;

public class ControlProperty {

    public float x;
    public float y;
    public float width;
    public float height;
    public float fontSize;
    public int fontType;
    public String fontName;

}
