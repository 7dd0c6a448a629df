/*
 * Text view that tints its text color and compound drawables with a lighting color chosen from the
 * current drawable state. The constructor reads five per-state colors from the IOSImageView
 * styleable, falling back to library color resources. The text-color and drawable setters record
 * the untinted color, mutate the drawables and call refreshDrawableState. That call clears the
 * cached lighting color, so drawableStateChanged applies the tint again. Choosing the color,
 * building the filter and multiplying colors are done by static helpers on IOSImageView.
 */
package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.syrovia.view.DzMarqueeView;
import com.syrovia.view.R;

/**
 * iOS风格的文本视图。
 * <p>
 * 根据控件的状态对文本和图标进行配色处理。
 */
public class IOSTextView extends DzMarqueeView implements IOSStyleView {

    /** 是否允许根据控件的状态进行颜色渲染。 */
    protected boolean drawableStateChangeable = true;
    /** 原始的文本颜色。 */
    protected int currentTextColor;
    /** 当前控件的渲染颜色。 */
    protected int lightingColorCurrent = 0;
    /** “弹起时”控件的渲染颜色。 */
    protected int lightingColorNormal;
    /** “按下时”控件的渲染颜色。 */
    protected int lightingColorPressed;
    /** “焦点获取时”控件的渲染颜色。 */
    protected int lightingColorFocused;
    /** “选定时”控件的渲染颜色。 */
    protected int lightingColorSelected;
    /** “禁用时”控件的渲染颜色。 */
    protected int lightingColorDisabled;

    public IOSTextView(Context context) {
        this(context, null);
    }

    public IOSTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes come from the IOSImageView styleable, so the same XML attribute names
        // configure both views; each missing attribute falls back to its library color resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IOSImageView);
        Resources res = context.getResources();

        int color;
        color = res.getColor(R.color.iOS_lightingColorNormal);
        lightingColorNormal = a.getColor(R.styleable.IOSImageView_lightingColorNormal, color);
        color = res.getColor(R.color.iOS_lightingColorPressed);
        lightingColorPressed = a.getColor(R.styleable.IOSImageView_lightingColorPressed, color);
        color = res.getColor(R.color.iOS_lightingColorFocused);
        lightingColorFocused = a.getColor(R.styleable.IOSImageView_lightingColorFocused, color);
        color = res.getColor(R.color.iOS_lightingColorSelected);
        lightingColorSelected = a.getColor(R.styleable.IOSImageView_lightingColorSelected, color);
        color = res.getColor(R.color.iOS_lightingColorDisabled);
        lightingColorDisabled = a.getColor(R.styleable.IOSImageView_lightingColorDisabled, color);

        a.recycle();

