/*
 * Loads, saves, resizes, rotates, flips, recolors and blurs Android bitmaps. Most operations build
 * a new bitmap, but resizing and format conversion return the input itself when nothing changes.
 * Callers therefore must not recycle the source assuming they hold a copy. Exceptions are caught
 * and turned into null or false.
 */
package com.syrovia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 位图的加载、保存、缩放、旋转和颜色转换。出错时返回 null 或 false。
 */
public final class DzBitmap {

    private DzBitmap() {
    }

    /**
     * 方向（顺时针旋转的角度）。
     */
    public enum Direction implements DzEnum.ValueEnum {
        Normal(0),
        /**
         * Left90 is a counter-clockwise quarter turn, stored as 270 degrees clockwise.
         */
        Left90(270),
        Right90(90),
        Rotate180(180);

        private final int degrees;

        Direction(int degrees) {
            this.degrees = degrees;
        }

        /**
         * 顺时针旋转的角度：0、90、180 或 270。
         */
        @Override
        public int value() {
            return degrees;
        }

        /**
         * 先按本方向旋转，再按 other 旋转得到的方向。
         */
        public Direction add(Direction other) {
            // Angles add modulo 360: Right90.add(Rotate180) is 270, which is Left90. A null other
            // leaves the direction unchanged.
            return valueOf(degrees + (other == null ? 0 : other.degrees));
        }

        /**
         * 角度（可以是负数或超过360）对应的方向；不是90的倍数时为 Normal。
         */
        public static Direction valueOf(int degrees) {
            // The double modulo maps any int into 0..359: -90 becomes 270 (Left90), and 450
            // becomes 90.
            int d = ((degrees % 360) + 360) % 360;
            for (Direction v : values()) {
                if (v.degrees == d) return v;
            }
            // Angles that are not quarter turns, such as 45, match no constant and become Normal.
            return Normal;
        }
    }

    // ------------------------------------------------------------------ 加载

