/*
 * Lays out multi-line text in an optional box. It splits the text into logical lines, wraps those
 * into physical lines by character or by word, and shrinks the paint's text size 5% per pass until
 * the height fits or the minimum is reached. Character spacing is made by inserting placeholder
 * characters between characters and widening them with ScaleXSpan. After the final pass the
 * constructor fixes global scale factors, per-line offsets and scales, top space and the baseline.
 * draw then replays these as Canvas transforms, drawing plain String lines with drawText and
 * spanned lines through a StaticLayout built by getLayout.
 */
package com.syrovia.editor.label.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.BaseControl.HorizontalAlignment;
import com.syrovia.editor.label.control.BaseControl.VerticalAlignment;
import com.syrovia.editor.label.control.FontControl.AutoReturnMode;

import java.util.ArrayList;

/**
 * 文字排版类<br>
 * 根据指定画笔、字符串、区域、字符/行间距、换行方式、对齐方式等，计算各行文本的位置及缩放因子。<br>
 * 绘图时应先配置好画笔绘制文本的颜色、样式等（注意：不能配置文字大小和文字间距），然后创建该类对象，最后调用该类对象的draw方法绘制文本。<br>
 * 创建该类对象时，如果指定画笔为TextPaint，在缩小文字以适应高度时会修改该画笔的文字大小。<br>
 * 调用draw方法仅对画笔对象的Style和TextSize进行配置，修改其它属性将影响这里预先计算的布局。<br>
 */
public class TextLayout {
    // 字符之间插入的占位符
    public static final char sPositionChar = '\u00A0';

    /**
     * Break strategy applied to every StaticLayout built by getLayout.
     */
    public final static int sWordBreakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;

    /**
     * 指定StaticLayout是否需要使用FontMetrics中的top和bottom进行计算
     */
    public static final boolean sIncludingPadding = false;

    /**
     * One drawn line after wrapping. Its height starts at the font line height and later gains
     * line spacing and any vertical Stretch share, except on the last line, so draw's running
     * offset stays correct. The height-only constructor is used for blank lines, which have no
     * text.
     */
    class PhysicalLine {
        // 实际绘制的文本对象
        CharSequence line;
        // 文本方向
        TextDirectionHeuristic dir;
        // 行内水平偏移，计算得到
        float x;
        // 文本宽度，计算得到
        float width;
        // 行内水平缩放因子，计算得到
        float scaleX = 1;
        // 行高，计算得到
        float height;

        PhysicalLine(float height) {
            this.height = height;
        }

        PhysicalLine(TextDirectionHeuristic dir, CharSequence sLine) {
            this.dir = dir;
            this.line = sLine;
        }

        /**
         * Resets the offset and scale, then leaves lines narrower than 0.001 untouched. For Left,
         * Center and Right, a line that fits within a 0.001 tolerance keeps scale 1 and gets
         * offset 0, (bound-width)/2 or bound-width. An overflowing line keeps offset 0 and is
         * squeezed, so width 120 in bound 100 gives scaleX 0.833. Stretch scales any mismatch in
         * either direction. LaShen reaches default and keeps x 0 and scale 1.
         */
        void applyAlignment(float boundWidth, HorizontalAlignment align) {
            this.x = 0;
            this.scaleX = 1;

            if (this.width < 0.001f)
                return;

            switch (align) {
                case Left:
                    if (width < boundWidth + 0.001f)
                        return;
                    this.scaleX = boundWidth / width;
                    break;

                case Center:
                    if (width < boundWidth + 0.001f) {
                        this.x = (boundWidth - width) / 2;
                        return;
                    }
                    this.scaleX = boundWidth / width;
                    break;

                case Right:
                    if (width < boundWidth + 0.001f) {
                        this.x = boundWidth - width;
                        return;
                    }
                    this.scaleX = boundWidth / width;
                    break;

                case Stretch:
                    if (Math.abs(width - boundWidth) < 0.001f)
                        return;
                    this.scaleX = boundWidth / width;
                    break;

                default:
                    break;
            }
        }

        boolean isEmpty() {
            return TextUtils.isEmpty(line);
        }
    }

