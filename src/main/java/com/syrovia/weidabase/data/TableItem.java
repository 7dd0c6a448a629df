package com.syrovia.weidabase.data;

import java.util.Map;

/**
 * One row of a data sheet as the data lists show it. Row 0 is the header; the maps are keyed by
 * 0-based column, texts in mContentMap and image paths in mBitmapMap.
 */
public class TableItem {
    public int mRowNum;
    public int maxLineNum;
    public Map<Integer, String> mContentMap;
    public Map<Integer, String> mBitmapMap;
}
