/*
 * Draws a filled circle in the set color at the view's centre, with a ring in the base color when
 * selected and a thin gray outline for white. Both radii come from the view's size divided by the
 * density, so a 120 px square at density 3 gives a 20 px fill and a 28 px ring.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syrovia.common.DzHelp;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

/**
 * 设置颜色的itemView
 */
public class ColorItemView  extends View {
    private int mColor;
    private final int mSelectColor = DzResource.getColor(R.color.DZ_BASE_COLOR);
    /**
     * Copy of the flag passed to setSelected, read by onDraw.
     */
    private boolean mSelected = false;
    public ColorItemView(Context context) {
        super(context);
    }

    public ColorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setColor(int color){
        mColor = color;
        postInvalidate();
    }

    @Override
    public void setSelected(boolean selected){
        mSelected = selected;
        super.setSelected(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float x = width/2.0F;
        float y = height/2.0F;
        float density = DzHelp.getDensity(getContext());
        float innerRadius = 0.5F * Math.min(width/density,height/density);
        float selectRadius = 0.7F * Math.min(width/density,height/density);
        // The 2 dp ring lies outside the fill radius, so the fill drawn last does not cover it.
        if (mSelected){
            Paint paint = new Paint();
            paint.setColor(mSelectColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2F * DzHelp.getDensity(getContext()));
            canvas.drawCircle( x, y, selectRadius, paint);
        }
        // The outline uses the fill's radius and is drawn before the fill, which then covers the
        // inner half of its 1 dp stroke.
        if (mColor == 1||
                mColor==DzResource.getColor(R.color.DZ_WHITE_COLOR)){
            Paint paint = new Paint();
            paint.setColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DzHelp.getDensity(getContext()));
            canvas.drawCircle( x, y, innerRadius, paint);
        }

        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle( x, y, innerRadius, paint);
    }
}
