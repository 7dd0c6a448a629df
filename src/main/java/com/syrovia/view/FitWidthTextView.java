/*
 * Keeps single-line text within the view's inner width by stepping the text size down from the
 * size the view had at construction, with a 10 px floor. Fitting runs when the text changes and
 * when the width changes. It does nothing while the width is still 0.
 */
package com.syrovia.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrovia.common.DzDisplay;

/**
 * 改进的 TextView
 */
public class FitWidthTextView extends AppCompatTextView {
	// 字体的上下限
	private float mMaxTextSize;
	private float mMinTextSize = 10;

	// 计算字体长度
	private Paint mTextPaint;

	public FitWidthTextView(Context context) {
		super(context);
		initialise();
	}

	public FitWidthTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(getGravity());
		// Views inflated from XML are forced to a single line, which is the case the width check
		// measures.
		setLines(1);
		initialise();
	}

	private void initialise() {

		mTextPaint = new TextPaint();
		mTextPaint.set(getPaint());
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		refitText(text.toString(), getWidth());
		super.onTextChanged(text, start, before, after);
	}

	private void refitText(String text, int textViewWidth) {
		if (textViewWidth <= 0)
			return;

		int threshold = textViewWidth - this.getPaddingLeft() - this.getPaddingRight();
		float targetTextSize = mMaxTextSize;
		mTextPaint.setTextSize(targetTextSize);
		// Adds one font spacing to the measured text width as a margin. Example: with a threshold
		// of 200 px, text 180 px wide and spacing of 25 px, the total is 205, which exceeds 200,
		// so the size drops.
		while (mTextPaint.measureText(text) + mTextPaint.getFontSpacing() > threshold) {
			targetTextSize -= 1;
			if (targetTextSize <= mMinTextSize) {
				targetTextSize = mMinTextSize;
				break;
			}
			mTextPaint.setTextSize(targetTextSize);
		}

		// Converted to sp because setTextSize(float) takes sp.
		this.setTextSize(DzDisplay.px2sp(getContext(), targetTextSize));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width changes cause a refit; a change in height alone keeps the current size.
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}
}
