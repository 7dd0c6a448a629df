/*
 * An image loaded from disk, with its display name and save name. getImageInfo returns null when
 * DzBitmap.loadFile gives no bitmap, so callers must check for null.
 */
package com.syrovia.editor.label.data;

import android.graphics.Bitmap;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;

/**
 * 加载的图片：显示名称、保存名称（标签文件名之后的部分）和位图。
 */
public class ImageInfo {
    public String mShownName;
    public String mSaveName;
    public Bitmap mBitmap;

    public ImageInfo(String shownName, String saveName, Bitmap bitmap) {
        mShownName = shownName;
        mSaveName = saveName;
        mBitmap = bitmap;
    }

    /**
     * 从文件加载图片；saveName 为 null 时使用文件名。文件不能加载时返回 null。
     */
    public static ImageInfo getImageInfo(String shownName, String saveName, String fileName) {
        Bitmap bitmap = DzBitmap.loadFile(fileName);
        if (bitmap == null) return null;
        // When saveName is null, the name DzFile.getFileName derives from fileName is used.
        // shownName is stored unchanged.
        return new ImageInfo(shownName, saveName != null ? saveName : DzFile.getFileName(fileName), bitmap);
    }
}
