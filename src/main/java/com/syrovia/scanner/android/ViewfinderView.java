/*
 * Draws an overlay over the camera preview, using the framing rectangle from CameraManager.
 * Outside the frame it dims; inside it either shows a result bitmap or animates a scan line with
 * corner brackets, a tip text and candidate points. Points come in through addPossibleResultPoint
 * into a locked buffer that onDraw empties each frame. While no result bitmap is set, each onDraw
 * schedules a redraw of the frame area, so the animation stops on setResultBitmap and resumes on
 * clearResultBitmap.
 */
package com.syrovia.scanner.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.syrovia.common.DzBitmap;
import com.syrovia.scanner.R;
import com.syrovia.scanner.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the scan line animation and result points.
 *
 */
public final class ViewfinderView extends View {

    /**
     * Delay between animation frames in milliseconds, about 33 redraws a second.
     */
    private static final long ANIMATION_DELAY = 30;

    private final Paint paint;
    private final int resultColor;
    private final int laserColor;
    private final int lineColor;
    private final int textColor;
    private final int pointColor;
    private Bitmap resultBitmap;
    private final int maskColor;
    /**
     * Scan line position below frame.top; the direction flag flips at either end.
     */
    private int scanLineOffset = 0;
    private boolean  scanLineGoingDown = true;
    /**
     * Filled by addPossibleResultPoint under its own lock and emptied by onDraw; the other two
     * lists are touched only by onDraw.
     */
    private ArrayList<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(20);
    private ArrayList<ResultPoint> lastPossibleResultPoints = new ArrayList<ResultPoint>();
    private ArrayList<ResultPoint> currentPossibleResultPoints = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        lineColor = resources.getColor(R.color.viewfinder_line);
        textColor = resources.getColor(R.color.text_color);
        pointColor = resources.getColor(R.color.possible_result_points);
        scanLineOffset = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (CameraManager.get() == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framingRect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover everything outside the frame; the +1 offsets leave the frame's right
        // column and bottom row uncovered.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            // The line is loaded and scaled to frame width by 30 pixels on every frame. It moves 5
            // pixels per frame; the turn point is the frame height minus 10 minus the unscaled
            // bitmap height, e.g. 500 - 10 - 30 = 460, reached after 92 frames.
            Bitmap scanLineBitmap = DzBitmap.loadBitmap(R.drawable.scan_line);
            Bitmap line = DzBitmap.adjustBitmap(scanLineBitmap, frame.width(), 30);
            canvas.drawBitmap(line, frame.left, frame.top + scanLineOffset, null);
            if (scanLineGoingDown) {
                scanLineOffset += 5;
                if (scanLineOffset >= frame.height() - 5 - 5 - scanLineBitmap.getHeight()) {
                    scanLineOffset = frame.height() - 5 - 5 - scanLineBitmap.getHeight();
                    scanLineGoingDown = false;
                }
            } else {
                scanLineOffset -= 5;
                if (scanLineOffset <= 0) {
                    scanLineOffset = 0;
                    scanLineGoingDown = true;
                }
            }

            // Draw the four corners of the framing rectangle
            paint.setColor(lineColor);
            int left = frame.left, top = frame.top, right = frame.right, bottom = frame.bottom;

            // Eight bars form four L-shaped corners, each arm 60 pixels long and 16 thick.
            canvas.drawRect(left, top, left + 60, top + 16, paint);
            canvas.drawRect(right - 60, top, right, top + 16, paint);
            canvas.drawRect(left, bottom - 16, left + 60, bottom, paint);
            canvas.drawRect(right - 60, bottom - 16, right, bottom, paint);

            canvas.drawRect(left, top, left + 16, top + 60, paint);
            canvas.drawRect(right - 16, top, right, top + 60, paint);
            canvas.drawRect(left, bottom - 60, left + 16, bottom, paint);
            canvas.drawRect(right - 16, bottom - 60, right, bottom, paint);


            paint.setColor(textColor);
            paint.setTextSize(getResources().getDimension(R.dimen.textsize_smallest));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            String scamTip = getResources().getString(R.string.scam_tip);
            // Centered on the view width, with its baseline scan_message_margin below the frame.
            canvas.drawText(scamTip, width / 2, frame.bottom + getResources().getDimension(R.dimen.scan_message_margin)
                    , paint);

            // Draw if we have points to draw
            synchronized (possibleResultPoints) {
                // Copy the last collection of points to one list
                currentPossibleResultPoints.clear();
                currentPossibleResultPoints.addAll(possibleResultPoints);
                possibleResultPoints.clear();
            }

            // A frame with no new points clears the trail; otherwise new points join it, drawn
            // large here and small below, so the trail grows while points keep arriving.
            if (currentPossibleResultPoints.isEmpty()) {
                lastPossibleResultPoints.clear();
            } else {
                lastPossibleResultPoints.addAll(currentPossibleResultPoints);
                paint.setAlpha(160);
                paint.setColor(pointColor);
                for (ResultPoint point : currentPossibleResultPoints) {
                    canvas.drawCircle(point.getX(), point.getY(), 7.0f, paint);
                }
            }
            // Draw the previously collected points
            if (lastPossibleResultPoints != null) {
                paint.setAlpha(80);
                paint.setColor(pointColor);
                for (ResultPoint point : lastPossibleResultPoints) {
                    canvas.drawCircle(point.getX(),
                            point.getY(),
                            3.5f,
                            paint);
                }

            }

            // Request another update at the animation interval, repainting only the framing area.
            postInvalidateDelayed(ANIMATION_DELAY,
                    frame.left - 7,
                    frame.top - 7,
                    frame.right + 7,
                    frame.bottom + 7);

        }
    }

    /**
     * The field is cleared before recycling so onDraw never draws a recycled bitmap; invalidate
     * restarts the live animation.
     */
    public void clearResultBitmap() {
        Bitmap res = resultBitmap;
        resultBitmap = null;
        if (null != res) {
            res.recycle();
        }
        invalidate();
    }

    /**
     * Draw a bitmap with the result points highlighted instead of the live scanning display.
     *
     * @param barcode An image of the decoded barcode.
     */
    public void setResultBitmap(Bitmap barcode) {
        // The view keeps this bitmap until clearResultBitmap, which recycles it.
        this.resultBitmap = barcode;
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        if (CameraManager.get() == null) {
            return;
        }
        // Converts the point from camera coordinates through CameraManager; a null conversion is
        // dropped.
        ResultPoint convertPoint = CameraManager.get().convertResultPoint(point);
        if (null == convertPoint) {
            return;
        }
        final List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(convertPoint);
            final int max = 20;
            int size = points.size();
            // Once the list passes 20, the oldest entries go so the newest 10 remain; e.g. 21
            // points drop 21 - 10 = 11.
            if (size > max) {
                // trim it
                int count = (size - (max >> 1));
                points.subList(0, count).clear();

            }

        }

    }

}
