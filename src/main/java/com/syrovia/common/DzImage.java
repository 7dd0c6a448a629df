/*
 * Copies an image picked from the gallery to a file by opening its Uri through the application's
 * ContentResolver and handing the stream to DzFile.copy.
 */
package com.syrovia.common;

import android.content.Context;
import android.net.Uri;

/**
 * 相册图片的导入。
 */
public final class DzImage {

    private DzImage() {
    }

    /**
     * 把相册中选择的图片（content:// 或 file:// 的 Uri）复制为文件 fileName，自动创建目录。
     */
    public static boolean copyImageFromAlbum(Uri uri, String fileName) {
        Context context = DzApplication.getContext();
        if (context == null || uri == null || DzString.isEmpty(fileName)) return false;
        try {
            return DzFile.copy(context.getContentResolver().openInputStream(uri), fileName);
        } catch (Throwable e) {
            return false;
        }
    }
}