    /**
     * 加载图片资源（位图或其它 Drawable）。
     */
    public static Bitmap loadBitmap(int resId) {
        Context context = DzApplication.getContext();
        if (context == null) return null;
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // decodeResource gives null for non-bitmap resources such as vector drawables; those
            // are then drawn onto a new bitmap.
            if (bitmap != null) return bitmap;
            return drawableToNewBitmap(context.getResources().getDrawable(resId, null));
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap getBitmap(int resId) {
        return loadBitmap(resId);
    }

    public static Bitmap loadFile(String path) {
        if (!DzFile.exists(path)) return null;
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 加载图片文件。reqWidth、reqHeight 大于0时按2的幂缩小采样，使结果不小于要求的尺寸，以节省内存。
     *
     * @param color 绘制矢量图时使用的颜色；位图文件不使用
     */
    public static Bitmap loadFile(String path, int reqWidth, int reqHeight, int color) {
        if (!DzFile.exists(path)) return null;
        if (reqWidth <= 0 || reqHeight <= 0) return loadFile(path);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // If the size cannot be read, sample stays 1 and the full decode below is attempted
            // anyway.
            if (options.outWidth > 0 && options.outHeight > 0) {
                // Doubles the sample while the halved image still covers both required sizes. A
                // 4000x3000 file with a 900x700 request gets sample 4 (1000x750); sample 8 would
                // give 500x375, which is too small.
                while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                    sample *= 2;
                }
            }
            // Fresh options turn inJustDecodeBounds off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap drawableToNewBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // Bitmap drawables are copied into a mutable ARGB_8888 bitmap, so the caller can change
        // the result without touching the drawable's own bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap src = ((BitmapDrawable) drawable).getBitmap();
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Drawables that report no intrinsic size (-1) are drawn at 1 pixel on that side.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // ------------------------------------------------------------------ 保存

    private static Bitmap.CompressFormat formatOf(String path) {
        // A trailing "_dtmp" is removed before comparing, so "a.jpg_dtmp" saves as JPEG. The
        // compared extensions include the dot.
        String ext = DzString.removeTailIf(DzFile.getExtName(path), "_dtmp").toLowerCase(Locale.ROOT);
        if (ext.equals(".jpg") || ext.equals(".jpeg")) return Bitmap.CompressFormat.JPEG;
        if (ext.equals(".webp")) return Bitmap.CompressFormat.WEBP;
        return Bitmap.CompressFormat.PNG;
    }

    /**
     * 保存位图，格式由扩展名决定（忽略 "_dtmp" 后缀）：.jpg/.jpeg 为 JPEG，.webp 为 WEBP，其它为 PNG。
     * 自动创建所在目录。
     */
    public static boolean saveFile(Bitmap bitmap, String path) {
        if (bitmap == null || DzString.isEmpty(path)) return false;
        File f = new File(path);
        File parent = f.getAbsoluteFile().getParentFile();
        // Missing parent folders are created first; if that fails, the save fails without opening
        // the file.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(f)) {
            // Quality 90 applies to JPEG and WEBP; PNG ignores it.
            return bitmap.compress(formatOf(path), 90, out);
        } catch (Throwable e) {
            return false;
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG, so transparency is lost. NO_WRAP keeps the Base64 text on one line.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null;
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 按 JPEG 压缩，逐步降低质量，直到不超过 maxBytes 字节（质量最低为10），返回压缩后的位图。
     */
    public static Bitmap compressImage(Bitmap bitmap, int maxBytes) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps 90, 80, ... down to 10. If even quality 10 is too large, that last result
        // is still used, so maxBytes is a target rather than a guarantee.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bs = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(bs, 0, bs.length);
        // Decoding the JPEG bytes gives a new bitmap; if decoding fails, the original is returned.
        return (result != null) ? result : bitmap;
    }

    // ------------------------------------------------------------------ 缩放、旋转、翻转

    public static Bitmap adjustBitmap(Bitmap bitmap, int width, int height) {
        return adjustBitmap(bitmap, width, height, true);
    }

    /**
     * 缩放到指定的大小；宽或高不大于0、或大小相同时返回原位图。
     *
     * @param filter 是否平滑缩放
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null) return null;
        // When no change is needed the same object comes back, so the caller may receive its own
        // input.
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) return bitmap;
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, filter);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 缩放到指定的大小，并转换为 config 格式。
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        Bitmap b = adjustBitmap(bitmap, width, height, true);
        // Scaling and conversion can each return the input unchanged, and a null from a failed
        // scale passes through as null.
        return toConfig(b, config);
    }

    /**
     * 按 direction 顺时针旋转，并转换为 config 格式。
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, Direction direction, Bitmap.Config config) {
        if (bitmap == null) return null;
        Bitmap b = bitmap;
        if (direction != null && direction != Direction.Normal) {
            Matrix m = new Matrix();
            m.postRotate(direction.value());
            try {
                // A 90 or 270 degree rotation swaps the width and height of the result; filtering
                // is on.
                b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            } catch (Throwable e) {
                return null;
            }
        }
        return toConfig(b, config);
    }

    private static Bitmap toConfig(Bitmap bitmap, Bitmap.Config config) {
        // No conversion happens when config is null or already matches; otherwise the result is a
        // mutable copy in the new format.
        if (bitmap == null || config == null || bitmap.getConfig() == config) return bitmap;
        try {
            return bitmap.copy(config, true);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return adjustBitmap(bitmap, width, height, true);
    }

    /**
     * 镜像翻转。
     *
     * @param mode 0 为左右翻转，其它为上下翻转
     */
    public static Bitmap flipBitmap(Bitmap bitmap, int mode) {
        if (bitmap == null) return null;
        Matrix m = new Matrix();
        // Scaling x by -1 mirrors left to right; scaling y by -1 mirrors top to bottom.
        if (mode == 0) m.postScale(-1, 1);
        else m.postScale(1, -1);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        } catch (Throwable e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ 颜色

    /**
     * 灰度值（0 ~ 255）：0.299 R + 0.587 G + 0.114 B。
     */
    public static int toGray(int r, int g, int b) {
        // Integer weights per thousand: pure red (255, 0, 0) gives 76, and white gives 255.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    public static int toGray(int color) {
        return toGray(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * 用 color 替换位图中所有不透明部分的颜色，保留透明度。
     */
    public static Bitmap tint(Bitmap bitmap, int color) {
        if (bitmap == null) return null;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps each pixel's alpha and takes the tint color, so antialiased edges stay
        // smooth.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * 所有不完全透明的像素变为白色（不透明），完全透明的像素不变。
     */
    public static Bitmap convertNonTransparentToWhite(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Any nonzero alpha, even 1, becomes fully opaque white, so soft edges turn hard.
            if (Color.alpha(pixels[i]) != 0) pixels[i] = Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * 模糊：按 scale 缩小后再平滑放大回原来的大小。scale 越小越模糊（0 ~ 1）。
     */
    public static Bitmap gaussianBlur(Context context, Bitmap bitmap, float scale) {
        if (bitmap == null) return null;
        // A scale outside (0, 1) means no blur, and the input itself is returned.
        if (scale <= 0 || scale >= 1) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // For example, 200x100 at scale 0.1 shrinks to 20x10, then filtered scaling back to
        // 200x100 smears the detail. Each side is kept at 1 or more.
        Bitmap small = adjustBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        return adjustBitmap(small, w, h, true);
    }

    public static void recycle(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so repeated calls are allowed.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
