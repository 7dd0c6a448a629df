/*
 * Lays out a string for drawing inside an optional box and then paints it. The constructor splits
 * the text into logical lines and finds each line's direction. It can wrap them with StaticLayout,
 * then measures the resulting physical lines. While the content overflows, it shrinks the paint's
 * text size in 5% steps down to a minimum. It then records overall scale factors for any remaining
 * overflow, positions each line for horizontal alignment (stretching justified lines) and computes
 * the vertical offset, all of which draw replays. Extra character spacing is made by inserting
 * no-break spaces widened with ScaleXSpan, and these are trimmed from line ends.
 */
package com.syrovia.view.autoScaleTextView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.syrovia.common.DzString;

import java.util.ArrayList;

public class TextLayout {

    /**
     * Physical lines in draw order; the constructor fills this list and clears it on each shrink
     * pass.
     */
    final ArrayList<PhysicalLine> lines = new ArrayList<>();
    /**
     * Text size chosen after any shrinking; draw sets the paint to this size so the stored widths
     * match.
     */
    public final float textSize;
    /**
     * These hold the widest line's width and the total content height at the final size, not the
     * box limits.
     */
    public final float maxWidth;
    public final float maxHeight;

    /**
     * Uniform factors of at most 1 that draw applies to squeeze content still overflowing the box
     * at the final size; 1 when there is no limit or no overflow.
     */
    public final float scaleX;
    public final float scaleY;

    /**
     * Offset from the box top for middle or bottom alignment; baseline is the distance from a
     * line's top to its baseline.
     */
    public final float topSpace;
    public final float baseline;

