/*
 * Turns a PDF into a one-sheet workbook whose single column holds one rendered image per page.
 * PdfRenderer opens the file, and each page is drawn into a bitmap sized by the printer DPI and
 * saved as a PNG in the image directory. The PNG's file name is put into the sheet at row page+2,
 * column 1, under a header row holding "Pdf". That sheet is the only entry of mapSheets.
 */
package com.syrovia.excel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.excel.DzExcel.DzSheet;
import com.syrovia.excel.DzExcel.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PDF加载器
 */
public class DzPDF {
    public static final DzLog Log = DzLog.getLog("DzPDF");

    // 支持的文件类型
    public static final String[] SupportedExtNames = { //
            ".pdf"//
    };

    // 默认表头
    public static final String Default_Header = "Pdf";

    // 判断指定的文件类型是否支持加载
    public static boolean isSupportedExtName(String extName) {
        return DzExcel.isSupportedExtName(extName, SupportedExtNames);
    }

    // 加载一个Excel文件，如果加载失败则返回null
    public static DzExcel loadFile(String path, String imagePath, int printerDPI) {
        if (DzString.isEmpty(imagePath)) {
            // Without an image directory, one named after the PDF with a .images suffix is made
            // beside it, so the static path always reaches page rendering.
            imagePath = DzFile.getFilePath(path) + DzFile.fileNameWithoutExt(path) + ".images";
            DzFile.ensureDirExist(imagePath);
        }
        return new DzPDF(imagePath, printerDPI).loadFile(path);
    }

    // 新建一个加载器
    protected DzPDF(String imagePath, int printerDPI) {
        mImagePath = DzFile.getSafePath(imagePath);
        mPrinterDPI = printerDPI;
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

        try {
            DzExcel excel = new DzExcel();
            excel.beginLoad(file.getPath(), Type.PDF);
            DzSheet sheet = excel.onSheet(Default_Header, "1");
            // With no image directory nothing is rendered, and the sheet keeps its default bounds.
            if (!TextUtils.isEmpty(mImagePath)) {
                loadDrawing(file, sheet);
            }

            excel.mapSheets = new HashMap<>();
            excel.mapSheets.put(DzString.toKey(sheet.sheetId), sheet);
            return excel;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private void loadDrawing(File file, DzSheet sheet) {
        if (file == null) {
            return;
        }
        // try-with-resources closes the renderer and the descriptor after all pages are rendered.
        // Failures are printed and swallowed, so loadFile still returns the workbook.
        try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor)) {
            int pageCount = pdfRenderer.getPageCount();
            sheet.rowStart = 1;
            // Row 1 is the header, so 3 pages give rows 1 to 4 in the single column.
            sheet.rowEnd = pageCount + 1;
            sheet.colStart = 1;
            sheet.colEnd = 1;
            sheet.headers.add(Default_Header);
            List<String> strings = new ArrayList<>();
            strings.add(Default_Header);
            sheet.cellTexts.add(strings);
            // The only column is marked as holding images and no text.
            sheet.colHasText = new boolean[]{false};
            sheet.colHasImage = new boolean[]{true};
            loadImage(pdfRenderer, sheet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadImage(PdfRenderer pdfRenderer, DzSheet sheet) {
        if (pdfRenderer == null) {
            return;
        }
        int pageCount = pdfRenderer.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            // Keys are row_col: page 0 goes to "2_1" and page 1 to "3_1". A page whose image isn't
            // saved gets no entry.
            String key = (i + 2) + "_" + 1;
            String imagePath = getBitmapFile(pdfRenderer, i);
            if (imagePath != null) {
                sheet.cellImages.put(key, imagePath);
            }
        }
    }

    /**
     * cellRow is a page index. Returns the PNG name relative to mImagePath, or null when the index
     * is out of range or saving fails.
     */
    public String getBitmapFile(PdfRenderer renderer, int cellRow) {
        if (renderer == null) {
            return null;
        }
        PdfRenderer.Page page;
        if (renderer.getPageCount() <= cellRow) {
            return null;
        }
        page = renderer.openPage(cellRow);
        if (page != null) {
            int width = page.getWidth();
            int height = page.getHeight();
            float PdfDpi = 72f;
            // PDF sizes are in points at 72 per inch. The mm steps cancel, leaving points × DPI /
            // 72. An A4 width of 595 points at 300 DPI gives 2479 pixels.
            int widthDpi = (int) (width / PdfDpi * 25.4f * mPrinterDPI / 25.4);
            int heightDpi = (int) (height / PdfDpi * 25.4f * mPrinterDPI / 25.4);
            Bitmap createBitmap = Bitmap.createBitmap(widthDpi, heightDpi, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            // The page is drawn over a white fill so unpainted areas aren't transparent in the
            // PNG.
            canvas.drawColor(Color.WHITE);
            // With null clip and transform, the page is scaled to fill the whole bitmap.
            page.render(createBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            String imageName = "image" + cellRow + ".png";
            if (DzBitmap.saveFile(createBitmap, DzFile.getSafePath(mImagePath) + imageName)) {
                // The page is closed on both paths, as PdfRenderer allows only one open page at a
                // time, and the bitmap's memory is released.
                page.close();
                createBitmap.recycle();
                return imageName;
            } else {
                page.close();
                createBitmap.recycle();
            }
        }

        return null;
    }

    // 图片所在目录
    protected final String mImagePath;
    /**
     * Pixels per inch used to size the rendered pages.
     */
    protected final int mPrinterDPI;
}
