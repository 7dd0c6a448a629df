/*
 * A bitmap cache keyed by file path and shared through one static default instance. Removal is
 * synchronized on that instance.
 */
package com.syrovia.editor.label.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按文件路径缓存的图片。
 */
public class ImageBuffer {
    private static final ImageBuffer sDefault = new ImageBuffer();

    private final Map<String, Bitmap> mBitmaps = new HashMap<>();

    public static ImageBuffer getDefaultImageBuffer() {
        return sDefault;
    }

    /**
     * 移除路径以 pathPrefix 开头（不区分大小写）的图片。
     */
    public synchronized void removeByMatchFileName(String pathPrefix) {
        if (pathPrefix == null) return;
        // Both the prefix and each key are lowercased with the default locale before comparing.
        String prefix = pathPrefix.toLowerCase();
        // Iterates over a copy of the key set so that removing entries inside the loop does not
        // throw ConcurrentModificationException.
        for (String key : new ArrayList<>(mBitmaps.keySet())) {
            if (key.toLowerCase().startsWith(prefix)) mBitmaps.remove(key);
        }
    }
}
