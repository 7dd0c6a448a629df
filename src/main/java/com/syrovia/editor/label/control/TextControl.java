/*
 * The text element of a label, built on the font control, with two stored properties: vertical
 * display and border line width. Drawing and auto-height both pass the shown content through
 * getFinallyShownContent and then lay it out with getLayout. When auto-height is on, updateCache
 * measures the laid-out text at print resolution and writes the result back as the control's size,
 * without creating an undo entry. CREATOR registers the class with the serializer under the tag
 * "Text".
 */
package com.syrovia.editor.label.control;

import android.graphics.Paint;
import android.text.TextUtils;

import com.syrovia.common.DzConfig;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.utils.EditorLength;

/**
 * 文本控件。
 */
public class TextControl extends FontControl {
    /**
     * 竖排显示：每个字符占一行。
     */
    public static final DzProperty pVerDisplay = new DzProperty(TextControl.class, "verDisplay", false, 4138);

    /**
     * 边框线宽（毫米），弧形文本用作圆的线宽。
     */
    public static final DzProperty pLineWidth = new DzProperty(TextControl.class, "lineWidth", 0.0, 4098);

    /**
     * Links the class to the serializer. getTagName gives the element name used in label files.
     * createInstance casts the environment to EnvironmentManager, so any other environment type
     * throws ClassCastException.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(TextControl.class, new DzSerializer.DzSerializeClass() {
        @Override
        public String getTagName() {
            return "Text";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment environment) {
            return new TextControl((EnvironmentManager) environment);
        }
    });

    public TextControl(EnvironmentManager environment) {
        super(environment);
    }

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    @Override
    public String getEmptyContent() {
        return DzConfig.getString(R.string.DzLabelEditor_empty_text_hint);
    }

    public boolean getVerDisplay() {
        return getBoolean(pVerDisplay);
    }

    public boolean setVerDisplay(boolean value) {
        return setBoolean(pVerDisplay, value);
    }

    public float getLineWidth() {
        return getFloat(pLineWidth);
    }

    public boolean setLineWidth(float value) {
        return setFloat(pLineWidth, value);
    }

    public boolean setLineWidth(double value) {
        return setFloat(pLineWidth, value);
    }

    /**
     * 最终绘制的文本；竖排时每个字符（码点）一行。
     */
    protected String getFinallyShownContent(boolean sortChs) {
        String text = getShownContent();
        if (TextUtils.isEmpty(text) || !getVerDisplay()) return text;
        StringBuilder sb = new StringBuilder();
        // Walks the text by code point, not by char, so a surrogate pair stays on one line. i
        // advances by 1 or 2 chars per step.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // Existing line breaks are dropped so they do not produce empty lines. For example,
            // "ab\nc" becomes "a\nb\nc".
            if (cp == '\n' || cp == '\r') continue;
            // The separator goes only between characters, so the result has no leading or trailing
            // newline.
            if (sb.length() > 0) sb.append('\n');
            sb.appendCodePoint(cp);
        }
        return sb.toString();
    }

    /**
     * 反色时以背景色填充控件。
     */
    protected void drawBackground(DrawParams params) {
        // Nothing is painted unless anti-color is on.
        if (!getAntiColor()) return;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The boolean tells getBackgroundColor whether this is a print pass. Only the first
        // returned color fills the control's whole canvas area.
        paint.setColor(getBackgroundColor(params.drawResult == DrawResult.Print)[0]);
        params.canvas.drawRect(0, 0, params.width, params.height, paint);
    }

    @Override
    protected void drawContent(DrawParams params) {
        super.drawContent(params);
        // The background is painted after the base class content and before the text, so the text
        // ends up on top of it.
        drawBackground(params);
        // 空内容显示的提示文字不打印
        if (params.drawResult == DrawResult.Print && isShownContentEmpty()) return;
        String text = getFinallyShownContent(false);
        if (TextUtils.isEmpty(text)) return;
        // The final flag is true only when auto-height is off. updateCache passes false for the
        // same layout.
        TextLayout layout = getLayout(params.paint, text, true, true, true, true, true, true, !getAutoHeight());
        layout.draw(params.canvas, params.paint, 0, 0);
    }

    /**
     * 自动高度时，高度随排版后的文本高度改变。
     */
    @Override
    protected void updateCache(DzProperty property) {
        super.updateCache(property);
        // Skipped when auto-height is off, when the parent arranges this dimension, or when there
        // is no environment to convert units.
        if (!getAutoHeight() || parentArrangeDimension() || getEnvironmentManager() == null) return;
        String text = getFinallyShownContent(false);
        if (TextUtils.isEmpty(text)) return;
        // Measured with the print paint so the height follows the printed output and not the
        // screen zoom.
        TextLayout layout = getLayout(getContentPaint(DrawResult.Print), text, true, true, true, true, true, true, false);
        // Converts layout height in printer dots to millimetres. For example, a maxHeight of 160
        // with scaleY 1 at 203 dpi gives 160 × 25.4 / 203 ≈ 20.02 mm.
        float height = getEnvironmentManager().Printer2MM(layout.maxHeight * layout.scaleY);
        // A zero height is ignored. A value that EditorLength.equals treats as the current height
        // is not written again.
        if (height > 0 && !EditorLength.equals(height, getHeight())) {
            // 计算出的高度不作为一次修改通知（不进入撤销记录），撤销内容后会重新计算
            setValue(isHorizontal() ? pHeight : pWidth, height, false);
            // A fresh CachedParam replaces the old one so values cached for the previous size are
            // not reused.
            cachedParam = new CachedParam();
        }
    }
}
