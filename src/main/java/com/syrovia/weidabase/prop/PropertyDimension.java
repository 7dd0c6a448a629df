package com.syrovia.weidabase.prop;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.syrovia.common.DzFloat;
import com.syrovia.view.DzResource;
import com.syrovia.view.dialog.InputDialog;
import com.syrovia.view.menu.ItemIosStepperValue;

/**
 * A length or count shown in a stepper row. The stepper counts in steps: a press on its minus or
 * plus hands -step or +step to setValue, which applies that change to the controls. A tap on the
 * value opens inputValue when input is enabled.
 */
public abstract class PropertyDimension extends PropertyItem {
    protected final int mNameResId;
    protected final float mStep;
    protected final float mMin;
    protected final float mMax;
    protected final boolean mInputEnabled;

    public PropertyDimension(PropertyGroup owner, int nameResId, float step, float min, float max, boolean inputEnabled) {
        super(owner);
        mNameResId = nameResId;
        mStep = step;
        mMin = min;
        mMax = max;
        mInputEnabled = inputEnabled;
        mItemBase = new ItemIosStepperValue(null, nameResId, toSteps(getValue()), toSteps(min), toSteps(max), inputEnabled) {
            @Override
            protected Object getShownValue() {
                return getShownValueText();
            }

            @Override
            protected void onValueClick(View v) {
                if (mInputEnabled) {
                    inputValue(v, getShownValueText());
                }
            }

            @Override
            protected void onChanged(View v, int oldValue, int newValue) {
                if (newValue > oldValue) {
                    PropertyDimension.this.setValue(mStep);
                } else if (newValue < oldValue) {
                    PropertyDimension.this.setValue(-mStep);
                }
                onPropertyChanged(2);
            }
        };
    }

    private int toSteps(float value) {
        return Math.round(value / mStep);
    }

    protected String getShownValueText() {
        return DzFloat.toString(getValue(), 2);
    }

    public abstract float getValue();

    /**
     * Applies a change of the given size, -step or +step from the stepper.
     */
    public abstract void setValue(float value);

    /**
     * Asks for a new value and applies the difference to the current one, kept within min..max.
     */
    public void inputValue(View v, String current) {
        if (!(v.getContext() instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) v.getContext();
        new InputDialog(DzResource.getString(mNameResId), null, current, true, input -> {
            DzFloat value = DzFloat.parse(input);
            if (value == null) {
                return;
            }
            float newValue = Math.max(mMin, Math.min(mMax, value.value));
            setValue(newValue - getValue());
            onPropertyChanged(2);
        }).show(activity.getSupportFragmentManager(), "InputDialog");
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemIosStepperValue) mItemBase).setValue(toSteps(getValue()));
        mItemBase.refreshView();
    }
}
