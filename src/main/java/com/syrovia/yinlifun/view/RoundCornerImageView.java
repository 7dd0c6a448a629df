/*
 * Clips drawing to a rectangle whose top two corners are rounded by 8 density-scaled pixels while
 * the bottom corners stay square. The normal image drawing then runs inside that clip.
 */
package com.syrovia.yinlifun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzHelp;

public class RoundCornerImageView extends AppCompatImageView {

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        int w = this.getWidth();
        int h = this.getHeight();
        float density = DzHelp.getDensity(DzApplication.getAppTopActivity());
        // Example: a density of 3 gives a 24 px radius.
        float radius = 8 * density;
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners curve.
        float[] radii = {radius, radius, radius, radius, 0, 0, 0, 0};
        path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
