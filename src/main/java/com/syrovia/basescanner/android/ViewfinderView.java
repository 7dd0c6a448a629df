/*
 * Draws the scanner overlay around the framing rect from CameraManager: a mask outside it, and
 * inside it either a frozen result bitmap or a live frame. The live frame has a bouncing scan
 * line, corner brackets, tip text and candidate points. addPossibleResultPoint converts points to
 * view coordinates and collects them under a lock on the list, and each draw drains them.
 * drawResultBitmap freezes the display, and drawViewfinder clears and recycles the bitmap to
 * return to live mode. Nothing is drawn until CameraManager and its framing rect are available.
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
import com.syrovia.basescanner.camera.CameraManager;
import com.syrovia.common.DzBitmap;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 在相机上显示一个扫描框，该对象被放置在相机旁
 */
public final class ViewfinderView extends View {
    private static final int LASER_WIDTH = 5;
    private static final int LASER_STEP = 5;
    private static final int POINT_SIZE = 7;
    private static final long ANIMATION_DELAY = 30L;
    private static final int MAX_RESULT_POINTS = 20;
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    private static final int CORNER_TO = 15;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int lineColor;
    private final int tipColor;
    private final int resultPointColor;
    private int currLaserPosX = 0;
    private boolean currMoveDown = true;
    /**
     * When non-null, onDraw shows this bitmap instead of the live animation; drawViewfinder
     * recycles it.
     */
    private Bitmap resultBitmap;
    /**
     * Filled by addPossibleResultPoint and drained by onDraw, always under its own lock.
     * lastPossibleResultPoints keeps the previous frame's points, and currentPossible is a reused
     * buffer used only inside onDraw.
     */
    private ArrayList<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(MAX_RESULT_POINTS);
    private ArrayList<ResultPoint> lastPossibleResultPoints = new ArrayList<ResultPoint>();
    private ArrayList<ResultPoint> currentPossible = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化各颜色值
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        lineColor = resources.getColor(R.color.viewfinder_line);
        tipColor = resources.getColor(R.color.text_color);
        resultPointColor = resources.getColor(R.color.possible_result_points);

        currLaserPosX = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Returning here posts no new invalidation, so the animation loop only starts once
        // something else invalidates the view.
        if (CameraManager.get() == null) {
            // not ready yet, early draw before done configuring
            return;
        }
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 绘制遮罩层
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // 绘制半透明的不透明的(opaque) result bitmap
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            // 激光
            // 调用系统的资源的时候，图片要适应尺寸，  不然有可能会出现问题，所以先adjustBitmap，然后在使用drawBitmap
            Bitmap lineBitmapSrc = DzBitmap.loadBitmap(R.drawable.scan_line);
            Bitmap curBitmap = DzBitmap.adjustBitmap(lineBitmapSrc, frame.width(), 30);
            canvas.drawBitmap(curBitmap, frame.left, frame.top + currLaserPosX, null);
            // Same bounce as ScanView: LASER_STEP per frame, clamped at frame height - 10 - source
            // bitmap height and at 0.
            if (currMoveDown) {
                currLaserPosX += LASER_STEP;
                if (currLaserPosX >= (frame.height() - 10 - lineBitmapSrc.getHeight())) {
                    currLaserPosX = (frame.height() - 10 - lineBitmapSrc.getHeight());
                    currMoveDown = false;
                }
            } else {
                currLaserPosX -= LASER_STEP;
                if (currLaserPosX <= 0) {
                    currLaserPosX = 0;
                    currMoveDown = true;
                }

            }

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

            paint.setColor(tipColor);
            paint.setTextSize(getResources().getDimension(R.dimen.textsize_smallest));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // Tip text is centred horizontally and placed scan_message_margin below the frame
            // bottom.
            canvas.drawText(getResources().getString(R.string.DzScanner_scan_tip),
                    width / 2, frame.bottom + getResources().getDimension(R.dimen.scan_message_margin), paint);

            // Copies and clears under the lock, so adders are blocked only briefly and each new
            // point is drawn at full size for a single frame.
            synchronized (possibleResultPoints) {
                currentPossible.clear();
                currentPossible.addAll(possibleResultPoints);
                possibleResultPoints.clear();
            }

            // 绘制结果点
            ArrayList<ResultPoint> currentLast = new ArrayList<ResultPoint>(lastPossibleResultPoints);
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints.clear();
            } else {
                lastPossibleResultPoints.clear();
                lastPossibleResultPoints.addAll(currentPossible);

                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(point.getX(), point.getY(), POINT_SIZE, paint);
                }
            }

            // 绘制上一次的结果点
            if (currentLast != null) {
                paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(point.getX(), point.getY(), POINT_SIZE / 2.0f, paint);
                }
            }

            // Reposted only in live mode, so showing a result bitmap stops the animation until
            // invalidated again.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE, frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
        }
    }

    /**
     * The old bitmap is recycled, so the caller must not use a bitmap it passed to
     * drawResultBitmap after this call.
     */
    public void drawViewfinder() {
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
    }

    /**
     * 将识别的bitmap作为背景画背景
     *
     * @param barcode 识别的bitmap
     */
    public void drawResultBitmap(Bitmap barcode) {
        // Keeps the caller's reference; ownership passes to this view, which recycles it in
        // drawViewfinder.
        resultBitmap = barcode;
        invalidate();
    }

    /**
     * 添加可能的识别点
     *
     * @param point 可能的识别点
     */
    public void addPossibleResultPoint(ResultPoint point) {
        if (CameraManager.get() == null) {
            return;
        }
        // A point that cannot be converted to view coordinates is dropped.
        point = CameraManager.get().convertToViewCoordinate(point);
        if(null == point){
            return;
        }
        List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            int size = points.size();
            // When the list exceeds MAX_RESULT_POINTS, it keeps the newest half. Example: at 21
            // points the first 11 are removed, leaving the latest 10.
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

}
