/*
 * Reads .xls and .xlt workbooks with the jxl library into a DzExcel. Each jxl sheet becomes a
 * DzSheet with its name and its 1-based index as id. loadSheet copies each cell's text to the same
 * 1-based position. loadDrawing runs only when an image directory is set; it saves embedded
 * pictures as PNG files and records them at their anchor cell. endLoad(false) and the workbook
 * close run in finally on success and on failure, and any error makes loadFile return null.
 */
package com.syrovia.excel;

import android.text.TextUtils;

import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.excel.DzExcel.DzSheet;
import com.syrovia.excel.DzExcel.Type;

import java.io.File;
import java.math.BigDecimal;

import jxl.Cell;
import jxl.Image;
import jxl.NumberCell;
import jxl.Workbook;
import jxl.biff.FormattingRecords;
import jxl.biff.drawing.Drawing;
import jxl.read.biff.CellValue;
import jxl.read.biff.WorkbookParser;

/**
 * XLS文件加载器
 */
public class DzXLS {
    public static final DzLog Log = DzLog.getLog("DzXLS");

    // 支持的文件类型
    public static final String[] SupportedExtNames = { //
            ".xls", // Microsoft Excel 97-2003 数据文件
            ".xlt", // Microsoft Excel 97-2003 模板文件
    };

    // 判断指定的文件类型是否支持加载
    public static boolean isSupportedExtName(String extName) {
        return DzExcel.isSupportedExtName(extName, SupportedExtNames);
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public static DzExcel loadFile(String path, String imagePath) {
        return new DzXLS(imagePath).loadFile(path);
    }

    // 新建一个加载器
    protected DzXLS(String imagePath) {
        mImagePath = DzFile.getSafePath(imagePath);
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public DzExcel loadFile(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        return loadFile(new File(path));
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public DzExcel loadFile(File file) {
        if (file == null || !file.exists() || file.isDirectory())
            return null;

        Workbook workbook = null;
        DzExcel excel = new DzExcel();
        excel.beginLoad(file.getPath(), Type.XLS);
        try {
            workbook = Workbook.getWorkbook(file);
            jxl.Sheet[] sheets = workbook.getSheets();
            // The formatting records tell numbers without a number format apart. A failed cast
            // lands in the catch, and null is returned.
            FormattingRecords records = ((WorkbookParser) workbook).getFormattingRecords();
            for (int i = 0; i < sheets.length; i++) {
                jxl.Sheet jxlSheet = sheets[i];
                DzSheet sheet = excel.onSheet(jxlSheet.getName(), "" + (i + 1));
                loadSheet(jxlSheet, sheet, records);

                if (!TextUtils.isEmpty(mImagePath)) {
                    loadDrawing(jxlSheet, sheet);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            try {
                excel.endLoad(false);
                if (workbook != null)
                    workbook.close();
            } catch (Throwable t) {
            }
        }
        return excel;
    }

    protected void loadSheet(jxl.Sheet jxlSheet, DzSheet sheet, FormattingRecords records) {
        int cols = jxlSheet.getColumns();
        int rows = jxlSheet.getRows();
        // Walks the full used rectangle, so the cell at column c, row r lands at (r+1, c+1).
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Cell cell = jxlSheet.getCell(c, r);
                if (cell != null) {
                    String text = cell.getContents();
                    if (cell instanceof NumberCell) {
                        NumberCell numberCell = (NumberCell) cell;
                        // Only parsed cell records carry an XF index. Without records, the text
                        // from getContents is kept.
                        if ((cell instanceof CellValue) && records != null) {
                            CellValue value = (CellValue) cell;
                            int index = value.getXFIndex();
                            // BigDecimal.valueOf reads the double through its shortest decimal
                            // text, and toPlainString removes any exponent: 1.0E10 becomes
                            // 10000000000, which then goes through DzXLSX.stringWithString with 0.
                            if (records.getNumberFormat(index) == null) {
                                // 没有数字格式时，使用不带科学计数法的数字文本
                                BigDecimal bigDecimal = BigDecimal.valueOf(numberCell.getValue());
                                text = DzXLSX.stringWithString(bigDecimal.toPlainString(), 0);
                            }
                        }
                    }
                    sheet.onText(r + 1, c + 1, text);
                }
            }
        }
    }

    protected void loadDrawing(jxl.Sheet jxlSheet, DzSheet sheet) {
        int number = jxlSheet.getNumberOfImages();
        if (number <= 0)
            return;

        // Created only when the sheet has at least one picture.
        DzFile.ensureDirExist(mImagePath);

        for (int i = 0; i < number; ++i) {
            Image image = jxlSheet.getDrawing(i);
            double col = image.getColumn(), row = image.getRow();
            // The name comes from the blip id, so pictures sharing one blip share one file, and a
            // file already on disk is reused without being written again.
            String imageKey = "image_" + ((Drawing) image).getBlipId() + ".png";
            String imagePath = mImagePath + imageKey;
            boolean hasImage = DzFile.exists(imagePath);
            if (!hasImage) {
                hasImage = DzExcel.savePicture(image.getImageData(), imagePath);
            }

            if (hasImage) {
                // Anchors are fractional 0-based positions; truncating and adding 1 gives the
                // 1-based cell, so column 2.5 maps to column 3. Only the file name is stored,
                // relative to the image directory.
                sheet.onImage((int) row + 1, (int) col + 1, DzFile.getFileName(imagePath));
            }
        }
    }

    // 图片所在目录
    protected final String mImagePath;
}
