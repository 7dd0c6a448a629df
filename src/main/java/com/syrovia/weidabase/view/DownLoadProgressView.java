/*
 * Draws a circular progress ring with a centered percentage label. setProgress stores the value
 * and invalidates the view. onDraw then paints a gray full ring, an arc from the top whose sweep
 * is proportional to mProgress out of mMax, and the percentage text in the ring's middle.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrovia.common.DzConfig;
import com.syrovia.weidabase.R;

public class DownLoadProgressView extends View {

    private int mProgress;
    private int mMax = 100;

    private static final int FORGROUNDCOLOR = DzConfig.getColor(R.color.DZ_BASE_COLOR);
    private static final int BACKGROUNDCOLOR = DzConfig.getColor(R.color.DZ_GRAY_COLOR);

    private static final int STROLEWIDTH = 5;
    private int mProgressColor;
    private int mProgressWidth;

    public DownLoadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.DownloadProgerssView);
        //获取自定义属性和默认值
        mProgressColor = array.getColor(R.styleable.DownloadProgerssView_download_progress_color, FORGROUNDCOLOR);
        // The stroke width defaults to 5 pixels when the attribute is absent, and the color falls
        // back to FORGROUNDCOLOR.
        mProgressWidth = array.getDimensionPixelSize(R.styleable.DownloadProgerssView_download_progress_stroke_width, STROLEWIDTH);
        array.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (width > height) {
            width = height;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);  //抗锯齿

        width = Math.min(getWidth(), getHeight()) / 1;
        int px = width / 6;
        paint.setStrokeWidth(mProgressWidth); // 设置圆环的宽度
        paint.setColor(BACKGROUNDCOLOR);  // 设置背景颜色
        paint.setStyle(Paint.Style.STROKE);  // 设置空心
        // The ring spans the middle four sixths of the smaller side. For a 120-pixel side px is
        // 20, so the oval runs from 20 to 100 with its center at 60.
        RectF oval = new RectF(new Rect(px, px, px * 5, px * 5));  // 用于定义的圆弧的形状和大小的界限

        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(mProgressColor);
        // The sweep uses integer math: progress 37 gives 360 * 37 / 100 = 133 degrees, with the
        // fractional part dropped.
        canvas.drawArc(oval, -90, 360 * mProgress / mMax, false, paint);// 根据进度画圆弧 -90表示起始角度，圆弧从最上方开始绘制

        // 设置字体大小
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width / 5);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        String mTip = mProgress * 100 / mMax + "%";
        // Subtracting half of top plus bottom from the ring's center places the glyphs' vertical
        // middle on that center.
        int baseLineY = (int) (oval.centerY() - fontMetrics.top * 0.5 - fontMetrics.bottom * 0.5);
        canvas.drawText(mTip, width / 2, baseLineY, paint);
    }

    public  void setProgress(int progress){
        this.mProgress=progress;
        invalidate();
    }
}
