/*
 * A text view that draws its own text: onMeasure records the measured width, and onDraw builds a
 * TextLayout from the current text, size and typeface inside the padded box, wrapping and
 * shrinking the text to fit, then paints it at the padding offset. Minimum size, wrapping,
 * horizontal and vertical alignment and color come from styled attributes read once at
 * construction. setTextColor only changes the stored color that onDraw uses.
 */
package com.syrovia.view.autoScaleTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzConfig;
import com.syrovia.common.R;

public class AutoScaleTextView extends AppCompatTextView {
    private static final String TAG = "CustomFitViewTextView";
    private int mViewWidth;
    private float mMinTextSize = 10.0F;
    private boolean mAutoReturn = true;
    private int mHorAlignment = 0;
    private int mVerAlignment = 1;
    /**
     * Default color, replaced by the styled attribute when it is set and later by setTextColor.
     */
    private int mTextColor = DzConfig.getColor(R.color.foreground_on_light);

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @Override
    public void setTextColor(int color) {
        // The super method is not called, so the color lives only in this field; onDraw paints
        // with it instead of the TextView's own text color.
        mTextColor = color;
        invalidate();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView);
        // getDimension returns pixels; the field's default of 10 is used as is when the attribute
        // is absent.
        mMinTextSize = typedArray.getDimension(R.styleable.AutoScaleTextView_minTextSize_autoScale, mMinTextSize);
        mAutoReturn = typedArray.getBoolean(R.styleable.AutoScaleTextView_autoReturn_autoScale, mAutoReturn);
        mHorAlignment = typedArray.getInteger(R.styleable.AutoScaleTextView_horAlignment_autoScale, mHorAlignment);
        mVerAlignment = typedArray.getInteger(R.styleable.AutoScaleTextView_verAlignment_autoScale, mVerAlignment);
        mTextColor = typedArray.getColor(R.styleable.AutoScaleTextView_textColor_autoScale, mTextColor);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 设置Text的style： 字体大小、字体、颜色
        Paint paint = new Paint();
        paint.setColor(mTextColor);
        paint.setTextSize(getTextSize());
        paint.setTypeface(this.getTypeface());

        // 获取TextView的的值，比如tv_textView1是长文本：获取之后是：This is a super long text
        String text = this.getText().toString().trim();
        // 控件的宽度 = View的宽度 - 左右的padding
        float controlWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
        // 控件的高度 = View的高度 - 上下的padding
        float controlHeight = this.getHeight() - getPaddingTop() - getPaddingBottom();
        // The layout is rebuilt on every draw with no extra character or line spacing; before the
        // first measure mViewWidth is 0, so the width is not positive and TextLayout treats it as
        // unbounded. Example: a 200 px view with 10 px side padding gives a width of 180.
        TextLayout textLayout = new TextLayout(paint, text,
                mMinTextSize, 0,
                0, mAutoReturn,
                mHorAlignment, mVerAlignment,
                controlWidth, controlHeight);

        // 获取国际化版本Locale
        paint.setTextLocale(DzApplication.getActualLocale());
        // 在Canvas上添加view
        textLayout.draw(canvas, paint, getPaddingLeft(), getPaddingTop());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw, which derives the available width from this measured width rather
        // than from getWidth.
        mViewWidth = getMeasuredWidth();
    }
}
