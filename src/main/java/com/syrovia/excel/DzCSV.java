/*
 * Parses a comma- or tab-separated text file into a DzExcel with a single sheet. The static
 * loadFile builds an instance with the normalised image folder and hands off to the File overload.
 * That overload checks the file, reads the whole text, and opens one sheet with id "1". It then
 * walks the characters once, tracking a 1-based row and column, and passes each cell value to the
 * sheet's onText. beginLoad must run before onSheet, and endLoad afterwards, so the sheet's column
 * flags and headers get built; any exception thrown while parsing yields null.
 */
package com.syrovia.excel;

import android.text.TextUtils;

import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;

import java.io.File;

/**
 * 一个读取CSV文件的类。<br/>
 */
public class DzCSV
{
    public static final DzLog Log = DzLog.getLog("DzCSV");

    /**
     * Matched ignoring case by DzExcel.isSupportedExtName, so ".TXT" files are treated as CSV too.
     */
    public static final String[] SupportedExtNames = { ".csv", ".txt" };

    /**
     * 判断指定的文件的扩展名，判断是否为支持的CSV文件。<br/>
     */
    public static boolean isSupportedExtName(String fileName)
    {
        return DzExcel.isSupportedExtName(fileName, SupportedExtNames);
    }

    /**
     * 从指定的文件读取CSV文件的类。<br/>
     * 
     * @param fileName
     *            文件名称
     * @param imagePath
     *            图片文件夹
     * @return 如果成功读取，返回CSV文件的内容；否则返回null。
     */
    public static DzExcel loadFile(String fileName, String imagePath)
    {
        return new DzCSV(imagePath).loadFile(fileName);
    }

    // 相关的成员
    protected final String mImagePath;

    protected DzCSV(String imagePath) {
        mImagePath = DzFile.getSafePath(imagePath);
    }

    public DzExcel loadFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) return null;

        return loadFile(new File(fileName));
    }

    // 读取指定的文件。
    public DzExcel loadFile(File xlsFile) {
        // Null, missing and directory paths give null before any reading is attempted.
        if ((xlsFile == null) || !xlsFile.exists() || xlsFile.isDirectory()) return null;

        if (!DzFile.isTextFile(xlsFile)) return null;

        String data = DzFile.loadStringSmart(xlsFile);
        if (TextUtils.isEmpty(data)) return null;

        DzExcel excel = new DzExcel();
        // Must come before onSheet, because beginLoad sets excel.fileName, which the next line
        // uses to name the sheet.
        excel.beginLoad(xlsFile, DzExcel.Type.CSV);

        try
        {
            // The sheet takes the file name without its extension, so "data.csv" gives a sheet
            // called "data".
            DzExcel.DzSheet sheet = excel.onSheet(DzFile.fileNameWithoutExt(excel.fileName), "1");
            // Both start at 1 because onText rejects zero or negative indices.
            int row = 1;
            int col = 1;
            for (int i = 0, l = data.length(); i < l;) {
                char ch = ' ';
                // Leading spaces of a cell are dropped; if only spaces remain, ch stays ' ' and
                // the next line ends the parse.
                for (; i < l && ((ch = data.charAt(i)) == ' '); ++i) {} // 跳过空格
                if (ch == ' ') break;
                switch(ch) {
                // A tab or comma only moves the column on, so two separators in a row leave an
                // empty cell that is never stored.
                case '\t':
                    ++col;
                    ++i;
                    continue;

                case '\n':
                    ++row;
                    ++i;
                    col = 1;
                    continue;

                // "\r\n", "\r\r" and "\r\r\n" each count as one line break, so in "a\r\rb" the b
                // lands in row 2, not row 3.
                case '\r':
                    ++row;
                    col = 1;
                    // 处理 \r，\r\n，\r\r或者\r\r\n
                    if (i + 1 < l) {
                        ch = data.charAt(i + 1);
                        if (ch == '\n') i += 2;
                        else if (ch == '\r') {
                            i += 2;
                            if (i < l && data.charAt(i) == '\n') ++i;
                        }
                        else ++i;
                    }
                    else ++i;
                    continue;
                }

                if (ch == ',') {
                    // 进入下一个单元格
                    ++col;
                    ++i;
                    continue;
                }

                // 是否需要处理字符串
                if (ch == '\"') {
                    String text = "";
                    for (++i; i < l; i++) {
                        int xi = data.indexOf('\"', i);
                        if (xi < 0) {
                            text += data.substring(i);
                            i = l;
                            break;
                        }

                        if (xi + 1 >= l || data.charAt(xi + 1) != '\"') {
                            text += data.substring(i, xi);
                            i = xi + 1;
                            break;
                        }

                        text += data.substring(i, xi + 1);
                        i = xi + 1;
                    }

                    sheet.onText(row, col, text);
                    continue;
                }

                // 遇到控制字符，停止解析
                if (ch <= 8) break;

                // An unquoted cell runs up to the next comma, tab, CR or LF, trailing spaces kept;
                // i stops on that separator so the next pass handles it, and with no separator the
                // rest of the text is the last cell.
                int xi = DzString.indexAnyOf(data, ",\t\r\n", i);
                if (xi >= 0) {
                    sheet.onText(row, col, data.substring(i, xi));
                    i = xi;
                }
                else {
                    sheet.onText(row, col, data.substring(i));
                    break;
                }
            }
        } catch(Throwable e) {
            // endLoad still runs so the object is finished, but the caller gets null.
            e.printStackTrace();
            excel.endLoad(false);
            return null;
        }

        excel.endLoad(false);

        return excel;
    }

}
