/*
 * Draws one table row as a View: an optional select icon, an optional row-number column, then
 * mMaxLine equal-width cells, each showing text of up to two lines or a bitmap scaled to fit, over
 * a filled background with a divider along the bottom. Widths come from the screen's display
 * metrics rather than the parent. setMaxLine caps the cell width with the value setLeftWidth
 * stored, so set the show flags and call setLeftWidth first. onMeasure adds the columns up, and
 * onDraw walks them left to right with a running x offset. Setters only store values; redrawing or
 * relayout is left to the caller.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataItemView extends View {

    /**
     * Screen metrics, read once per instance; width and height are the whole display in pixels,
     * not this view's size.
     */
    DisplayMetrics dm = getResources().getDisplayMetrics();
    float density = dm.density;
    int height = dm.heightPixels;
    int width = dm.widthPixels;
    private int mCellWidth = 0, mCellHeight, mMaxCellWidth = 0, mBgColor, mTextColor, mCurrRowIndex, mMaxLine;
    /**
     * The default row height is 6.7% of screen height (1920 px gives 128), text is 13 dp, the
     * select-icon column is 48 dp and the icon inset is 3.3% of screen width (1080 px gives 35).
     * The row-number column is 1.3 times the default row height, 166 px in that example.
     */
    private final int mDefaultCellHeight = (int) (height * 0.067), mFontSize = (int) (13 * density), mIconWidth = (int) (48 * density), mPaddingSelectImg = (int) (width * 0.033);
    /**
     * Cell texts and bitmaps are keyed by column index from 0 to mMaxLine - 1; keys outside that
     * range are never drawn.
     */
    private Map<Integer, String> mContents;
    private Map<Integer, Bitmap>mBitMaps;
    /**
     * mIsClicked picks the selected or unselected icon. The two show flags decide whether the icon
     * and row-number columns take space in measuring and drawing.
     */
    private boolean mIsClicked = false, isShownRowIndex, isShownSelectImg;

    public DataItemView(Context context) {
        super(context);
        // Without attributes both show flags stay false until their setters are called.
        this.mCellHeight = this.mDefaultCellHeight;
    }

    public DataItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCellHeight = this.mDefaultCellHeight;
        // Reads the two show flags from XML, defaulting to false, and recycles the TypedArray once
        // they are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DataItemView);
        isShownRowIndex = a.getBoolean(R.styleable.DataItemView_shownRowIndex, false);
        isShownSelectImg = a.getBoolean(R.styleable.DataItemView_shownSelectImg, false);
        a.recycle();
    }

    public DataItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mCellHeight = this.mDefaultCellHeight;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DataItemView);
        isShownRowIndex = a.getBoolean(R.styleable.DataItemView_shownRowIndex, false);
        isShownSelectImg = a.getBoolean(R.styleable.DataItemView_shownSelectImg, false);
        a.recycle();
    }

    public void setContents(Map<Integer, String> mContents) {
        this.mContents = mContents;
    }

    public void setCellHeight(int height) {
        this.mCellHeight = height;
    }

    public void setBitmaps(Map<Integer, Bitmap> mBitMaps) {
        this.mBitMaps = mBitMaps;
    }

    /**
     * Caps each cell at the screen width left after leftWidth and, when the select icon is shown,
     * after the icon column. It only reads isShownSelectImg, so set that flag first, and the cap
     * only takes effect through a later setMaxLine.
     */
    public void setLeftWidth(int leftWidth) {
        if (isShownSelectImg)
            mMaxCellWidth = width - leftWidth - mIconWidth;
        else
            mMaxCellWidth = width - leftWidth;
    }

    /**
     * Starts each cell at a third of screen width. If that many cells fit, they are widened to
     * share the free width evenly; otherwise they keep that width and the row grows wider than the
     * screen. Example with a 1080 px screen and the 166.4 px index column: 2 cells need 712 +
     * 166.4 < 1080, so each becomes (1080 - 166.4) / 2 = 456; 3 cells need 1068 + 166.4, so each
     * stays 356. A zero or negative maxLine gives width 0.
     */
    public void setMaxLine(int maxLine) {
        this.mMaxLine = maxLine;
        this.mCellWidth = (int) (this.width * 0.33);
        // Zero means setLeftWidth was not called, so the only cap is the screen width.
        if (this.mMaxCellWidth == 0)
            this.mMaxCellWidth = this.width;
        if (isShownRowIndex) {
            if (this.mCellWidth * this.mMaxLine + this.mDefaultCellHeight * 1.3 < this.width){
                if (maxLine > 0) {
                    this.mCellWidth = (int) ((this.width - this.mDefaultCellHeight * 1.3) / maxLine);
                } else {
                    this.mCellWidth = 0;
                }
            }
        } else {
            if (this.mCellWidth * this.mMaxLine < this.width) {
                if (maxLine > 0) {
                    // Without the index column 32 dp is held back instead; at density 3, two cells
                    // get (1080 - 96) / 2 = 492 each.
                    this.mCellWidth = (int) ((this.width - 32*this.density) / maxLine);
                } else {
                    this.mCellWidth = 0;
                }
            }
        }
        // The cap applies in every branch, so a small limit from setLeftWidth can shrink cells
        // below the evenly shared width.
        mCellWidth = Math.min(this.mMaxCellWidth, mCellWidth);
    }

    public void setCurrRowIndex(int index) {
        this.mCurrRowIndex = index;
    }

    public void setIsSelect(boolean isClicked) {
        this.mIsClicked = isClicked;
    }


    /**
     * Flips the selection on each call; setIsSelect sets it directly instead.
     */
    public void onClicked() {
        mIsClicked = !mIsClicked;
    }

    public void setIsShownSelectImg(boolean isShownSelectImg){
        this.isShownSelectImg = isShownSelectImg;
    }

    public void setIsShownRowIndex(boolean isShownRowIndex){
        this.isShownRowIndex = isShownRowIndex;
    }

    /**
     * Only records the color for onDraw and does not call super, so the View's own background
     * drawable is left alone. The fill is painted only when there is content.
     */
    @Override
    public void setBackgroundColor(int bgColor) {
        this.mBgColor = bgColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }

    /**
     * Width is the larger of the offered size and the sum of the cells, icon column and index
     * column, so a row with more cells than fit reports a width beyond its parent. Height is
     * always mCellHeight, whatever the parent asks. With maxLine 3, cell width 356 and a 166 px
     * index column, the row measures 1234 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int exactWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (mMaxLine > 0) {
            int tempMeasuredWidth = mMaxLine * mCellWidth;
            if (isShownSelectImg)
                tempMeasuredWidth += mIconWidth;
            if (isShownRowIndex)
                tempMeasuredWidth += (int) (mDefaultCellHeight * 1.3);
            if (tempMeasuredWidth >= exactWidth) {
                exactWidth = tempMeasuredWidth;
            }
        }
        setMeasuredDimension(exactWidth, mCellHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no text and no bitmap this method paints nothing, not even the background or the
        // divider.
        if((mContents==null || mContents.size()==0) && (mBitMaps==null || mBitMaps.size()==0))
            return;
        // Running x offset: starts at a 16 dp margin and grows by each column's width as that
        // column is drawn.
        int leftWhiteSpace = (int) (density * 16);
        Paint bgPaint = new Paint();
        bgPaint.setColor(mBgColor);
        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bgPaint);
        Paint textPaint = new Paint();
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(mFontSize);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        Paint linePaint = new Paint();
        // Half a pixel above the bottom edge keeps the divider line inside the view.
        float line = (float) (getMeasuredHeight() - 0.5);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(DzConfig.getColor(R.color.DZ_SYSTEM_LINE_COLOR));
        // Centering uses the font's top and bottom extents: the baseline sits at centerY minus
        // their average. With top -12 and bottom 3, it lands 4.5 px below the center.
        float ascent = fontMetrics.top;
        float descent = fontMetrics.bottom;

        if (isShownSelectImg) {
            Bitmap bitmap;
            if(this.mIsClicked)
                bitmap = DzBitmap.tint(DzBitmap.loadBitmap(R.drawable.button_data_select), DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR));
            else
                bitmap = DzBitmap.loadBitmap(R.drawable.button_data_unselect);
            int left = mPaddingSelectImg;
            int right = mIconWidth - mPaddingSelectImg;
            int top = mPaddingSelectImg;
            int bottom = mCellHeight - mPaddingSelectImg;
            int w = right - left, h = bottom - top;
            // When the padded box is not square, a centered square is used whose side is the
            // shorter side. Example: icon column 144, inset 35 and row 128 give a 74 by 58 box, so
            // the square is 58 with left 43 and top 35.
            if (w != h) {
                int offset = Math.min(w, h);
                left = (mIconWidth - offset) / 2;
                top = (mCellHeight - offset) / 2;
                bottom = mCellHeight - top;
                right = mIconWidth - left;
            }
            Rect bitmapRect = new Rect(left, top, right, bottom);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (bitmap != null)
                canvas.drawBitmap(bitmap, null, bitmapRect, paint);
            leftWhiteSpace += mIconWidth;
        }
        if(isShownRowIndex){
            String shownStr = DzConfig.getString(R.string.DzCommon_str_index);
            String indexStr = "";
            // A positive index shows its number; zero or a negative value shows the header string
            // instead.
            if(mCurrRowIndex>0)
                indexStr += mCurrRowIndex;
            else
                indexStr = shownStr;
            // The index text is centered in its column, inset by 12 px on each side. The column
            // width matches what onMeasure and setMaxLine reserve.
            Rect rect = new Rect(leftWhiteSpace+12, 12, leftWhiteSpace + (int) (mDefaultCellHeight * 1.3) - 12, mCellHeight - 12);
            int baseliney = (int) (rect.centerY() - ascent / 2 - descent / 2);
            canvas.drawText(indexStr, rect.centerX(), baseliney, textPaint);
            leftWhiteSpace += (int) (mDefaultCellHeight * 1.3);
        }

        for (int i = 0; i < mMaxLine; i++) {
            // Text wins over a bitmap when both maps hold the same column.
            if(this.mContents != null && this.mContents.containsKey(i)) {
                String value = this.mContents.get(i);
                // Splits the text into at most two lines of 11 units each, where characters from
                // 256 up count 2. Text past the second line is dropped.
                List<String> valueList = getContents(value, 11);
                if (valueList != null) {
                    if (valueList.size() == 1) {
                        Rect rect = new Rect(leftWhiteSpace + 12, 12, leftWhiteSpace + mCellWidth - 12, mCellHeight - 12);
                        int baseliney = (int) (rect.centerY() - ascent * 0.5 - descent * 0.5);
                        canvas.drawText(valueList.get(0), rect.centerX(), baseliney, textPaint);
                    } else {
                        Rect rect = new Rect(leftWhiteSpace + 12, 12, leftWhiteSpace + mCellWidth - 12, mCellHeight - 12);
                        // The two lines sit 0.66 font sizes above and below the single-line
                        // baseline, so the pair stays centered.
                        int baseliney1 = (int) (rect.centerY() - ascent * 0.5 - descent * 0.5 - mFontSize * 0.66);
                        int baseliney2 = (int) (rect.centerY() - ascent * 0.5 - descent * 0.5 + mFontSize * 0.66);
                        canvas.drawText(valueList.get(0), rect.centerX(), baseliney1, textPaint);
                        canvas.drawText(valueList.get(1), rect.centerX(), baseliney2, textPaint);
                    }
                }
            }else if(this.mBitMaps != null && this.mBitMaps.containsKey(i)){
                Bitmap bitmap = this.mBitMaps.get(i);
                if(bitmap!=null){
                    int w = bitmap.getWidth(), h = bitmap.getHeight();
                    // The bitmap box is the cell less 24 px of width and 12 px of height, centered
                    // later.
                    int cellw = mCellWidth - 24, cellh = mCellHeight - 12;
                    // Aspect fit with integer ratios: a 200 by 100 bitmap in a 432 by 116 box
                    // compares 2 with 3 and scales to 232 by 116. The newW or newH check shrinks
                    // the other side instead when the first guess overflows.
                    if(w/h < cellw / cellh){
                        int newW = w*cellh/h;
                        if(newW > cellw){
                            cellh = h * cellw / w;
                        }
                        else
                            cellw = newW;
                    }else{
                        int newH = h*cellw/w;
                        if(newH > cellh){
                            cellw = w*cellh/h;
                        }else
                            cellh = newH;
                    }
                    // Centers the fitted box in the cell; with a 456 by 128 cell and a 232 by 116
                    // box it spans x 112 to 344 and y 6 to 122.
                    int left = (int)((mCellWidth - cellw) * 0.5), top = (int)((mCellHeight - cellh) * 0.5);
                    int right = mCellWidth - left, bottom = mCellHeight - top;
                    Rect bitmapRect = new Rect(leftWhiteSpace+ left, top, leftWhiteSpace + right, bottom);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawBitmap(bitmap, null, bitmapRect, paint);
                }
            }
            // Advances for every column, so a missing key leaves an empty slot and later cells
            // keep their positions.
            leftWhiteSpace += mCellWidth;
        }
        canvas.drawLine(0, line, getMeasuredWidth(), line, linePaint);
    }

    /**
     * Returns null for empty text. Otherwise it returns a list with the first part that fits
     * maxLength units and, if any text remains, a second part cut to the same limit.
     * "ABCDEFGHIJKLM" with 11 gives "ABCDEFGHIJK" and "LM".
     */
    private List<String> getContents(String origin, int maxLength) {
        if (TextUtils.isEmpty(origin))
            return null;
        String str = getShortString(origin, maxLength);
        if (!TextUtils.isEmpty(str)) {
            List<String> resList = new ArrayList<>();
            resList.add(str);
            if (str.length() < origin.length()) {
                String str2 = origin.substring(str.length());
                resList.add(getShortString(str2, maxLength));
            }
            return resList;
        }
        return null;
    }

    /**
     * Returns the longest prefix whose weight stays within symbolNum, counting chars below 256 as
     * 1 and others as 2. Empty input gives "", and a non-positive limit returns the string
     * unchanged. Six CJK characters weigh 12, so with limit 11 only the first five are kept.
     */
    public static String getShortString(String str, int symbolNum) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if (symbolNum <= 0) {
            return str;
        }
        // The first pass totals the weight, so a string that already fits is returned as is.
        int z = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            z += ch < 256 ? 1 : 2;
        }
        if (z <= symbolNum) {
            return str;
        }
        String res = "";
        int k = 0;
        for (int j = 0; j < str.length(); j++) {
            char ch = str.charAt(j);
            k += ch < 256 ? 1 : 2;
            if (k > symbolNum) {
                break;
            }
            res += ch;
        }
        return res;
    }
}
