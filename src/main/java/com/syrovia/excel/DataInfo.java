/*
 * Holds the data file chosen for a label: its name, the loaded workbook, the chosen sheet with its
 * id, and the image folder. The fields are public and mutable, and the constructor stores them
 * without checks.
 */
package com.syrovia.excel;

/**
 * 标签使用的数据文件：文件名、加载的文件、选中的工作表及其 ID，以及数据中图片所在的文件夹。
 */
public class DataInfo {
    public String mFileName;
    public DzExcel mExcel;
    public DzExcel.DzSheet mSheet;
    public String mSheetId;
    public String mImagePath;

    public DataInfo(String fileName, DzExcel excel, DzExcel.DzSheet sheet, String sheetId, String imagePath) {
        mFileName = fileName;
        mExcel = excel;
        mSheet = sheet;
        mSheetId = sheetId;
        mImagePath = imagePath;
    }
}
