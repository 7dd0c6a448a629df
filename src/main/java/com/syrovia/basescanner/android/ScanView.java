/*
 * Draws an animated scan overlay over the view's own bounds: a mask, a scan-line bitmap bouncing
 * up and down, and corner brackets. After each draw it posts another invalidation, so the
 * animation loops for as long as the view keeps drawing. The sweep position and direction persist
 * in fields between frames.
 */
package com.syrovia.basescanner.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.syrovia.basescanner.R;
import com.syrovia.common.DzBitmap;

/**
 * 在相机上显示一个扫描框，该对象被放置在相机旁
 */
public class ScanView extends View {
    private static final int LASER_WIDTH = 5;
    private static final int LASER_STEP = 5;
    private static final int POINT_SIZE = 7;
    private static final long ANIMATION_DELAY = 2L;

    /**
     * Offset of the scan line below the frame top, in pixels; currMoveDown gives the current sweep
     * direction.
     */
    private int currLaserPosX = 0;
    private boolean currMoveDown = true;

    private final int maskColor;
    private final int lineColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化各颜色值
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        lineColor = resources.getColor(R.color.viewfinder_line);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        Rect frame = new Rect(0, 0, width, height);

        // 绘制遮罩层
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        Bitmap lineBitmapSrc = DzBitmap.loadBitmap(R.drawable.scan_line);
        Bitmap curBitmap = DzBitmap.adjustBitmap(lineBitmapSrc, frame.width() , 30);
        canvas.drawBitmap(curBitmap,frame.left,frame.top + currLaserPosX,null);

        // Each frame moves the line LASER_STEP pixels, clamped at frame height - 10 - source
        // bitmap height on the way down and at 0 on the way up. Example: a 600 px frame with a 20
        // px source gives a turning point of 570.
        if(currMoveDown){
            currLaserPosX += LASER_STEP;
            if(currLaserPosX>=(frame.height() - 10 - lineBitmapSrc.getHeight())){
                currLaserPosX =(frame.height() - 10 - lineBitmapSrc.getHeight());
                currMoveDown = false;
            }
        }else{
            currLaserPosX -= LASER_STEP;
            if(currLaserPosX<=0){
                currLaserPosX = 0;
                currMoveDown = true;
            }
        }

        // Each corner is two bars, 60 px long and 16 px thick, drawn inside the frame.
        paint.setColor(lineColor);
        // 绘制四个角
        canvas.drawRect(frame.left, frame.top, frame.left + 60, frame.top + 16, paint);
        canvas.drawRect(frame.right - 60, frame.top, frame.right, frame.top + 16, paint);
        canvas.drawRect(frame.left, frame.bottom - 16, frame.left + 60, frame.bottom, paint);
        canvas.drawRect(frame.right - 60, frame.bottom - 16, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + 16, frame.top + 60, paint);
        canvas.drawRect(frame.right - 16, frame.top, frame.right, frame.top + 60, paint);
        canvas.drawRect(frame.left, frame.bottom - 60, frame.left + 16, frame.bottom, paint);
        canvas.drawRect(frame.right - 16, frame.bottom - 60, frame.right, frame.bottom, paint);

        // Schedules the next frame by invalidating the frame grown by POINT_SIZE on every side.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE, frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
    }

}