    public TextLayout(Paint paint, String text, float minTextSize, float spaceWidth, float lineSpacing, boolean autoReturn, int horAlignment, int verAlignment, float maxWidth, float maxHeight) {
        TextPaint textPaint;
        // A TextPaint argument is used directly, so the shrink loop below changes its text size;
        // any other Paint is copied first.
        if (paint instanceof TextPaint) {
            textPaint = (TextPaint) paint;
        } else {
            textPaint = new TextPaint(paint);
        }

        // Each limit counts only from 0.001 up to Float.MAX_VALUE; zero, negatives, NaN and
        // infinity turn the feature off. Example: a width of 0 means unbounded, so StaticLayout
        // gets Integer.MAX_VALUE.
        boolean isAutoScale = minTextSize >= 0.001F && minTextSize <= Float.MAX_VALUE;      // Auto zoom adaptive
        boolean isHaveWidth = maxWidth >= 0.001F && maxWidth <= Float.MAX_VALUE;                    // Is there a set width
        float textMaxWidth = isHaveWidth ? maxWidth : Float.MAX_VALUE;                              // 最大宽度
        int textMaxWidthInt = isHaveWidth ? (int) Math.ceil(maxWidth) : Integer.MAX_VALUE;          // 最大宽度（整型）
        boolean isHaveHeight = maxHeight >= 0.001F && maxHeight <= Float.MAX_VALUE;                 // Is there a set height
        float textMaxHeight = isHaveHeight ? maxHeight : Float.MAX_VALUE;                           // 最大高度
        boolean isHaveSpaceW = spaceWidth >= 0.001F && spaceWidth <= Float.MAX_VALUE;               // Do you need extra character spacing
        float textSpaceWidth = isHaveSpaceW ? spaceWidth : 0;                                       // 额外文字间距
        boolean isHaveLineSpace = lineSpacing >= 0.001F && lineSpacing <= Float.MAX_VALUE;          // 是否需要额外的行间距
        float textLineSpacing = isHaveLineSpace ? lineSpacing : 0;                                  // 扩展行间距

        int k;
        CharSequence line;
        TextDirectionHeuristic[] auDir = null;

        // Internationalization support
        // Line the wrap
        String[] lines = toLogicalLines(text);

        // Internationalization support
        // Investigate the Direction
        auDir = new TextDirectionHeuristic[lines.length];
        // Directions are decided once from the original lines by their first strong character,
        // defaulting to LTR; empty or null lines keep a null entry.
        for (k = lines.length - 1; k >= 0; --k) {
            line = lines[k];
            if (!TextUtils.isEmpty(line)) {
                auDir[k] = TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(line, 0, line.length()) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            }
        }

        // 保存当前字体大小
        float currTextSize = textPaint.getTextSize();
        // Find out the appropriate font size
        CharSequence[] textLines;
        Paint.FontMetrics fontMetrics;
        float lineHeight;
        float spaceSize;
        // To determine if the width overflow
        float maxRealWidth;
        // If the calculated height of the content overflow
        float maxRealHeight;

        while (true) {
            // Font metrics, line height and the width of one no-break space are recomputed on
            // every pass because the text size changes between passes.
            fontMetrics = textPaint.getFontMetrics();
            lineHeight = getLineHeight(textPaint);
            spaceSize = textPaint.measureText(new char[]{sPositionChar}, 0, 1);
            // Each spacer's scale is the wanted gap divided by a spacer's natural width; e.g. 6 px
            // of extra spacing with a 3 px no-break space scales each spacer by 2.
            textLines = isHaveSpaceW ? insertCharSpaces(lines, textSpaceWidth / spaceSize) : lines;

            // Without wrapping, each logical line becomes one physical line as is, including the
            // null line that empty text produces.
            if (!autoReturn) {
                for (k = 0; k < textLines.length; ++k) {
                    this.lines.add(new PhysicalLine(auDir[k], textLines[k]));
                }
            } else {
                for (int j = 0; j < textLines.length; ++j) {
                    line = textLines[j];
                    // An empty logical line keeps its vertical space as an empty physical line.
                    if (TextUtils.isEmpty(line)) {
                        this.lines.add(new PhysicalLine(lineHeight));
                    } else {
                        final int len = line.length();
                        for (int start = 0; start < len; ) {
                            // Lays out only the rest of the line from start, so each pass of the
                            // outer loop carries on where the last one stopped.
                            StaticLayout lineLayout = getLayout(line, start, len, textPaint, textMaxWidthInt, auDir[j]);
                            final int nLayoutInline = lineLayout.getLineCount();
                            if (nLayoutInline <= 0) {
                                this.lines.add(new PhysicalLine(lineHeight));
                                break;
                            }

                            for (int n = 0; n < nLayoutInline; ++n) {
                                final int layoutLineStart = lineLayout.getLineStart(n);
                                final int layoutLineEnd = lineLayout.getLineEnd(n);
                                start = lineLayout.getLineVisibleEnd(n);

                                // getLineVisibleEnd excludes trailing whitespace; when the visible
                                // end already reaches the line end, or the width is unbounded, the
                                // StaticLayout break is taken unchanged.
                                if (start >= layoutLineEnd || !isHaveWidth) {
                                    this.lines.add(new PhysicalLine(auDir[j], line.subSequence(layoutLineStart, layoutLineEnd)));
                                    start = layoutLineEnd;
                                    continue;
                                }

                                // Otherwise the characters after the visible end are added one at
                                // a time to the visible width, to find the first one that pushes
                                // the line past the limit.
                                maxRealWidth = Layout.getDesiredWidth(line, layoutLineStart, start, textPaint);
                                for (; start < layoutLineEnd; ++start) {
                                    maxRealWidth += Layout.getDesiredWidth(line, start, start + 1, textPaint);
                                    if (maxRealWidth > textMaxWidth) {
                                        break;
                                    }
                                }

                                // An overflowing character ends this physical line; breaking out
                                // re-runs StaticLayout from that character, since the remaining
                                // layout lines no longer match.
                                if (start < layoutLineEnd) {
                                    // Re-layout the rest of the line from the overflowing character
                                    this.lines.add(new PhysicalLine(auDir[j], line.subSequence(layoutLineStart, start)));
                                    break;
                                }

                                this.lines.add(new PhysicalLine(auDir[j], line.subSequence(layoutLineStart, layoutLineEnd)));
                                start = layoutLineEnd;
                            }
                        }
                    }
                }
            }

            // 计算总实际宽高
            for (PhysicalLine physicalLine : this.lines) {
                // Heights are reset on every pass, including those of empty lines built from a
                // height alone.
                physicalLine.height = lineHeight;
                if (physicalLine.isEmpty()) {
                    continue;
                }
                // Only Spannable lines from insertCharSpaces can hold spacers; a leading and/or
                // trailing no-break space is dropped so no line starts or ends with a gap.
                if (!(physicalLine.line instanceof String)) {
                    int iLineLengh = physicalLine.line.length();
                    if (physicalLine.line.charAt(0) == sPositionChar) {
                        physicalLine.line = iLineLengh >= 2 && physicalLine.line.charAt(iLineLengh - 1) == sPositionChar
                                ? physicalLine.line.subSequence(1, iLineLengh - 1)
                                : physicalLine.line.subSequence(1, iLineLengh);
                    } else if (physicalLine.line.charAt(iLineLengh - 1) == sPositionChar) {
                        physicalLine.line = physicalLine.line.subSequence(0, iLineLengh - 1);
                    }
                    // A line of one character or less has no gap between characters, so it becomes
                    // a plain String and draw uses drawText for it.
                    if (physicalLine.line.length() <= 1) {
                        physicalLine.line = physicalLine.line.toString();
                    }
                }
                physicalLine.width = Layout.getDesiredWidth(physicalLine.line, textPaint);
            }
            maxRealWidth = 0;
            for (PhysicalLine physicalLine : this.lines) {
                if (maxRealWidth < physicalLine.width) {
                    maxRealWidth = physicalLine.width;
                }
            }
            // The height counts every line at one line height plus the line spacing between lines;
            // that spacing is also added to each line but the last, so draw steps down by it.
            maxRealHeight = lineHeight * this.lines.size();
            if (isHaveLineSpace && this.lines.size() > 1) {
                maxRealHeight += textLineSpacing * (this.lines.size() - 1);
                for (k = this.lines.size() - 2; k >= 0; --k) {
                    this.lines.get(k).height += textLineSpacing;
                }
            }

            // Stops when auto-scale is off, no height is set, or the content fits; with wrapping
            // only height is checked since breaking already limits width, without wrapping both
            // must fit. The 0.001 slack absorbs float rounding.
            if (!isAutoScale || !isHaveHeight || (autoReturn ? maxRealHeight - 0.001F <= textMaxHeight
                    : maxRealWidth - 0.001F <= textMaxWidth && maxRealHeight - 0.001F <= textMaxHeight)) {
                break;
            }

            // The content overflows the set size, so reduce the font
            // This paint size changes
            if (currTextSize > textPaint.getTextSize()) {
                // To prevent reduce 1 size have been reduced several times times, take the smaller
                currTextSize = textPaint.getTextSize();
            }
            // Stop at the minimum size
            if (currTextSize - 0.001F <= minTextSize) {
                // At the minimum the loop ends even if content still overflows, and the scale
                // factors below squeeze it. Example: starting at 20 px the sizes go 19, 18.05,
                // 17.15, each 95% of the last, clamped at the minimum.
                break;
            }
            // Reduce size, but not below the minimum
            currTextSize = Math.max(currTextSize * 0.95F, minTextSize);
            // Set the new size
            textPaint.setTextSize(currTextSize);
            // Reset
            this.lines.clear();
        }

        // 保存原始值
        this.textSize = textPaint.getTextSize();
        // maxRealWidth here is the widest line at the final size.
        this.maxWidth = maxRealWidth;
        this.maxHeight = maxRealHeight;

        if (!isHaveWidth) {
            this.scaleX = 1;
        } else if (this.maxWidth > textMaxWidth) {
            // Example: a 240 px widest line in a 200 px box gives scaleX 200/240, about 0.833,
            // applied to the whole canvas in draw; alignment then works against the 240 px content
            // width.
            this.scaleX = textMaxWidth / this.maxWidth;
        } else {
            this.scaleX = 1;
            // When the content fits, lines are aligned against the full box width instead of the
            // widest line.
            maxRealWidth = textMaxWidth;
        }

        if (!isHaveHeight) {
            this.scaleY = 1;
        } else if (this.maxHeight > textMaxHeight) {
            this.scaleY = textMaxHeight / this.maxHeight;
        } else {
            this.scaleY = 1;
        }

        // With no width limit, alignment is skipped and every line stays at x 0; alignment values
        // outside 0 to 3 also leave x at 0.
        if (isHaveWidth) {
            switch (horAlignment) {
                // 左
                case 0:
                    for (PhysicalLine physicalLine : this.lines) {
                        physicalLine.applyAlignment(maxRealWidth, 0);
                    }
                    break;
                // 中
                case 1:
                    for (PhysicalLine physicalLine : this.lines) {
                        physicalLine.applyAlignment(maxRealWidth, 1);
                    }
                    break;
                // 右
                case 2:
                    for (PhysicalLine physicalLine : this.lines) {
                        physicalLine.applyAlignment(maxRealWidth, 2);
                    }
                    break;
                // 两端对齐
                case 3:
                    for (PhysicalLine physicalLine : this.lines) {
                        // Justified lines get extra character spacing so their width approaches
                        // the target; lines of one character or less are centered instead.
                        int iLens = DzString.charCount(physicalLine.line);
                        if (iLens > 1) {
                            // Spare width to spread over the gaps; if the line is already wider,
                            // it is negative and the respacing loop does not run.
                            float fBegLen = maxRealWidth - physicalLine.width;
                            // A SpannableString line already alternates characters and spacers, so
                            // its gap count is half its character count; otherwise there is one
                            // gap between each pair.
                            int iGaps = physicalLine.line instanceof SpannableString ? iLens / 2 : iLens - 1;

                            // Widen the character spacing step by step until the line fits
                            for (float fEndLen = fBegLen / iGaps; fEndLen > 0; fEndLen -= 0.5F) {
                                // Each try respaces the line with the base spacing plus the trial
                                // gap; e.g. 40 px spare over 5 gaps starts at 8 px and drops by
                                // 0.5 px per try until the line fits or the gap reaches zero.
                                physicalLine.line = insertCharSpaces(physicalLine.line, (textSpaceWidth + fEndLen) / spaceSize);
                                physicalLine.width = Layout.getDesiredWidth(physicalLine.line, textPaint);
                                if (physicalLine.width <= maxRealWidth) {
                                    break;
                                }
                            }

                            // Any width still left over is closed by a horizontal scale on the
                            // line itself.
                            physicalLine.applyAlignment(maxRealWidth, 3);
                        } else {
                            physicalLine.applyAlignment(maxRealWidth, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        float offsetY = 0;
        // Vertical alignment Top: 0, Middle: 1, Bottom: 2, Double end alignment: 3
        if (isHaveHeight && textMaxHeight > this.maxHeight) {
            switch (verAlignment) {
                case 0:
                    break;
                case 1:
                    // Example: a 100 px box with 60 px of content gives a top offset of 20 for
                    // middle alignment.
                    offsetY = (textMaxHeight - this.maxHeight) / 2;
                    break;
                case 2:
                    offsetY = textMaxHeight - this.maxHeight;
                    break;
                case 3:
                    // Vertical justify spreads the spare height over the gaps by adding it to
                    // every line but the last; a single line is centered instead.
                    if (this.lines.size() > 1) {
                        float fEndLen = (textMaxHeight - this.maxHeight) / (this.lines.size() - 1);

                        for (k = this.lines.size() - 2; k >= 0; --k) {
                            this.lines.get(k).height += fEndLen;
                        }
                    } else {
                        offsetY = (textMaxHeight - this.maxHeight) / 2;
                    }
                    break;
                default:
                    break;
            }
        }

        this.topSpace = offsetY;
        // ascent is negative, so baseline is a positive distance below a line's top; it comes from
        // the final pass's font metrics.
        baseline = -fontMetrics.ascent;
    }

    public void draw(Canvas canvas, Paint paint) {
        draw(canvas, paint, 0, 0);
    }

    public void draw(Canvas canvas, Paint paint, float offsetX, float offsetY) {
        // Nothing is drawn when every line is empty, and the canvas is left untouched.
        if (isEmpty()) {
            return;
        }

        // The save count lets finally undo every scale and translation, even when drawing throws.
        final int cnt = canvas.save();
        try {
            TextPaint textPaint;
            if (paint instanceof TextPaint) {
                textPaint = (TextPaint) paint;
            } else {
                textPaint = new TextPaint(paint);
            }

            // A TextPaint argument is changed here; its size is set to the laid-out size so the
            // stored widths and positions match.
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(this.textSize);
            textPaint.setStyle(Paint.Style.FILL);

            int logicLen;
            float drawX, drawY = topSpace + offsetY;

            // The whole layout is scaled about the origin, so x positions are divided by scaleX to
            // land where alignment placed them, while vertical positions are scaled along with the
            // text.
            canvas.scale(scaleX, scaleY, 0, 0);
            for (PhysicalLine physicalLine : this.lines) {
                if (physicalLine.isEmpty()) {
                    drawY += physicalLine.height;
                    continue;
                }

                // Plain String lines go through drawText at the baseline; a per-line scale is
                // applied and then undone around the call, with x divided by both scales.
                if (physicalLine.line instanceof String) {
                    if (!physicalLine.hasScaleX) {
                        canvas.drawText(physicalLine.line.toString(),
                                (physicalLine.x + offsetX) / scaleX,
                                baseline + drawY,
                                textPaint
                        );
                    } else {
                        canvas.scale(physicalLine.scaleX, 1, 0, 0);
                        canvas.drawText(physicalLine.line.toString(),
                                (physicalLine.x + offsetX) / (scaleX * physicalLine.scaleX),
                                baseline + drawY,
                                textPaint
                        );
                        canvas.scale(1 / physicalLine.scaleX, 1, 0, 0);
                    }
                } else {
                    // Spannable lines are drawn through a StaticLayout at the line's origin so the
                    // ScaleXSpan spacers take effect; the layout width is the line width in
                    // unscaled units, rounded up.
                    drawX = (physicalLine.x + offsetX) / scaleX;
                    canvas.translate(drawX, drawY);
                    logicLen = (int) Math.ceil(physicalLine.width / scaleX);

                    if (!physicalLine.hasScaleX) {
                        getLayout(physicalLine.line, textPaint, logicLen, physicalLine.dir).draw(canvas);
                    } else {
                        canvas.scale(physicalLine.scaleX, 1, 0, 0);
                        getLayout(physicalLine.line, textPaint, logicLen, physicalLine.dir).draw(canvas);
                        canvas.scale(1 / physicalLine.scaleX, 1, 0, 0);
                    }
                    canvas.translate(-drawX, -drawY);
                }
                drawY += physicalLine.height;
            }
        } catch (Exception exception) {
            // Drawing errors are printed, not thrown, and finally still restores the canvas.
            exception.printStackTrace();
        } finally {
            canvas.restoreToCount(cnt);
        }
    }

    /**
     * True when no line has text, including a layout built from empty text.
     */
    public boolean isEmpty() {
        for (PhysicalLine physicalLine : lines) {
            if (!physicalLine.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // Special character space processing

    public static final char sPositionChar = '\u00A0';
    /**
     * Passed to StaticLayout.Builder.setBreakStrategy for every layout built here.
     */
    public static final int sWordBreakStrategy = 1;         /* Layout.BREAK_STRATEGY_HIGH_QUALITY */
    public static final boolean sIncludingPadding = false;  /* 是否包含额外的上下内边距 */

    /**
     * Both overloads return 0 for null or empty text.
     */
    public static float measureText(Paint paint, String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return paint.measureText(text);
    }

    /**
     * A TextPaint argument picks this overload, which measures with Layout.getDesiredWidth instead
     * of Paint.measureText.
     */
    public static float measureText(TextPaint textPaint, String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return Layout.getDesiredWidth(text, textPaint);
    }

    /**
     * Get Fonts height
     *
     * @param paint the paint 文字库
     * @return Font height
     */
    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height is descent minus ascent, without leading; ascent is negative, so the result is
        // positive.
        return fm.descent - fm.ascent;
    }

    /**
     * 获取文本静态布局（StaticLayout）实例
     *
     * @param textLine      The text line 文本行
     * @param textPaint     The text paint
     * @param maxWidth      最大宽度
     * @param textDirection The text direction 文本方向
     * @return The static layout
     */
    public static StaticLayout getLayout(CharSequence textLine, TextPaint textPaint, int maxWidth, TextDirectionHeuristic textDirection) {
        return getLayout(textLine, 0, textLine.length(), textPaint, maxWidth, textDirection);
    }

    public static StaticLayout getLayout(CharSequence textLine, int start, int end, TextPaint textPaint, int maxWidth, TextDirectionHeuristic textDirection) {
        // Lays out textLine from start to end, wrapped to maxWidth, with high-quality breaking, no
        // extra top and bottom padding and the given direction.
        return StaticLayout.Builder.obtain(
                        textLine, start, end,
                        textPaint, maxWidth
                )
                // 指定换行策略
                .setBreakStrategy(sWordBreakStrategy)

                // Give the space around the text special handling
                .setIncludePad(sIncludingPadding)

                // Text direction
                .setTextDirection(textDirection)

                // 使用build()生成StaticLayout;
                .build();
    }

    /**
     * To text content is divided into text rows Return string of wrap
     * A trailing line break yields an empty last line
     *
     * @param text The text to render. Do not modify.
     *             the text
     * @return A new string that breaks the line
     */
    public static String[] toLogicalLines(String text) {
        // Null or empty text gives a single null line, which every path treats as empty.
        if (TextUtils.isEmpty(text)) {
            return new String[]{null};
        }

        // CR CR LF, CR LF and lone CR all become LF; the three-character form is replaced first so
        // it collapses to one break rather than two.
        text = text.replace("\r\r\n", "\n")
                .replace("\r\n", "\n")
                .replace("\r", "\n");

        // If the last character is 'a newline character, plus a space at the end (penetration)
        boolean last_newline = text.endsWith("\n");
        // A space is appended after a trailing newline, and a final element equal to that space is
        // turned into an empty last line below.
        String[] lines = DzString.split(last_newline ? text + " " : text, "\n");

        // If if the last character is 'a newline character and there are multiple lines,
        // will line the final newline characters (\ n' have been replaced by a space), the space
        // is replaced with an empty string
        if (lines == null) {
            // A null split result also falls back to a single null line.
            lines = new String[]{null};
        } else if (last_newline && lines.length > 0 && lines[lines.length - 1].equals(" ")) {
            lines[lines.length - 1] = "";
        }
        return lines;
    }

    /**
     * Characters behind, insert a special empty character, which is not a standard
     *
     * @param textLine    The text line text
     * @param scaleFactor Zoom factor 缩放比例
     * @return Text with inserted character spaces 加入字符空格后的文本
     */
    CharSequence insertCharSpaces(CharSequence textLine, float scaleFactor /* For width scaling */) {
        // Null text or a single character is returned unchanged.
        if (textLine == null || textLine.length() <= 1) {
            return textLine;
        }

        int strLen = textLine.length();
        int count = 0;
        StringBuffer buffer = new StringBuffer(strLen * 2);

        while (count < strLen) {
            // Existing no-break spaces are dropped and one is put before every other character
            // after the first, so respacing a spaced line does not double its spacers. A surrogate
            // pair is copied whole so no spacer splits it. Example: "abc" becomes a, spacer, b,
            // spacer, c.
            if (textLine.charAt(count) != sPositionChar) {
                if (buffer.length() > 0) {
                    buffer.append(sPositionChar);
                }
                buffer.append(textLine.charAt(count));
                int i = DzString.codePointAt(textLine, count);
                if (Character.charCount(i) > 1) {
                    buffer.append(textLine.charAt(++count));
                }
            }
            ++count;
        }

        SpannableString spannable = new SpannableString(buffer);
        textLine = spannable;
        strLen = buffer.length();

        // Each spacer gets its own ScaleXSpan, so it draws at its natural width times scaleFactor.
        for (count = 0; count < strLen; ++count) {
            if (buffer.charAt(count) == sPositionChar) {
                spannable.setSpan(
                        new ScaleXSpan(scaleFactor),
                        count, count + 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                );
            }
        }
        return textLine;
    }

    /**
     * Each row, behind, insert a special empty character, which is not a standard
     *
     * @param lines       The logical lines
     * @param scaleFactor Zoom factor
     * @return Character array row after insertion of space
     */
    CharSequence[] insertCharSpaces(CharSequence[] lines, float scaleFactor) {
        // Builds a new array; null lines pass through as null.
        CharSequence[] rLines = new CharSequence[lines.length];
        for (int k = 0; k < rLines.length; ++k) {
            rLines[k] = insertCharSpaces(lines[k], scaleFactor);
        }
        return rLines;
    }


    // Drawing line, or physical line: one line of text as it is laid out for drawing

    class PhysicalLine {
        /**
         * Set by applyAlignment when the line must be drawn with its own horizontal scale.
         */
        boolean hasScaleX;

        /**
         * Null for lines built from a height alone and for lines from an empty logical line.
         */
        TextDirectionHeuristic dir;    /* text direction  文本方向 */
        float scaleX;
        float x, width; /* x of start point and actual physical width */
        float height;
        /**
         * Either a String or a SpannableString from insertCharSpaces; draw uses drawText or a
         * StaticLayout depending on which.
         */
        CharSequence line;

        /**
         * An empty line that only carries vertical space; the measuring pass overwrites its
         * height.
         */
        PhysicalLine(float h) {
            height = h;
        }

        PhysicalLine(TextDirectionHeuristic d, CharSequence l) {
            dir = d;
            line = l;
        }

        /**
         * Resets x and the scale, then places the line in the target width: for left, center or
         * right, an overflowing line is squeezed to fit and x stays 0, otherwise it is offset;
         * justify scales any line not already matching. Example: a 150 px line centered in 200 px
         * gets x 25; a 250 px line gets scaleX 0.8.
         */
        void applyAlignment(float maxWidth, int iAlignment) {
            x = 0;
            hasScaleX = false;
            if (width < 0.001F) {
                return;
            }

            switch (iAlignment) {
                case 3:
                    // Overall in line with the end
                    if (Math.abs(width - maxWidth) < 0.001F) {
                        break;
                    }
                    // Scaling
                    scaleX = maxWidth / width;
                    hasScaleX = true;
                    break;

                case 2:
                    // Beyond support, Scaling
                    if (width >= maxWidth + 0.001F) {
                        scaleX = maxWidth / width;
                        hasScaleX = true;
                        break;
                    } else {
                        // Right end
                        x = maxWidth - width;
                        break;
                    }
                case 1:
                    // Beyond support, Scaling
                    if (width >= maxWidth + 0.001F) {
                        scaleX = maxWidth / width;
                        hasScaleX = true;
                        break;
                    } else {
                        // Centered position
                        x = (maxWidth - width) * 0.5f;
                        break;
                    }
                case 0:
                    // Beyond support, Scaling
                    if (width >= maxWidth + 0.001F) {
                        scaleX = maxWidth / width;
                        hasScaleX = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * True for null or zero-length text.
         */
        boolean isEmpty() {
            return TextUtils.isEmpty(line);
        }
    }
}
