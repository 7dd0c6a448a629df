/*
 * Draws text along a circular arc inside the control's box, with an optional ring outline. The
 * constructor converts every millimetre size to printer units through env and turns the text into
 * a single line. draw centres a circle in the box and strokes it when the line width is positive.
 * It then builds a half-circle path whose radius and direction depend on the alignment, and
 * centres the text along that path.
 */
package com.syrovia.editor.label.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.manager.EnvironmentManager;

/**
 * 弧形文本的排版：在控件内切圆上绘制圆框（线宽大于 0 时），文本沿圆弧居中排列。
 * 外侧对齐（0）时文本沿上半圆、字头朝外；内侧对齐（1）时沿下半圆、字头朝向圆心。
 */
public class ArcTextLayout extends FontControl.TextLayout {
    protected final String mText;
    protected final float mLineWidth;
    protected final float mWidth;
    protected final float mHeight;
    protected final float mFontHeight;
    protected final int mArcAlignment;

    public ArcTextLayout(EnvironmentManager env, Paint paint, String text, float charSpace, float lineSpace, float lineWidth,
                         float width, float height, float fontHeight, int arcAlignment, boolean antiColor) {
        super(env, paint, text, charSpace, lineSpace, FontControl.AutoReturnMode.None, BaseControl.HorizontalAlignment.Left,
                BaseControl.VerticalAlignment.Top, 0, 0);
        // Newlines become spaces and carriage returns are dropped, so "A\r\nB" becomes "A B". Null
        // becomes "", and then draw stops after the ring.
        mText = text == null ? "" : text.replace('\n', ' ').replace("\r", "");
        mLineWidth = env.MM2Printer(lineWidth);
        mWidth = env.MM2Printer(width);
        mHeight = env.MM2Printer(height);
        mFontHeight = env.MM2Printer(fontHeight);
        mArcAlignment = arcAlignment;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float x, float y) {
        float cx = x + mWidth / 2, cy = y + mHeight / 2;
        // Half the stroke width is taken off so the stroke stays inside the box. For example, a 40
        // x 30 box with a line width of 2 gives r = 15 - 1 = 14, so the outer edge of the stroke
        // sits at 15.
        float r = Math.min(mWidth, mHeight) / 2 - mLineWidth / 2;
        if (r <= 0) return;
        // Separate copies of the paint are styled so the caller's paint keeps its own style,
        // stroke width and text size.
        Paint circlePaint = new Paint(paint);
        if (mLineWidth > 0) {
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(mLineWidth);
            canvas.drawCircle(cx, cy, r, circlePaint);
        }
        if (TextUtils.isEmpty(mText)) return;

        Paint textPaint = new Paint(paint);
        textPaint.setStyle(Paint.Style.FILL);
        if (mFontHeight > 0) textPaint.setTextSize(mFontHeight);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // This is the radius of the ring's inner edge. Text is laid out inside it, so glyphs never
        // overlap the stroke.
        float inner = r - mLineWidth / 2;
        Path path = new Path();
        float baseRadius;
        if (mArcAlignment == 1) {
            // Inside alignment: the baseline is pulled in by the descent so descenders stay inside
            // the ring. Starting at 180 degrees with a sweep of -180 runs left to right through
            // the bottom, which puts the glyph tops toward the centre.
            baseRadius = inner - fm.descent;
            if (baseRadius <= 0) return;
            path.addArc(new RectF(cx - baseRadius, cy - baseRadius, cx + baseRadius, cy + baseRadius), 180, -180);
        } else {
            // ascent is negative, so adding it shrinks the radius until ascenders clear the ring.
            // A sweep of +180 runs left to right over the top, so the glyph tops face outward.
            baseRadius = inner + fm.ascent;
            if (baseRadius <= 0) return;
            path.addArc(new RectF(cx - baseRadius, cy - baseRadius, cx + baseRadius, cy + baseRadius), 180, 180);
        }
        // The path is a half circle of length pi*r. With r = 10 the arc is about 31.4; a text 20
        // wide then gets an offset of 5.7 and sits centred. Text longer than the arc starts at
        // offset 0.
        float arcLength = (float) (Math.PI * baseRadius);
        float textWidth = textPaint.measureText(mText);
        canvas.drawTextOnPath(mText, path, Math.max(0, (arcLength - textWidth) / 2), 0, textPaint);
    }
}
