package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.util.StateSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrovia.view.R;

/**
 * 按状态（禁用、按下、获得焦点、选中、普通）给图片着色的 ImageView。着色色为 0 表示不着色。
 */
public class IOSImageView extends AppCompatImageView implements IOSStyleView {
    protected int lightingColorNormal;
    protected int lightingColorPressed;
    protected int lightingColorFocused;
    protected int lightingColorSelected;
    protected int lightingColorDisabled;
    private int lightingColorCurrent = -1;

    public IOSImageView(Context context) {
        this(context, null);
    }

    public IOSImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IOSImageView);
        lightingColorNormal = a.getColor(R.styleable.IOSImageView_lightingColorNormal, res.getColor(R.color.iOS_lightingColorNormal, null));
        lightingColorPressed = a.getColor(R.styleable.IOSImageView_lightingColorPressed, res.getColor(R.color.iOS_lightingColorPressed, null));
        lightingColorFocused = a.getColor(R.styleable.IOSImageView_lightingColorFocused, res.getColor(R.color.iOS_lightingColorFocused, null));
        lightingColorSelected = a.getColor(R.styleable.IOSImageView_lightingColorSelected, res.getColor(R.color.iOS_lightingColorSelected, null));
        lightingColorDisabled = a.getColor(R.styleable.IOSImageView_lightingColorDisabled, res.getColor(R.color.iOS_lightingColorDisabled, null));
        a.recycle();
    }

    /**
     * 按颜色各通道相乘的滤镜；0 为不着色（null）。
     */
    /**
     * The lighting colour for a drawable state: disabled, then pressed, focused, selected and
     * finally normal. A pressed, focused or selected colour of 0 falls through to the next state;
     * the disabled colour is used even when it is 0. IOSTextView uses it too.
     */
    public static int selectLightingColor(int[] states, int disabled, int pressed, int focused, int selected, int normal) {
        if (!StateSet.stateSetMatches(ENABLED_STATE_SET, states))
            return disabled;
        if (pressed != 0 && StateSet.stateSetMatches(PRESSED_STATE_SET, states))
            return pressed;
        if (focused != 0 && StateSet.stateSetMatches(FOCUSED_STATE_SET, states))
            return focused;
        if (selected != 0 && StateSet.stateSetMatches(SELECTED_STATE_SET, states))
            return selected;
        return normal;
    }

    public static ColorFilter obtainColorFilter(int color) {
        return color == 0 ? null : new LightingColorFilter(color | 0xFF000000, 0);
    }

    /**
     * 两个颜色各通道相乘（c2 为 0 时返回 c1）。
     */
    public static int colorProduct(int c1, int c2) {
        if (c2 == 0) {
            return c1;
        }
        return Color.argb(Color.alpha(c1),
                Color.red(c1) * Color.red(c2) / 255,
                Color.green(c1) * Color.green(c2) / 255,
                Color.blue(c1) * Color.blue(c2) / 255);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] states = getDrawableState();
        int lightingColor = selectLightingColor(states, lightingColorDisabled, lightingColorPressed,
                lightingColorFocused, lightingColorSelected, lightingColorNormal);
        if (lightingColor != lightingColorCurrent) {
            lightingColorCurrent = lightingColor;
            setColorFilter(obtainColorFilter(lightingColor));
        }
    }
}
