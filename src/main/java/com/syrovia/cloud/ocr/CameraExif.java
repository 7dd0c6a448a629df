package com.syrovia.cloud.ocr;

import android.media.ExifInterface;

/**
 * 图片 EXIF 方向信息。
 */
public class CameraExif {
    /**
     * 把 EXIF 方向值换算成需要旋转的角度。
     */
    public static float exifToDegrees(int exifOrientation) {
        // Only the three pure rotations count. Normal, undefined, mirrored and transposed
        // orientations all fall to the default and give 0.
        switch (exifOrientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }
}
