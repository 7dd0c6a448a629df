/*
 * Shrinks the text size until one line's height fits the view's inner height. Each fit starts from
 * the size the view had at construction and never goes below 8 px. Fitting runs when the text
 * changes and when the height changes; before the first layout the height is 0, so no fitting
 * happens.
 */
package com.syrovia.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrovia.common.DzDisplay;

public class FitHeightTextView extends AppCompatTextView {
	// 字体的上下限
	private float mMaxTextSize;
	/**
	 * Floor in pixels for the fitted size.
	 */
	private float mMinTextSize = 8;

	// 计算字体高度
	private Paint mTextPaint;

	public FitHeightTextView(Context context) {
		super(context);
		initialise();
	}

	public FitHeightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Views inflated from XML also get vertical centring added to their gravity.
		final int gravity = getGravity() | Gravity.CENTER_VERTICAL;
		setGravity(gravity);
		initialise();
	}

	private void initialise() {
		mTextPaint = new TextPaint();
		mTextPaint.set(getPaint());
		// The size at construction is the ceiling every fit starts from, so later fits can grow
		// the text back up to it.
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		refitText(text.toString(), this.getHeight());
		super.onTextChanged(text, start, before, after);
	}

	private void refitText(String text, int textViewHeight) {
		if (textViewHeight <= 0)
			return;

		// The available height excludes top and bottom padding.
		int threshold = textViewHeight - this.getPaddingTop() - this.getPaddingBottom();
		float targetTextSize = mMaxTextSize;
		mTextPaint.setTextSize(targetTextSize);

		// Steps down 1 px at a time. Example: if the line is still too tall at 9 px, the size
		// drops to 8, meets the floor and stops at 8 without measuring again.
		while ((mTextPaint.descent() - mTextPaint.ascent()) > threshold) {
			targetTextSize -= 1;
			if (targetTextSize <= mMinTextSize) {
				targetTextSize = mMinTextSize;
				break;
			}

			mTextPaint.setTextSize(targetTextSize);
		}

		// setTextSize(float) takes sp, so the pixel result goes through DzDisplay.px2sp first.
		this.setTextSize(DzDisplay.px2sp(getContext(), targetTextSize));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (h != oldh) {
			refitText(this.getText().toString(), h);
		}
	}
}
