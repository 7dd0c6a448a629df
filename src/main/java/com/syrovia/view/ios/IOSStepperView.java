/*
 * Turns the segment control into a stepper that holds an integer between a minimum and a maximum.
 * init replaces any segments with a previous button and a next button at positions 0 and 1,
 * connects both to repeat clicks through DzRepeatClickListener, then reads the limits and the
 * start value from XML. Every change to the value or the limits ends in updateEnableState, which
 * disables prev at the minimum and next at the maximum. next and prev rely on those enabled flags
 * to stay in range and then notify OnSelectionChanged with the old and new values.
 */
package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.syrovia.view.DzRepeatClickListener;
import com.syrovia.view.DzView;
import com.syrovia.view.R;

/**
 * IOS样式的步进控件
 */
public class IOSStepperView extends IOSSegmentView implements IOSStyleView {
    /**
     * With these defaults the midpoint start value in init is (-2147483647 + 2147483647) / 2 = 0.
     */
    protected int stepperMinValue = Integer.MIN_VALUE + 1; // 最小值
    protected int stepperMaxValue = Integer.MAX_VALUE; // 最大值
    protected int stepperCurValue = 0; // 当前值

    public IOSStepperView(Context context) {
        this(context, null);
    }

    public IOSStepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IOSStepperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, AttributeSet attrs, int defStyle) {
        // 先清除所有的分段
        clearSegments();

        // 添加上一个左键
        IOSTextView prev = addSegment("");
        DzView.setTextViewIcon(prev, R.drawable.icon_prev);
        // Shared by both buttons: a start with p equal to 1 sends progress 1, and an end with p of
        // at least 1 sends 0, to opeProgressListener if one is set.
        DzRepeatClickListener.RepeatClickProgressListener progressListener = new DzRepeatClickListener.RepeatClickProgressListener() {
            @Override
            public void onRepeatClickStart(View view, long p) {
                if (1 == p && opeProgressListener != null)
                    opeProgressListener.onTouchProgress(1);
            }

            @Override
            public void onRepeatClickEnd(View view, long p) {
                if (p >= 1 && opeProgressListener != null)
                    opeProgressListener.onTouchProgress(0);
            }
        };
        // The instance is not stored; its constructor is given the click handler, the button and
        // the progress listener.
        new DzRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev(OnChangeType.UIPrev);
            }
        }, prev, progressListener);

        // 添加下一个右键
        IOSTextView next = addSegment("");
        DzView.setTextViewIcon(next, R.drawable.icon_next);
        new DzRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next(OnChangeType.UINext);
            }
        }, next, progressListener);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IOSStepperView);

        // The limits are read before the value, so the midpoint default uses the XML limits; the
        // XML value is not clamped to them here.
        stepperMinValue = ta.getInt(R.styleable.IOSStepperView_stepperMinValue, stepperMinValue);
        stepperMaxValue = ta.getInt(R.styleable.IOSStepperView_stepperMaxValue, stepperMaxValue);
        // Without an XML value, the current value is the midpoint, for example min 0 and max 10
        // give 5. The sum is taken as a long so that a large min and max cannot overflow it.
        stepperCurValue = ta.getInt(R.styleable.IOSStepperView_stepperValue, (int) (((long) stepperMinValue + stepperMaxValue) / 2));

        ta.recycle();

        updateEnableState();
    }

    /**
     * 获取最小值
     */
    public int getMinValue() {
        return stepperMinValue;
    }

    /**
     * 设置最小值
     */
    public void setMinValue(int minValue) {
        // Raises the maximum and the current value when they fall below the new minimum, keeping
        // min <= value <= max. For example, min 5 on range 0..3 with value 2 gives 5..5 with value
        // 5 and both buttons disabled. No listener is notified.
        stepperMinValue = minValue;
        if (stepperMaxValue < minValue) {
            stepperMaxValue = minValue;
        }
        if (stepperCurValue < minValue) {
            stepperCurValue = minValue;
            updateEnableState();
        } else {
            updateEnableState();
        }
    }

    /**
     * 获取最大值
     */
    public int getMaxValue() {
        return stepperMaxValue;
    }

    /**
     * 设置最大值
     */
    public void setMaxValue(int maxValue) {
        // Lowers the minimum and the current value when they exceed the new maximum, which mirrors
        // setMinValue.
        stepperMaxValue = maxValue;
        if (stepperMinValue > maxValue) {
            stepperMinValue = maxValue;
        }
        if (stepperCurValue > maxValue) {
            stepperCurValue = maxValue;
            updateEnableState();
        } else {
            updateEnableState();
        }
    }

    /**
     * 获取当前值
     */
    public int getValue() {
        return stepperCurValue;
    }

    /**
     * 设置当前值
     */
    public void setValue(int value) {
        // Widens the limits to include the value instead of clamping it; for example, setValue(20)
        // on 0..10 makes the range 0..20 and disables next.
        if (stepperMinValue > value) {
            stepperMinValue = value;
        }
        if (stepperMaxValue < value) {
            stepperMaxValue = value;
        }
        if (stepperCurValue != value) {
            stepperCurValue = value;
            updateEnableState();
        } else {
            updateEnableState();
        }
    }

    /**
     * 更新上一步、下一步的使能状态
     */
    public void updateEnableState() {
        // Equality with a limit disables that direction, so the value cannot step past it through
        // next or prev.
        enablePrev(stepperCurValue > stepperMinValue);
        enableNext(stepperCurValue < stepperMaxValue);
    }

    /**
     * 检查上一步是否可用
     */
    public boolean isPrevEnabled() {
        // Relies on prev staying at segment 0 and next at segment 1, as init adds them.
        return getSegmentView(0).isEnabled();
    }

    /**
     * 使能上一步
     */
    public void enablePrev(boolean enable) {
        getSegmentView(0).setEnabled(enable);
    }

    /**
     * 检查下一步是否可用
     */
    public boolean isNextEnabled() {
        return getSegmentView(1).isEnabled();
    }

    /**
     * 使能下一步
     */
    public void enableNext(boolean enable) {
        getSegmentView(1).setEnabled(enable);
    }

    /**
     * 下一步。调用后，stepperCurValue++，用户应该在 onChanged 中获取新的值。
     */
    public void next() {
        next(OnChangeType.UINext);
    }

    protected void next(OnChangeType type) {
        // The enabled flag stands for value < max. The listener then gets old value cur-1 and new
        // value cur, for example 4 and then 5.
        if (isNextEnabled()) {
            ++stepperCurValue;

            updateEnableState();
            if (onSelectionChanged != null) {
                onSelectionChanged.onChanged(this, stepperCurValue - 1, stepperCurValue, type);
            }
        }
    }

    /**
     * 上一步。调用后，stepperCurValue--，用户应该在 onChanged 中获取新的值。
     */
    public void prev() {
        prev(OnChangeType.UIPrev);
    }

    protected void prev(OnChangeType type) {
        // The enabled flag stands for value > min; the listener gets old value cur+1 and new value
        // cur.
        if (isPrevEnabled()) {
            --stepperCurValue;

            updateEnableState();
            if (onSelectionChanged != null) {
                onSelectionChanged.onChanged(this, stepperCurValue + 1, stepperCurValue, type);
            }
        }
    }

    /**
     * 选中指定索引，该函数对 IOSStepperView 无效。
     */
    @Override
    protected void setSegmentSelected(int index, boolean select) {
    }
}
