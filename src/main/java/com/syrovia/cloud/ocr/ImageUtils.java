/*
 * Turns an image file into a bitmap that fits a given width and height, rotated upright from its
 * EXIF orientation and then passed once through PNG encoding. resize reads only the bounds first,
 * picks a power-of-two subsample with calculateInSampleSize, lets density scaling give the exact
 * size and rotates last; any exception makes it return null.
 */
package com.syrovia.cloud.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * 图片允许的最大边
     */
    private static final int MAX_LONG_SIDE = 4096;
    /**
     * 图片允许的最小边
     */
    private static final int MIN_SHORT_SIDE = 15;
    /**
     * 图片最大文件
     */
    private static final int MAX_SIZE = 1024 * 1024 * 4;

    /**
     * 处理图片缩放
     *
     * @return Bitmap 缩放后的图片
     */
    public static Bitmap resize(String srcFile, int maxWidth, int maxHeight, int quality) {
        try {
            // 创建图片的选项，只读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(srcFile, options);
            Matrix matrix = new Matrix();
            int fitWidth = maxWidth;
            int fitHeight = maxHeight;

            // 读取图片的方向
            ExifInterface exif = new ExifInterface(srcFile);
            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (tag != ExifInterface.ORIENTATION_UNDEFINED) {
                float degrees = CameraExif.exifToDegrees(tag);
                // 根据图片方向旋转
                matrix.preRotate(degrees);
                // For 90 or 270 degrees the box is swapped because rotation happens after scaling;
                // a 1080x1920 box then fits the unrotated source into 1920x1080.
                if (degrees % 180 != 0) {
                    fitWidth = maxHeight;
                    fitHeight = maxWidth;
                }
            }

            // 缩放图片
            // The source is fitted inside maxWidth x maxHeight (after rotation) and never enlarged.
            // For example, a 4000x3000 source with 1080x1080 gives 1080x810.
            double scale = Math.min(1.0, Math.min((double) fitWidth / options.outWidth,
                    (double) fitHeight / options.outHeight));
            int targetWidth = (int) (options.outWidth * scale);
            int targetHeight = (int) (options.outHeight * scale);

            // 计算缩放比例
            BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
            resizeOptions.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            resizeOptions.inScaled = true;
            resizeOptions.inDensity = options.outWidth;
            // Density scaling is taken against the source width. For 4000x3000 with target 1080 and
            // sample 2, the decode gives 2000x1500. It is then scaled by 2160/4000, giving
            // 1080x810.
            resizeOptions.inTargetDensity = targetWidth * resizeOptions.inSampleSize;
            Bitmap scaledBitmap = BitmapFactory.decodeFile(srcFile, resizeOptions);
            // The matrix applies the rotation with filtering; createBitmap can return the source
            // itself, so the source is recycled only when a new bitmap was made.
            Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), matrix, true);
            if (rotatedBitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
            return compressBitmap(rotatedBitmap, quality);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 压缩图片
     */
    private static Bitmap compressBitmap(Bitmap source, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality of 0 or below becomes 80; PNG is lossless, so Android ignores this hint.
        source.compress(Bitmap.CompressFormat.PNG, quality <= 0 ? 80 : quality, out);
        byte[] byteArray = out.toByteArray();
        if (byteArray.length == 0) {
            return null;
        }
        source.recycle();
        // The input bitmap is recycled and a freshly decoded copy is returned.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Returns the largest power of two whose subsampled half-size still reaches the request.
     * Example: 4000x3000 with 1080x810 has halves 2000x1500; size 1 passes and doubles to 2, then
     * 1000 is below 1080, so 2 is returned. A source no larger than the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 计算出实际宽高和目标宽高的比率
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 在保证解析出的bitmap宽高分别大于目标尺寸宽高的前提下，取可能的inSampleSize的最大值
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