    // 图形绘制时文字的大小
    public final float textSize;
    // 最宽行的宽度
    public final float maxWidth;
    // 文本总高度
    public final float maxHeight;
    // 文字的基线位置，从上往下起始位置为0
    public final float baseline;

    // 顶部间距
    public final float topSpace;

    public final float scaleX;
    public final float scaleY;

    final ArrayList<PhysicalLine> lines = new ArrayList<PhysicalLine>();

    /**
     * 构造函数
     *
     * @param paint            供测量及绘制文本的画笔，如果为TextPaint，缩小文字时会修改其文字大小
     * @param text             待排版的文本，可以有多行，行尾可以是\r\r\n、\r\n、\r、\n的任意组合
     * @param minTextSize      允许的最小文本大小，画笔的文本大小不能直接修改为比该值还小的值
     * @param charSpacing      字符间距
     * @param lineSpacing      行间距，该值仅为行间距，不包括字符间距
     * @param autoReturn       自动换行方式
     * @param horizontalAlign  水平对齐方式
     * @param verticalAlign    垂直对齐方式
     * @param maxWidth         参考宽度，如果为0表示无限宽
     * @param maxHeight        参考高度，如果为0表示无限高
     */
    public TextLayout(Paint paint, String text, float minTextSize, float charSpacing, float lineSpacing, AutoReturnMode autoReturn, HorizontalAlignment horizontalAlign,
                      VerticalAlignment verticalAlign, float maxWidth, float maxHeight) {
        // A plain Paint is copied into a new TextPaint, so the shrink loop changes only the copy.
        TextPaint sPaint;
        if (paint instanceof TextPaint) {
            sPaint = (TextPaint) paint;
        } else {
            sPaint = new TextPaint(paint);
        }

        if (autoReturn == null)
            autoReturn = AutoReturnMode.None;
        if (horizontalAlign == null)
            horizontalAlign = HorizontalAlignment.Left;
        if (verticalAlign == null)
            verticalAlign = VerticalAlignment.Top;

        // 最小文本大小有效时，才会缩小文字以适应参考高度
        final boolean validMinTextSize = minTextSize >= 0.001f && minTextSize <= Float.MAX_VALUE;
        // Values below 0.001 count as unbounded, and so do NaN and infinity, because both
        // comparisons fail. StaticLayout needs an int width, so a width of 99.2 becomes 100.
        final boolean validMaxWidth = maxWidth >= 0.001f && maxWidth <= Float.MAX_VALUE;
        final float layoutMaxWidth = validMaxWidth ? maxWidth : Float.MAX_VALUE;
        final int layoutWidth = validMaxWidth ? ((int) Math.ceil(maxWidth)) : Integer.MAX_VALUE;
        final boolean validMaxHeight = maxHeight >= 0.001f && maxHeight <= Float.MAX_VALUE;
        final float layoutMaxHeight = validMaxHeight ? maxHeight : Float.MAX_VALUE;

        final boolean validCharSpacing = charSpacing >= 0.001f && charSpacing <= Float.MAX_VALUE;
        if (!validCharSpacing)
            charSpacing = 0;
        final boolean validLineSpacing = lineSpacing >= 0.001f && lineSpacing <= Float.MAX_VALUE;
        if (!validLineSpacing)
            lineSpacing = 0;

        // Each non-empty logical line is tested once with first-strong-LTR detection and then
        // pinned to plain RTL or LTR for layout. Empty lines get a null direction.
        final TextDirectionHeuristic dir = TextDirectionHeuristics.FIRSTSTRONG_LTR;

        String[] logicalLines = toLogicalLines(text);
        TextDirectionHeuristic[] lineDirs = new TextDirectionHeuristic[logicalLines.length];
        for (int i = logicalLines.length - 1; i >= 0; --i) {
            CharSequence line = logicalLines[i];
            lineDirs[i] = TextUtils.isEmpty(line) ? null : (dir.isRtl(line, 0, line.length()) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
        }

        float lineHeight;
        float cw;
        float maxWidthX = 0;
        float maxHeightX = 0;
        Paint.FontMetrics fm;
        // s is the size of the last attempt. Each pass of the loop rebuilds lines at the paint's
        // current size.
        float s = sPaint.getTextSize();
        do {
            fm = sPaint.getFontMetrics();
            // Line height is descent minus ascent, without the font's leading.
            lineHeight = (fm.descent - fm.ascent);
            // 计算占位符的宽度
            cw = sPaint.measureText(new char[]{sPositionChar}, 0, 1);

            // 对字符串按字符进行拆分，满足字符间距需求
            CharSequence[] curLines;
            // In Char mode the placeholders are added only after each line is broken, so breakText
            // measures the bare characters. The other modes insert them up front. The span factor
            // is charSpacing/cw, so spacing 6 with a placeholder width of 3 draws each placeholder
            // at 2x width, or 6 px.
            if (validCharSpacing && autoReturn != AutoReturnMode.Char) {
                float letterSpacing = charSpacing / cw;
                curLines = insertCharSpaces(logicalLines, letterSpacing);
            } else {
                curLines = logicalLines;
            }

            // 重新生成正确的排版
            if (horizontalAlign.equals(HorizontalAlignment.LaShen) || verticalAlign.equals(VerticalAlignment.LaShen)) {
                // 使用拉伸方式排版
                for (int i = 0; i < curLines.length; ++i) {
                    // Stretching layouts keep each logical line whole without wrapping.
                    lines.add(new PhysicalLine(lineDirs[i], curLines[i]));
                }
            } else {
                switch (autoReturn) {
                    case None: {
                        for (int i = 0; i < curLines.length; ++i) {
                            lines.add(new PhysicalLine(lineDirs[i], curLines[i]));
                        }
                    }
                    break;

                    case Char: {
                        // One-slot array that receives the measured width from breakText.
                        float[] mwAry = new float[1];
                        for (int i = 0; i < curLines.length; ++i) {
                            CharSequence lStr = curLines[i];
                            // 如果字符串为空串，直接使用文本的行高
                            if (TextUtils.isEmpty(lStr)) {
                                lines.add(new PhysicalLine(lineHeight));
                                continue;
                            }

                            int charCount = lStr.length();
                            for (int begin = 0; begin < charCount; ) {
                                int end;
                                float mw = layoutMaxWidth;
                                while (true) {
                                    // breakText returns how many characters fit in mw. When adding
                                    // (end-1) gaps of charSpacing overflows the limit, mw shrinks
                                    // by max(cw/2, 1) and the break is measured again. For
                                    // example, a limit of 100 with spacing 5 and 10 characters
                                    // measuring 80 gives 80+45=125, so the text is measured again
                                    // with a smaller mw.
                                    end = sPaint.breakText(lStr, begin, charCount, true, mw, mwAry);
                                    // Forcing one character guarantees that begin advances, so the
                                    // loop cannot stall on a glyph wider than the box.
                                    if (end <= 0) {
                                        // 极为特殊的情况，即使一个字符也无法满足宽度要求，这种情况下强制按一个字符处理
                                        end = 1;
                                        break;
                                    }
                                    // Without a bounded width or a spacing there is nothing to
                                    // add, so the first break is accepted.
                                    if (!validMaxWidth || !validCharSpacing || mwAry[0] + (end - 1) * charSpacing <= layoutMaxWidth)
                                        break;
                                    // 加上字符间距后超宽，缩小测量宽度重新测量
                                    mw = Math.min(mw, mwAry[0]) - Math.max(cw / 2, 1);
                                }

                                // 截取一行
                                CharSequence sLine = lStr.subSequence(begin, begin + end);
                                // 对字符串重新按字符进行拆分，满足字符间距需求
                                if (validCharSpacing) {
                                    float letterSpacing = charSpacing / cw;
                                    // Placeholders are inserted after the break, so the spacing
                                    // does not move the break position.
                                    sLine = insertCharSpaces(sLine, letterSpacing);
                                }
                                lines.add(new PhysicalLine(lineDirs[i], sLine));

                                begin += end;
                            }
                        }
                    }
                    break;

                    case Word: {
                        for (int i = 0; i < curLines.length; ++i) {
                            CharSequence lStr = curLines[i];
                            // 如果字符串为空串，直接使用文本的行高
                            if (TextUtils.isEmpty(lStr)) {
                                lines.add(new PhysicalLine(lineHeight));
                                continue;
                            }

                            int charCount = lStr.length();
                            for (int begin = 0; begin < charCount; ) {
                                // StaticLayout lays out the remaining part of the logical line
                                // from begin. Each of its lines is accepted unless the whitespace
                                // trailing the visible end would push the width past the limit. In
                                // that case characters are added one at a time until the width
                                // overflows, the line is cut there, and the next pass lays out
                                // again from that point.
                                StaticLayout sl = getLayout(lStr, begin, charCount, sPaint, layoutWidth, lineDirs[i]);
                                int lc = sl.getLineCount();
                                // A layout with no lines adds one blank line and ends this logical
                                // line.
                                if (lc <= 0) {
                                    lines.add(new PhysicalLine(lineHeight));
                                    break;
                                }
                                for (int li = 0; li < lc; ++li) {
                                    int ls = sl.getLineStart(li);
                                    int le = sl.getLineEnd(li);
                                    begin = sl.getLineVisibleEnd(li);
                                    if (begin < le && validMaxWidth) {
                                        float dmw = Layout.getDesiredWidth(lStr, ls, begin, sPaint);
                                        for (; begin < le; ++begin) {
                                            dmw += Layout.getDesiredWidth(lStr, begin, begin + 1, sPaint);
                                            if (dmw > layoutMaxWidth) {
                                                break;
                                            }
                                        }

                                        // 超宽时截取到超宽的字符，其后的内容重新排版
                                        if (begin < le) {
                                            lines.add(new PhysicalLine(lineDirs[i], lStr.subSequence(ls, begin)));
                                            break;
                                        }
                                    }

                                    // 直接截取作为一行
                                    lines.add(new PhysicalLine(lineDirs[i], lStr.subSequence(ls, le)));
                                    // After the last layout line, le equals charCount, which ends
                                    // the outer loop.
                                    begin = le;
                                }
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }
            }

            // Totals are reset because each shrink pass measures the lines again from scratch.
            maxWidthX = 0;
            maxHeightX = 0;
            for (PhysicalLine pl : lines) {
                // Every line, blank ones included, restarts at the current line height, so spacing
                // is not counted twice across passes.
                pl.height = lineHeight;
                if (pl.isEmpty())
                    continue;

                // Spanned lines cut from a longer span can start or end with a placeholder, and
                // these are trimmed. A line of at most one character is turned into a String, so
                // draw uses drawText for it.
                if (!(pl.line instanceof String)) {
                    int len = pl.line.length();
                    if (pl.line.charAt(0) == sPositionChar) {
                        if (len >= 2 && pl.line.charAt(len - 1) == sPositionChar)
                            pl.line = pl.line.subSequence(1, len - 1);
                        else
                            pl.line = pl.line.subSequence(1, len);
                    } else if (pl.line.charAt(len - 1) == sPositionChar) {
                        pl.line = pl.line.subSequence(0, len - 1);
                    }
                    if (pl.line.length() <= 1) {
                        pl.line = pl.line.toString();
                    }
                }
                // Layout.getDesiredWidth honours ScaleXSpan, so the placeholder widths are
                // included.
                pl.width = Layout.getDesiredWidth(pl.line, sPaint);
            }

            for (PhysicalLine pl : lines) {
                if (maxWidthX < pl.width)
                    maxWidthX = pl.width;
            }

            // The total is n*lineHeight + (n-1)*spacing, so 3 lines of height 20 with spacing 4
            // give 68. The spacing is added to every line but the last.
            maxHeightX = lineHeight * lines.size();
            if (validLineSpacing && lines.size() > 1) {
                maxHeightX += (lines.size() - 1) * lineSpacing;
                for (int i = lines.size() - 2; i >= 0; --i) {
                    PhysicalLine pl = lines.get(i);
                    pl.height += lineSpacing;
                }
            }

            // Shrinking stops when no minimum size or height bound is set, when the text fits, or
            // when a stretching mode is chosen.
            if (!validMinTextSize || !validMaxHeight || maxHeightX - 0.001f <= layoutMaxHeight // 不能超过最大高度
                    || horizontalAlign.equals(HorizontalAlignment.LaShen) || verticalAlign.equals(VerticalAlignment.LaShen)) {
                break;
            }

            // Keeps s from exceeding the paint's real size before it is reduced.
            if (s > sPaint.getTextSize())
                s = sPaint.getTextSize();

            // Stops once the size is within 0.001 of the minimum, so the last pass always ran at
            // the minimum or above it.
            if (s - 0.001f <= minTextSize)
                break;

            // Each pass uses 95% of the previous size, floored at the minimum, so 20 becomes 19
            // and then 18.05. The lines are cleared so the next pass can rebuild them.
            s *= 0.95f;
            if (s < minTextSize)
                s = minTextSize;
            sPaint.setTextSize(s);
            lines.clear();
        } while (true);

        // 设置大小信息
        this.textSize = sPaint.getTextSize();
        this.maxWidth = maxWidthX;
        this.maxHeight = maxHeightX;

        // 计算缩放因子
        float mw, mh;
        float sx, sy;
        float baseline = 0;
        // mw is the width that alignment works in before global scaling. With stretching and a
        // bounded width, the text is scaled to the box, so 50 wide in 100 gives sx 2. For
        // overflow, alignment uses the real width and sx shrinks it, so 150 in 100 gives sx 0.667.
        if (horizontalAlign.equals(HorizontalAlignment.LaShen) && validMaxWidth) {
            // 必须拉伸到边界，忽略参考宽度
            mw = layoutMaxWidth;
            sx = layoutMaxWidth / this.maxWidth;
        } else if (!validMaxWidth) {
            // 无限宽
            mw = this.maxWidth;
            sx = 1;
        } else if (this.maxWidth > layoutMaxWidth) {
            // 超过指定宽度时，需要进行缩放，按实际宽度对齐
            mw = this.maxWidth;
            sx = layoutMaxWidth / this.maxWidth;
        } else {
            // 使用参考宽度计算
            mw = layoutMaxWidth;
            sx = 1;
        }

        // Same choice vertically, giving mh and sy from the total height.
        if (verticalAlign.equals(VerticalAlignment.LaShen) && validMaxHeight) {
            // 必须拉伸到边界，忽略参考高度
            mh = layoutMaxHeight;
            sy = layoutMaxHeight / this.maxHeight;
        } else if (!validMaxHeight) {
            // 无限高
            mh = this.maxHeight;
            sy = 1;
        } else if (this.maxHeight > layoutMaxHeight) {
            // 超过指定高度时，需要进行缩放，按实际高度对齐
            mh = this.maxHeight;
            sy = layoutMaxHeight / this.maxHeight;
        } else {
            // 使用参考高度计算
            mh = layoutMaxHeight;
            sy = 1;
        }

        // 调整对齐方式
        if (validMaxWidth) {
            // LaShen lines go through applyAlignment's default branch and keep offset 0 and scale
            // 1; any stretching comes only from the global scale.
            switch (horizontalAlign) {
                case Left:
                case Center:
                case Right:
                case LaShen:
                    for (PhysicalLine pl : lines) {
                        pl.applyAlignment(mw, horizontalAlign);
                    }
                    break;

                case Stretch:
                    for (PhysicalLine pl : lines) {
                        // Stretch spreads the spare width over the gaps between characters. A
                        // spanned line alternates characters and placeholders, so halving its
                        // count gives the number of gaps, as count-1 does for a plain string.
                        // Lines of at most one character are centred instead.
                        int count = DzString.charCount(pl.line);
                        if (count <= 1) {
                            pl.applyAlignment(mw, HorizontalAlignment.Center);
                        } else {
                            float dw = mw - pl.width;
                            count = (pl.line instanceof SpannableString ? count / 2 : count - 1);
                            // Spare width per gap; mw 100, width 80 and 5 gaps give 4. The line is
                            // rebuilt with a wider placeholder factor and measured again. While it
                            // is too wide, the share drops by 0.5, and applyAlignment then scales
                            // away the rest.
                            float ds = dw / count;
                            while (ds > 0) {
                                pl.line = insertCharSpaces(pl.line, (charSpacing + ds) / cw);
                                pl.width = Layout.getDesiredWidth(pl.line, sPaint);
                                if (pl.width <= mw)
                                    break;
                                ds -= 0.5f;
                            }
                            pl.applyAlignment(mw, HorizontalAlignment.Stretch);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        float topSpace = 0;
        // Vertical placement applies only when the box is taller than the text. Stretch adds the
        // spare height to every line but the last, so 20 spare over 3 lines adds 10 to each of the
        // first two.
        if (validMaxHeight && mh > this.maxHeight) {
            switch (verticalAlign) {
                case Top:
                    break;

                case Center:
                    topSpace = (mh - this.maxHeight) / 2;
                    break;

                case Bottom:
                    topSpace = mh - this.maxHeight;
                    break;

                case Stretch:
                    if (lines.size() <= 1) {
                        // 只有一行时直接使用居中方式
                        topSpace = (mh - this.maxHeight) / 2;
                        break;
                    }
                    // 这里是简单均分，如果要考虑标点符号占用宽度较小(仅实际显示区域较小)，此处可以对首位字符宽度进行一定比例的缩放
                    float ds = (mh - this.maxHeight) / (lines.size() - 1);
                    for (int i = lines.size() - 2; i >= 0; --i) {
                        PhysicalLine pl = lines.get(i);
                        pl.height += ds;
                    }
                    break;

                default:
                    break;
            }
        }

        // 设置顶部间距
        this.topSpace = topSpace;

        // 设置baseline
        baseline = -fm.ascent;
        // Baseline offset from the top of a line, taken from the metrics of the final pass and its
        // text size.
        this.baseline = baseline;

        // 设置绘制的缩放因子
        this.scaleX = sx;
        // The global scales are applied once in draw, after the translation to x and y.
        this.scaleY = sy;
    }

    public void draw(Canvas canvas, Paint paint) {
        draw(canvas, paint, 0, 0);
    }

    /**
     * 绘制排版后的文本
     *
     * @param canvas       绘制文本的画布对象
     * @param paint        绘制文本的画笔对象，会对画笔对象的Style和TextSize属性进行配置，其它属性不做任何修改
     * @param x            整体起始位置的X坐标
     * @param y            整体起始位置的Y坐标
     */
    public void draw(Canvas canvas, Paint paint, float x, float y) {
        // An empty layout returns before saving the canvas, so nothing is drawn.
        if (isEmpty())
            return;

        // The saved state is restored in finally, so transforms never leak to the caller. Any
        // exception is printed and swallowed.
        final int saveCount = canvas.save();
        try {
            TextPaint sPaint;
            if (paint instanceof TextPaint) {
                sPaint = (TextPaint) paint;
            } else {
                sPaint = new TextPaint(paint);
            }
            // Applies the computed size to the paint used for drawing; a TextPaint argument is
            // changed in place.
            sPaint.setTextSize(this.textSize);
            sPaint.setStyle(Paint.Style.FILL);

            // 平移到整体的起始位置
            canvas.translate(x, y);

            // 设置整体缩放
            canvas.scale(scaleX, scaleY);

            // 向下移动，实现顶部间距只有在Canvas缩放完成后才能定义
            canvas.translate(0, topSpace);
            // dh is the top of the current line. Blank lines still add their height.
            float dh = 0;
            for (PhysicalLine pl : lines) {
                if (!pl.isEmpty()) {
                    int saveCount1 = canvas.save();

                    // String lines are drawn at their baseline with drawText. Spanned lines go
                    // through a StaticLayout, whose origin is the line top. x is non-zero only
                    // when the line's scaleX is 1, so scaling before translating leaves the offset
                    // unchanged.
                    if (pl.line instanceof String) {
                        // 实现行内缩放，如果行内进行了间距分配，可以实现无间距缩放
                        canvas.scale(pl.scaleX, 1);
                        // 平移到当前行的绘制位置
                        canvas.translate(pl.x, baseline + dh);
                        canvas.drawText(pl.line.toString(), 0, 0, sPaint);
                    } else {
                        StaticLayout sl = getLayout(pl.line, sPaint, (int) Math.ceil(pl.width), pl.dir);
                        // 实现行内缩放，如果行内进行了间距分配，可以实现无间距缩放
                        canvas.scale(pl.scaleX, 1);
                        // 平移到当前行的绘制位置
                        canvas.translate(pl.x, dh);
                        sl.draw(canvas);
                    }

                    canvas.restoreToCount(saveCount1);
                }

                dh += pl.height;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * True when there are no lines or every line is blank.
     */
    public boolean isEmpty() {
        for (PhysicalLine pl : lines) {
            if (!pl.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Null or empty text measures 0. A TextPaint argument selects the overload below, which
     * measures with Layout.getDesiredWidth.
     */
    public static float measureText(Paint paint, String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        return paint.measureText(text);
    }

    public static float measureText(TextPaint paint, String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        return Layout.getDesiredWidth(text, paint);
    }

    /**
     * Same line height formula the constructor uses.
     */
    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public static StaticLayout getLayout(CharSequence text, TextPaint paint, int maxWidth, TextDirectionHeuristic dir) {
        return getLayout(text, 0, text.length(), paint, maxWidth, dir);
    }

    /**
     * Every layout shares the break strategy, no font padding and an explicit direction. The range
     * form lets word wrapping lay out again from an offset without copying the text.
     */
    public static StaticLayout getLayout(CharSequence text, int begin, int end, TextPaint paint, int maxWidth, TextDirectionHeuristic dir) {
        return StaticLayout.Builder.obtain(text, begin, end, paint, maxWidth)
                .setBreakStrategy(sWordBreakStrategy)
                .setIncludePad(sIncludingPadding)
                .setTextDirection(dir)
                .build();
    }

    /**
     * 逻辑行拆分
     *
     * @param text 多行文本
     * @return 处理后的文本
     */
    public static String[] toLogicalLines(String text) {
        // Null or empty text gives one null entry, which becomes a single blank line. "\r\r\n" is
        // replaced first, so it counts as one break, and "a\r\r\nb" splits into "a" and "b". A
        // trailing newline gets a space appended so that a final line follows it, and that line is
        // then emptied. Each line loses its trailing spaces.
        if (TextUtils.isEmpty(text))
            return new String[]{null};
        text = text.replace("\r\r\n", "\n").replace("\r\n", "\n").replace("\r", "\n");
        boolean end = text.endsWith("\n");
        if (end) {
            text += " ";
        }
        String[] ls = DzString.split(text, "\n");
        if (ls == null)
            return new String[]{null};
        if (end && ls.length > 0 && ls[ls.length - 1].equals(" ")) {
            ls[ls.length - 1] = "";
        }
        String[] sls = new String[ls.length];
        for (int i = 0; i < ls.length; ++i) {
            sls[i] = DzString.trimEnd(ls[i], ' ');
        }
        return sls;
    }

    /**
     * 字符间距处理，在字符之间插入占位符，并按字符间距对占位符进行水平缩放
     *
     * @param text        原始数据
     * @param letterSpace 字符间距 相对值
     */
    CharSequence insertCharSpaces(CharSequence text, float letterSpace) {
        // Null or single-character text is returned as it is. Existing placeholders are skipped,
        // so a second call re-spaces the text instead of doubling them. Surrogate pairs stay
        // together. "abc" becomes a, placeholder, b, placeholder, c, with one ScaleXSpan on each
        // of the 2 placeholders.
        if (text == null || text.length() <= 1)
            return text;
        int len = text.length();
        StringBuffer sBuf = new StringBuffer(len * 2);
        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch == sPositionChar) {
                continue;
            }
            if (sBuf.length() > 0)
                sBuf.append(sPositionChar);
            sBuf.append(text.charAt(i));
            if (Character.charCount(DzString.codePointAt(text, i)) > 1) {
                ++i;
                sBuf.append(text.charAt(i));
            }
        }
        SpannableString sLine = new SpannableString(sBuf);
        int lineLen = sBuf.length();
        for (int i = 0; i < lineLen; ++i) {
            if (sBuf.charAt(i) != sPositionChar)
                continue;
            ScaleXSpan span = new ScaleXSpan(letterSpace);
            sLine.setSpan(span, i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return sLine;
    }

    /**
     * 字符间距处理
     *
     * @param text
     * @param letterSpace
     */
    CharSequence[] insertCharSpaces(CharSequence[] text, float letterSpace) {
        // Processes each entry separately; null entries stay null.
        CharSequence[] sLines = new CharSequence[text.length];
        for (int i = 0; i < sLines.length; ++i) {
            sLines[i] = insertCharSpaces(text[i], letterSpace);
        }
        return sLines;
    }


}