        // Passes the inflated text colors back through the overriding setter, so a non-stateful
        // list is recorded as currentTextColor and the first tint pass runs.
        setTextColor(getTextColors());
    }

    /** 获取“弹起时”控件的渲染颜色。 */
    public int getLightingColorNormal() {
        return lightingColorNormal;
    }

    /** 设置“弹起时”控件的渲染颜色。 */
    public void setLightingColorNormal(int newColor) {
        // Only a real change calls drawableStateChanged; the tint is applied again only if the
        // color chosen for the current state differs from lightingColorCurrent.
        if (lightingColorNormal != newColor) {
            lightingColorNormal = newColor;
            drawableStateChanged();
        }
    }

    /** 获取“按下时”控件的渲染颜色。 */
    public int getLightingColorPressed() {
        return lightingColorPressed;
    }

    /** 设置“按下时”控件的渲染颜色。 */
    public void setLightingColorPressed(int newColor) {
        if (lightingColorPressed != newColor) {
            lightingColorPressed = newColor;
            drawableStateChanged();
        }
    }

    /** 获取“焦点获取时”控件的渲染颜色。 */
    public int getLightingColorFocused() {
        return lightingColorFocused;
    }

    /** 设置“焦点获取时”控件的渲染颜色。 */
    public void setLightingColorFocused(int newColor) {
        if (lightingColorFocused != newColor) {
            lightingColorFocused = newColor;
            drawableStateChanged();
        }
    }

    /** 获取“选定时”控件的渲染颜色。 */
    public int getLightingColorSelected() {
        return lightingColorSelected;
    }

    /** 设置“选定时”控件的渲染颜色。 */
    public void setLightingColorSelected(int newColor) {
        if (lightingColorSelected != newColor) {
            lightingColorSelected = newColor;
            drawableStateChanged();
        }
    }

    /** 获取“禁用时”控件的渲染颜色。 */
    public int getLightingColorDisabled() {
        return lightingColorDisabled;
    }

    /** 设置“禁用时”控件的渲染颜色。 */
    public void setLightingColorDisabled(int newColor) {
        if (lightingColorDisabled != newColor) {
            lightingColorDisabled = newColor;
            drawableStateChanged();
        }
    }

    /**
     * 设置文本的原始颜色；
     * 该颜色会根据控件的状态和对应的渲染颜色进行着色处理。
     */
    @Override
    public void setTextColor(int newColor) {
        super.setTextColor(newColor);
        // Stores the untinted base color that drawableStateChanged multiplies by the lighting
        // color; the tinted result is written through super, so this field keeps the base.
        currentTextColor = newColor;
        refreshDrawableState();
    }

    /** 设置文本颜色列表。如果该颜色列表未按控件的状态配置，则会根据控件的状态对控件进行配色加工处理。 */
    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        // A stateful list already varies by state, so it keeps its own colors and currentTextColor
        // keeps its previous value; only a non-stateful list's default color becomes the base to
        // tint.
        if (colors != null && !colors.isStateful()) {
            currentTextColor = colors.getDefaultColor();
        }
        refreshDrawableState();
    }

    /** 设置控件四周的图标资源。如果配置了图标资源，则会根据控件的状态对控件和图标进行配色加工处理。 */
    @Override
    public void setCompoundDrawables(
            Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each drawable is mutated before it is stored, so the color filter set later affects this
        // instance and not others sharing its constant state; null sides pass through unchanged.
        super.setCompoundDrawables(
                left != null ? left.mutate() : left, top != null ? top.mutate() : top,
                right != null ? right.mutate() : right, bottom != null ? bottom.mutate() : bottom);
        refreshDrawableState();
    }

    /** 设置控件四周的图标资源。如果配置了图标资源，则会根据控件的状态对控件和图标进行配色加工处理。 */
    @Override
    public void setCompoundDrawablesRelative(
            Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(
                start != null ? start.mutate() : start, top != null ? top.mutate() : top,
                end != null ? end.mutate() : end, bottom != null ? bottom.mutate() : bottom);
        refreshDrawableState();
    }

    /** 刷新渲染。通过重设渲染颜色，以实现刷新。 */
    @Override
    public void refreshDrawableState() {
        // Resetting the cache makes the next drawableStateChanged see a different color and apply
        // the tint again, for example after a new base text color; a selected lighting color of 0
        // still matches the reset value.
        lightingColorCurrent = 0;
        super.refreshDrawableState();
    }


    /**
     * When false, drawableStateChanged stops after the superclass call, and the tint applied last
     * stays in place.
     */
    public void setDrawableStateChangeable(boolean changeable) {
        drawableStateChangeable = changeable;
    }

    public boolean isDrawableStateChangeable() {
        return drawableStateChangeable;
    }

    /**
     * 对控件及控件的图标进行着色处理。
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!isDrawableStateChangeable())
            return;

        int[] states = getDrawableState();
        // Picks one of the five configured colors for the state set;
        // IOSImageView.selectLightingColor decides which state wins when several apply.
        int lightingColor = IOSImageView.selectLightingColor(states, lightingColorDisabled, lightingColorPressed,
                lightingColorFocused, lightingColorSelected, lightingColorNormal);

        // Skips all work when the chosen color equals the one applied last.
        if (lightingColor != lightingColorCurrent) {
            lightingColorCurrent = lightingColor;

            ColorFilter cf = IOSImageView.obtainColorFilter(lightingColor);

            ColorStateList colors = getTextColors();
            // Only a non-stateful text color is tinted: currentTextColor times the lighting color
            // is set through super, which leaves the untinted base in place for the next pass.
            if (colors == null || !colors.isStateful())
                super.setTextColor(IOSImageView.colorProduct(currentTextColor, lightingColor));

            Drawable[] drawables = getCompoundDrawables();
            if (drawables != null && drawables.length > 0) {
                for (Drawable drawable : drawables) {
                    // Stateful drawables are skipped; all other sides share one filter built for
                    // the lighting color.
                    if (drawable != null && !drawable.isStateful())
                        drawable.setColorFilter(cf);
                }
            }
        }
    }
}
