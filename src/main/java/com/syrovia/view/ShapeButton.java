/*
 * A button that inflates a layout where a text label and a leading icon sit on a content layout
 * whose background gives the shape. The constructor applies the ShapeButton styleable attributes
 * once. After that, the public setters change the same three child views.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 自定义可设置形状的按钮组件
 */
public class ShapeButton extends LinearLayout {
    private TextView buttonName;
    private ImageView beginIcon;
    private RelativeLayout contentLayout;

    public ShapeButton(Context context) {
        this(context, null);
    }

    public ShapeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.shape_button, this, true);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        buttonName = (TextView) findViewById(R.id.buttonName);
        beginIcon = (ImageView) findViewById(R.id.icon_begin);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShapeButton, defStyle, 0);
        // Only attributes present in XML are visited, in XML order; anything unset keeps the
        // inflated layout's look.
        int index = a.getIndexCount();
        for (int i = 0; i < index; i++) {
            int attr = a.getIndex(i);
            if(attr == R.styleable.ShapeButton_buttonName){
                buttonName.setText(a.getString(attr));
            }else if(attr == R.styleable.ShapeButton_beginIcon){
                beginIcon.setImageResource(a.getResourceId(attr, 0));
            }else if(attr == R.styleable.ShapeButton_contentBackground) {
                contentLayout.setBackgroundResource(a.getResourceId(attr, 0));
            }else if(attr == R.styleable.ShapeButton_beginIconTintColor){
                // The tint replaces the icon's colors with one color, falling back to black when
                // the attribute holds no color.
                beginIcon.setColorFilter(a.getColor(attr, Color.BLACK));
            }else if(attr == R.styleable.ShapeButton_buttonNameTextColor){
                buttonName.setTextColor(a.getColor(attr, Color.BLACK));
            }
        }
        a.recycle();
    }

    /**
     * This takes a drawable resource id and styles the inner content layout, not this
     * LinearLayout; it overloads View.setBackground(Drawable) rather than overriding it.
     */
    public void setBackground(int id){
        contentLayout.setBackgroundResource(id);
    }

    /**
     * 设置按钮文案
     */
    public void setText(Object text) {
        // Accepts any Object and leaves to DzView.setViewContent how it ends up on the label.
        DzView.setViewContent(buttonName, text);
    }

    /**
     * 设置按钮文案颜色
     */
    public void setTextColor(int colorRes) {
        // The value goes straight to TextView.setTextColor, so it must already be a resolved color
        // int, not a resource id.
        buttonName.setTextColor(colorRes);
    }

    /**
     * 设置button图标着色颜色
     */
    public void setBeginIconTintColor(int colorId) {
        // Like setTextColor, this expects a color int; setColorFilter applies it in SRC_ATOP mode
        // over the icon.
        beginIcon.setColorFilter(colorId);
    }

    /**
     * Expects View.VISIBLE, INVISIBLE or GONE; GONE also frees the icon's space in the layout.
     */
    public void setBeginIconVisibility(int visibility) {
        beginIcon.setVisibility(visibility);
    }
}
