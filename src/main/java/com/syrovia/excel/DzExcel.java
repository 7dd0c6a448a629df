/*
 * Holds a loaded spreadsheet-like document and its sheets, picks a format reader by file
 * extension, and keeps a JSON cache file next to the source. The loadFile overloads all end in the
 * five-argument one. It first tries the cache, checked by version, file name and modification
 * time; otherwise it tries DzXLSX, DzXLS or DzPDF, falls back to DzCSV for text files, and lets
 * DzNetData override. Results with content are written back to the cache. Readers call beginLoad,
 * then onSheet for each sheet, feed cells through DzSheet.onText and onImage, and finish with
 * endLoad, which rebuilds the id lookup map and each sheet's column flags and headers.
 */
package com.syrovia.excel;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBoolean;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DzExcel
{
    public static final DzLog Log = DzLog.getLog("DzExcel");

    /**
     * isValid compares a cache's stored version with this one, so changing it makes every existing
     * cache file stale and forces a re-parse.
     */
    public static final String Version = "1.1"; // 当前版本
    /**
     * Appended to the full source name, so "a.xlsx" is cached as "a.xlsx.dzedc" in the same
     * folder.
     */
    public static final String CacheExtName = ".dzedc"; // 文件缓存的扩展名

    /**
     * iconID holds a drawable resource id for each readable type; NONE carries 0.
     */
    public static enum Type
    {
        NONE(0), // 不支持的文件
        XLSX(R.drawable.file_xlsx), // 2007版本以后的Excel
        XLS(R.drawable.file_xls), // 2003版本以前的Excel
        CSV(R.drawable.file_csv), // 逗号分隔的文本
        PDF(R.drawable.file_pdf), // PDF
        NETDATA(R.drawable.file_netdata); // 网络数据
        
        public final int iconID;

        private Type(int id) {
            iconID = id;
        }
    }

    /**
     * 根据指定的文件名称，判断文件类型。<br/>
     *
     * @param fileName
     *            文件名称
     * @return 该文件所属的类型。
     */
    public static Type getFileType(String fileName)
    {
        // Checked in this order, so the first reader whose extension list matches decides the
        // type, and NONE is returned when none do.
        if (DzXLSX.isSupportedExtName(fileName)) return Type.XLSX;
        if (DzXLS.isSupportedExtName(fileName)) return Type.XLS;
        if (DzCSV.isSupportedExtName(fileName)) return Type.CSV;
        if (DzPDF.isSupportedExtName(fileName)) return Type.PDF;
        if (DzNetData.isSupportedExtName(fileName)) return Type.NETDATA;
        return Type.NONE;
    }

    /**
     * 判断指定的文件类型是否是支持的文件类型。<br/>
     *
     * @param fileName
     *            文件名称
     * @return 所属的文件是否是支持的文件类型。
     */
    public static boolean isSupportedFile(String fileName)
    {
        return getFileType(fileName) != Type.NONE;
    }

    /**
     * 判断一个文件的扩展名是否在指定的扩展名数组中。<br/>
     *
     * @param fileName
     *            文件名称
     * @param extNames
     *            指定的扩展名数组
     * @return 指定文件的扩展名是否在指定的扩展名数组中。
     */
    public static boolean isSupportedExtName(String fileName, String[] extNames)
    {
        // The comparison ignores case; a name without an extension never matches.
        String extName = DzFile.getExtName(fileName);
        if (TextUtils.isEmpty(extName)) return false;

        for (String name : extNames) {
            if (extName.equalsIgnoreCase(name)) return true;
        }

        return false;
    }

    /**
     * 获取一个文件夹下所有支持的文件。<br/>
     *
     * @param fileOrPath
     *            一个目录或者文件名
     * @return 所有支持的文件列表
     */
    public static DzArrayList<String> listSupportedFiles(String fileOrPath)
    {
        // Only names for which isSupportedFile holds are collected.
        return DzFile.listFilesNeeded(fileOrPath, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String fileName)
            {
                return isSupportedFile(fileName);
            }
        });
    }

    /**
     * 判断指定的文件夹或者文件中是否有能够读取的文件。<br/>
     *
     * @param fileOrPath
     *            任意一个文件名或者文件夹
     * @return 是否存在支持的文件
     */
    public static boolean hasSupportedFile(String fileOrPath)
    {
        // A mutable holder is used because the anonymous callback can only capture final locals.
        // The callback always returns false, so nothing is collected; only the flag is set, and
        // once it is true later names skip the check.
        final DzBoolean retValue = new DzBoolean();
        DzFile.listFilesNeeded(fileOrPath, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String fileName)
            {
                if (!retValue.value) retValue.value = isSupportedFile(fileName);
                return false;
            }
        });
        return retValue.value;
    }

    /**
     * 读取指定的Excel文件，根据参数判断是否优先读取缓存。<br/>
     * 如果读取的文件是PDF文件，将使用203DPI读取。<br/>
     * 
     * @param fileName
     *            指定的文件名称
     * @param preferCache
     *            是否优先使用缓存
     * @return 指定文件的读取结果，如果文件不存在或者读取失败，返回null。
     */
    public static DzExcel loadFile(String fileName, boolean preferCache)
    {
        return loadFile(fileName, null, null, preferCache);
    }

    /**
     * 指定文件名和文件夹读取指定的Excel文件，但不使用文件缓存。<br/>
     * 如果读取的文件是PDF文件，将使用203DPI读取。<br/>
     * 
     * @param fileName
     *            指定的文件名称
     * @param imagePath
     *            指定的图片文件夹
     * @return 指定文件的读取结果，如果文件不存在或者读取失败，返回null。
     */
    public static DzExcel loadFile(String fileName, String imagePath)
    {
        return loadFile(fileName, imagePath, null, false);
    }

    /**
     * 指定文件名、文件夹及是否使用缓存读取指定的Excel文件。<br/>
     * 如果读取的文件是PDF文件，将使用203DPI读取。<br/>
     * 
     * @param fileName
     *            指定的文件名称
     * @param imagePath
     *            指定的图片文件夹
     * @param showName
     *            文件的显示名称。如果需要使用指定的名称替代文件默认的名称显示。
     * @param preferCache
     *            是否优先使用缓存
     * @return 指定文件的读取结果，如果文件不存在或者读取失败，返回null。
     */
    public static DzExcel loadFile(String fileName, String imagePath, String showName, boolean preferCache)
    {
        // 203 is the PDF DPI used by every overload that takes no dpi argument.
        return loadFile(fileName, imagePath, showName, 203, preferCache);
    }

    /**
     * 指定文件名、文件夹、显示名称及是否使用缓存读取指定的Excel文件。<br/>
     * 
     * @param fileName
     *            指定的文件名称
     * @param imagePath
     *            指定的图片文件夹
     * @param showName
     *            文件的显示名称。如果需要使用指定的名称替代文件默认的名称显示。
     * @param dpi
     *            PDF文件的屏幕DPI
     * @param preferCache
     *            是否优先使用缓存
     * @return 指定文件的读取结果，如果文件不存在或者读取失败，返回null。
     */
    public static DzExcel loadFile(String fileName, String imagePath, String showName, int dpi, boolean preferCache)
    {
        if (TextUtils.isEmpty(fileName)) return null;

        if (TextUtils.isEmpty(imagePath)) {
            // The default image folder sits next to the source and is named after it, so for
            // report.xlsx it is report.images.
            imagePath = DzFile.getFilePath(fileName) + DzFile.fileNameWithoutExt(fileName) + ".images";
        }

        DzExcel excel = null;
        if (preferCache) {
            // The full line is asked for because the caller needs the sheets, not just the hint.
            excel = loadCache(fileName, true);
        }

        // A cached copy is used only if version, name and modification time still match. A changed
        // showName is written back so later cache reads keep it, while a null showName leaves the
        // cached name alone.
        if ((excel != null) && excel.isValid(fileName)) {
            if ((showName != null) && !DzString.equals(excel.shownName, showName)) {
                excel.shownName = showName;
                saveCache(excel, fileName);
            }
            return excel;
        }

        // CSV is not in this chain. It is reached only through the text-file fallback below when
        // no reader returned a result, so a file with another extension that fails to parse but is
        // text still gets read as CSV.
        if (DzXLSX.isSupportedExtName(fileName)) {
            excel = DzXLSX.loadFile(fileName, imagePath);
        }
        else if (DzXLS.isSupportedExtName(fileName)) {
            excel = DzXLS.loadFile(fileName, imagePath);
        }
        else if (DzPDF.isSupportedExtName(fileName)) {
            excel = DzPDF.loadFile(fileName, imagePath, dpi);
        }
        else {
            excel = null;
        }

        if ((excel == null) && DzFile.isTextFile(fileName)) {
            excel = DzCSV.loadFile(fileName, imagePath);
        }

        // This runs after the others and replaces any earlier result when the extension matches.
        if (DzNetData.isSupportedExtName(fileName)) {
            excel = DzNetData.loadFile(fileName, imagePath);
        }

        if (excel == null) return null;
        // Unlike the cache path, a null showName here clears the shown name.
        excel.shownName = showName;

        // Results without content are not cached, so they are parsed again on each load.
        if (excel.hasContent()) saveCache(excel, fileName);
        return excel;
    }

    /**
     * 用于获取文件简要内容。<br/>
     * 
     * @param fileName
     *            指定的Excel文件名称
     * @return 指定文件的读取结果，如果文件不存在或者读取失败，返回null。
     */
    public static DzExcel loadHint(String fileName)
    {
        if (TextUtils.isEmpty(fileName)) return null;

        {
            // Reads only the first cache line, written without the sheet list, so the result
            // carries file information but no sheets. On a miss it falls back to a full load,
            // which also writes the cache.
            DzExcel excel = loadCache(fileName, false);
            if ((excel != null) && excel.isValid(fileName)) return excel;
        }

        return loadFile(fileName, true);
    }

    /**
     * 加载指定的文件缓存信息。<br/>
     * 
     * @param fileName
     *            被缓存文件的文件名
     * @param isFullContent
     *            是否读取完整内容
     * @return 缓存的内容，失败返回null
     */
    public static DzExcel loadCache(String fileName, boolean isFullContent)
    {
        try
        {
            ArrayList<String> lines = DzFile.loadLines(fileName + CacheExtName, false);
            if ((lines == null) || lines.isEmpty()) return null;

            // Full content uses the second line when it exists, otherwise the first. For example,
            // a cache with only one line gives an object without sheets even when full content is
            // requested.
            String data = (isFullContent && (lines.size() >= 2)) ? lines.get(1) : lines.get(0);
            DzExcel excel = com.alibaba.fastjson.JSON.parseObject(data, DzExcel.class);
            if (excel == null) return null;

            // When the stored type is absent, it is derived again from the stored file name.
            if (excel.fileType == null) {
                excel.fileType = getFileType(excel.fileName);
            }

            // endLoad(true) rebuilds the unserialised id map, but leaves each sheet's cached
            // column flags and headers as they were read.
            excel.endLoad(true);
            return excel;
        } catch(Throwable e) {
            // Any read or parse failure is treated as a cache miss.
            Log.e(e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 把指定的文件缓存信息写入到缓存文件中。<br/>
     * 保存的缓存文件的信息将和缓存文件放在一起，扩展名字是固定的<br/>
     * 
     * @param excel
     *            需要保存缓存信息的Excel对象
     * @param fileName
     *            被缓存文件的文件名
     * @return 是否成功写入
     */
    public static boolean saveCache(DzExcel excel, String fileName)
    {
        if ((excel == null) || TextUtils.isEmpty(fileName)) return false;

        // Stamped so that isValid accepts this cache on the next load.
        excel.version = Version;
        fileName = fileName + CacheExtName;
        List<DzSheet> listSheets = excel.listSheets;
        // Sheets are hidden for the first serialisation only, giving the short hint line, and
        // restored before the full line so the caller's object keeps its sheets.
        excel.listSheets = null;
        String hint = com.alibaba.fastjson.JSON.toJSONString(excel, false);
        excel.listSheets = listSheets;
        // JSON escapes line breaks inside strings, so each object stays on one line, and loadCache
        // finds the hint at index 0 and the full object at index 1.
        String data = hint + "\n" + com.alibaba.fastjson.JSON.toJSONString(excel, false);
        return DzFile.saveString(fileName, data);
    }

    //######################################################################
    // 基本信息
    @JSONField
    public String version; // 版本信息
    @JSONField
    public Type fileType; // 文件类型
    @JSONField
    public String fileName; // 文件名称
    /**
     * isValid requires this to equal the file's current modification time exactly.
     */
    @JSONField
    public long lastModified; // 最后修改时间
    @JSONField
    public long fileSize; // 文件长度

    @JSONField
    public String shownName; // 用于显示的名称
    @JSONField
    public List<DzSheet> listSheets = new ArrayList<DzSheet>();
    /**
     * Stays null until endLoad runs, so getSheet(String) may only be called after endLoad.
     */
    @JSONField(serialize = false)
    protected Map<String, DzSheet> mapSheets;

    // AddiInformation//
    @JSONField
    public String addiInfo;
    @JSONField
    public String usageInfo;

    void beginLoad(String fileName, Type fileType)
    {
        beginLoad(new File(fileName), fileType);
    }

    void beginLoad(File file, Type fileType)
    {
        this.version = Version;
        // Only the bare name is stored, without its folder, and isValid compares names in the same
        // form.
        this.fileName = file.getName();
        this.fileType = fileType;
        this.lastModified = file.lastModified();
        this.fileSize = file.length();
    }

    void endLoad(boolean fromCache)
    {
        // Rebuilt on every call. Keys come from DzString.toKey on each sheetId, so when two sheets
        // share an id the later one wins.
        mapSheets = new HashMap<String, DzSheet>();

        for (DzSheet sheet : listSheets) {
            sheet.endLoad(fromCache);
            mapSheets.put(DzString.toKey(sheet.sheetId), sheet);
        }
    }

    DzSheet onSheet(String name, String id)
    {
        // Sheets are appended in call order, which sets the 1-based index getSheet(int) uses.
        DzSheet sheet = new DzSheet(name, id);
        listSheets.add(sheet);
        sheet.beginLoad();
        return sheet;
    }

    @JSONField(serialize = false)
    public boolean isValid(String fileName)
    {
        return isValid(new File(fileName));
    }

    /**
     * 获取显示名称。<br/>
     */
    @JSONField(serialize = false)
    public String getShownName()
    {
        // Falls back to the file name when no shown name is set or it is empty.
        return TextUtils.isEmpty(shownName) ? fileName : shownName;
    }

    // 判断信息是否有效。
    @JSONField(serialize = false)
    public boolean isValid(File file)
    {
        try
        {
            // Any stored version that differs, ignoring case, invalidates the whole cache.
            if (DzString.compareToIgnoreCase(version, Version) != 0) return false;
            if (!DzString.equalsIgnoreCase(fileName, file.getName())) return false;
            if (lastModified != file.lastModified()) return false;
            file.length();
            return true;
        } catch(Throwable e) {
            // Any exception while checking counts as invalid rather than being passed on.
            return false;
        }
    }

    @JSONField(serialize = false)
    public boolean hasContent()
    {
        for (DzSheet sheet : listSheets) {
            if (sheet.hasContent()) return true;
        }

        return false;
    }

    /**
     * 根据sheet的名称（或者id）获取sheet对象；<br/>
     * 
     * @param nameOrId
     *            sheet的名称（或者id）
     */
    @JSONField(serialize = false)
    public DzSheet getSheet(String nameOrId)
    {
        // The map is keyed by sheetId only, so a sheet name finds a sheet only where it equals
        // some sheet's id after toKey.
        return mapSheets.get(DzString.toKey(nameOrId));
    }

    /**
     * 根据sheet的索引获取sheet对象；<br/>
     * 
     * @param index
     *            从1开始
     */
    @JSONField(serialize = false)
    public DzSheet getSheet(int index)
    {
        // 1-based: getSheet(1) returns the first sheet, and 0 or anything above the count returns
        // null.
        return index <= 0 || index > listSheets.size() ? null : listSheets.get(index - 1);
    }

    /**
     * 获取有内容的第一个sheet;
     */
    @JSONField(serialize = false)
    public DzSheet getFirstSheet()
    {
        for (DzSheet sheet : listSheets) {
            if (sheet.hasContent()) {
                return sheet;
            }
        }

        // When no sheet has content, the first sheet is returned anyway; null only when there are
        // no sheets at all.
        return listSheets.isEmpty() ? null : listSheets.get(0);
    }

    //######################################################################

    /**
     * Excel文件的一个sheet的内容。<br/>
     * 
     */
    public static class DzSheet implements java.io.Serializable
    {
        @JSONField
        public String sheetName;
        @JSONField
        public String sheetId;

        //######################################################################

        // 数据的范围，从1开始
        @JSONField
        public int rowStart = Integer.MAX_VALUE; // 起始行位置
        /**
         * Starts are set to MAX_VALUE and ends to 0, so the first stored cell sets all four
         * bounds, and hasContent sees start > end until then.
         */
        @JSONField
        public int colStart = Integer.MAX_VALUE; // 起始列位置
        @JSONField
        public int rowEnd = 0; // 结束行位置
        @JSONField
        public int colEnd = 0; // 结束列位置

        // 表头。
        @JSONField
        public List<String> headers = new ArrayList<String>();
        // 所有的文本
        @JSONField
        public List<List<String>> cellTexts = new ArrayList<List<String>>();
        // 每一列是否有内容
        @JSONField
        public boolean[] colHasText = new boolean[0];

        // 所有的图片，key的格式是"row_col"
        @JSONField
        public Map<String, String> cellImages = new HashMap<String, String>();
        // 每一列是否有内容
        @JSONField
        public boolean[] colHasImage = new boolean[0];

        /**
         * Needed when fastjson rebuilds sheets from the cache.
         */
        public DzSheet() {
        }

        public DzSheet(String name, String id) {
            sheetName = name;
            sheetId = id;
        }

        //######################################################################

        @JSONField(serialize = false)
        public boolean hasContent()
        {
            // False for a new sheet, since MAX_VALUE > 0.
            return rowStart <= rowEnd;
        }

        /**
         * 获取行数。<br/>
         */
        @JSONField(serialize = false)
        public int getRowCount()
        {
            // Counts the rows after the first row of data, which is treated as the header: rows 2
            // to 6 give 4, matching getText's 1-based offsets.
            return rowEnd - rowStart;
        }

        /**
         * 获取第一列有文字的列。<br/>
         */
        @JSONField(serialize = false)
        public int getFirstTextCol()
        {
            // Only columns inside the bounds are scanned, using the flags endLoad built from rows
            // below the header; -1 when none has text.
            for (int col = colStart; col <= colEnd; ++col) {
                if (hasText(col)) return col;
            }
            return -1;
        }

        /**
         * 获取第一列有图片的列。<br/>
         */
        @JSONField(serialize = false)
        public int getFirstImageCol()
        {
            for (int col = colStart; col <= colEnd; ++col) {
                if (hasImage(col)) return col;
            }
            return -1;
        }

        /**
         * 获取文本。<br/>
         * 
         * @param row
         *            行索引，从1开始
         * @param col
         *            列索引，从1开始
         * @return 指定单元格的文本
         */
        @JSONField(serialize = false)
        public String getText(int row, int col)
        {
            // The row is relative to rowStart but the column is absolute. With rowStart 2,
            // getText(1, 3) reads sheet row 3 from cellTexts index 2, column 3.
            row += rowStart;
            if (row <= 0 || row > cellTexts.size()) return null;

            List<String> rowTexts = cellTexts.get(row - 1);
            if (rowTexts == null) return null;
            if (col <= 0 || col > rowTexts.size()) return null;

            // An unset cell inside a stored row goes through DzString.noNull instead of being
            // returned as null.
            return DzString.noNull(rowTexts.get(col - 1));
        }

        /**
         * 获取图片文件的路径。<br/>
         * 
         * @param row
         *            行索引，从1开始
         * @param col
         *            列索引，从1开始
         * @return 指定单元格的图片文件的路径
         */
        @JSONField(serialize = false)
        public String getImage(int row, int col)
        {
            // Uses the same absolute "row_col" key that onImage stores, with the row offset by
            // rowStart as in getText.
            String key = getCellKey(row + rowStart, col);
            return cellImages.get(key);
        }

        /**
         * 是否有图片。<br/>
         */
        @JSONField(serialize = false)
        public boolean hasImage()
        {
            return !cellImages.isEmpty();
        }

        /**
         * 判断指定的列是否有文本。<br/>
         * 
         * @param col
         *            列的索引，从1开始
         * @return 指定的列是否有文本
         */
        @JSONField(serialize = false)
        public boolean hasText(int col)
        {
            // The flags exist only after endLoad or a cache read; before that the array is empty
            // and every column answers false.
            if ((col <= 0) || (col > colHasText.length)) return false;
            return colHasText[col - 1];
        }

        /**
         * 判断指定的列是否有图片。<br/>
         * 
         * @param col
         *            列的索引，从1开始
         * @return 指定的列是否有图片
         */
        @JSONField(serialize = false)
        public boolean hasImage(int col)
        {
            if ((col <= 0) || (col > colHasImage.length)) return false;
            return colHasImage[col - 1];
        }

        //######################################################################

        void beginLoad()
        {
        }

        void onText(int row, int col, String text)
        {
            // Indices are 1-based; zero or negative ones throw.
            if (row <= 0 || col <= 0) throw new InvalidParameterException();

            // Rows and columns grow, padded with nulls, only for non-empty text. An empty value
            // outside the current grid is ignored, while one inside it clears the cell without
            // shrinking the bounds.
            if (cellTexts.size() < row) {
                if (TextUtils.isEmpty(text)) return;
                while (cellTexts.size() < row) cellTexts.add(null);
            }

            List<String> rowTexts = cellTexts.get(row - 1);
            if (rowTexts == null) {
                if (TextUtils.isEmpty(text)) return;
                cellTexts.set(row - 1, (rowTexts = new ArrayList<String>()));
            }

            if (rowTexts.size() < col) {
                if (TextUtils.isEmpty(text)) return;
                while (rowTexts.size() < col) rowTexts.add(null);
            }

            rowTexts.set(col - 1, text);
            if (TextUtils.isEmpty(text)) return;

            // Bounds widen only for non-empty text. For example, cells at (2,3) and (5,1) give
            // rows 2 to 5 and columns 1 to 3.
            if (rowStart > row) rowStart = row;
            if (colStart > col) colStart = col;

            if (rowEnd < row) rowEnd = row;
            if (colEnd < col) colEnd = col;
        }

        void onImage(int row, int col, String imageFile)
        {
            if (row <= 0 || col <= 0) throw new InvalidParameterException();

            // An empty path removes any image stored for that cell instead of adding one.
            String key = getCellKey(row, col);
            if (TextUtils.isEmpty(imageFile)) {
                if (cellImages.containsKey(key)) cellImages.remove(key);
                return;
            }

            cellImages.put(key, imageFile);

            // Images widen the same bounds as text, so a sheet with only images still has content.
            if (rowStart > row) rowStart = row;
            if (colStart > col) colStart = col;

            if (rowEnd < row) rowEnd = row;
            if (colEnd < col) colEnd = col;
        }

        void endLoad(boolean fromJsonData)
        {
            // Cached sheets keep the flags and headers read from JSON. A sheet with no stored cell
            // (colEnd 0) keeps empty arrays.
            if (fromJsonData || (colEnd <= 0)) {
                return;
            }

            // 计算每一列是否有内容（不含表头行）
            colHasText = new boolean[colEnd];
            // The index runs from rowStart to rowEnd - 1 in 0-based terms, which is sheet rows
            // rowStart + 1 to rowEnd, so the header row is skipped. For example, rowStart 1 and
            // rowEnd 3 scan indices 1 and 2.
            for (int row = rowStart; row < rowEnd; ++row) {
                List<String> rowTexts = (cellTexts.size() > row) ? cellTexts.get(row) : null;
                if (rowTexts == null) continue;

                int colMax = Math.min(colEnd, rowTexts.size());
                // Starts at colStart - 1 and stops at the shorter of colEnd and the row's length,
                // so short rows are never read past their end.
                for (int col = colStart - 1; col < colMax; ++col) {
                    if (TextUtils.isEmpty(rowTexts.get(col))) continue;
                    colHasText[col] = true;
                }
            }

            colHasImage = new boolean[colEnd];
            for (String key : cellImages.keySet()) {
                int[] cols = parseCellKey(key);
                // Images in the header row or above it are skipped; the column number from the key
                // becomes a 0-based index.
                if ((cols == null) || (cols[1] <= rowStart)) continue;
                colHasImage[cols[2] - 1] = true;
            }

            // 计算表头
            headers = new DzArrayList<String>().setSize(colEnd);

            // The header is the row at rowStart, found at index rowStart - 1; when it is missing,
            // every header stays "".
            List<String> headerTexts = (cellTexts.size() > (rowStart - 1)) ? cellTexts.get(rowStart - 1) : null;
            for (int col = 0; col < colEnd; ++col) {
                headers.set(col, "");

                if ((headerTexts == null) || (col >= headerTexts.size())) continue;
                String text = headerTexts.get(col);
                // An empty header over a column that has text or images is given its letter name;
                // index 2 gives getColPos(3), which is "C". Columns without content keep "".
                if (TextUtils.isEmpty(text)) {
                    if (!colHasText[col] && !colHasImage[col]) continue;
                    text = getColPos(col + 1);
                }

                headers.set(col, text);
            }
        }

    }

    //######################################################################

    public static String getCellKey(int row, int col)
    {
        // For example, row 3 and column 2 give "3_2", the form onImage stores and parseCellKey
        // reads back.
        return row + "_" + col;
    }

    public static String getCellKey(int sheet, int row, int col)
    {
        return sheet + "_" + row + "_" + col;
    }

    public static int[] parseCellKey(String key)
    {
        // "r_c" gives [0, r, c] and "s_r_c" gives [s, r, c]; any other number of parts gives null,
        // and a part that is not a number makes parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(key)) return null;

        int[] cols = new int[3];
        String[] colIDs = key.split("_");
        if (colIDs.length == 2) {
            // row_col
            cols[1] = Integer.parseInt(colIDs[0]);
            cols[2] = Integer.parseInt(colIDs[1]);
        }
        else if (colIDs.length == 3) {
            // sheet_row_col
            cols[0] = Integer.parseInt(colIDs[0]);
            cols[1] = Integer.parseInt(colIDs[1]);
            cols[2] = Integer.parseInt(colIDs[2]);
        }
        else return null;

        return cols;
    }

    /**
     * 计算列的位置信息，用字母的形式来表示。<br/>
     *
     * @param colIndex
     *            从1开始的正列索引
     * @return 索引对应的列位置
     */
    public static String getColPos(int colIndex)
    {
        if (colIndex <= 0) throw new InvalidParameterException();

        String str = "";
        // Bijective base 26, with A as 1. For 28: 27 % 26 = 1 gives "B", then 27 / 26 - 1 = 0
        // gives "A" in front, then -1 ends the loop, giving "AB".
        for (colIndex -= 1;;) {
            str = (char) ((colIndex % 26) + 'A') + str;
            colIndex = colIndex / 26 - 1;
            if (colIndex < 0) break;
        }
        return str;
    }

    /**
     * 获取单元格在Excel中的显示位置，由列标与行号组成，如A1。<br/>
     * 
     * @param row
     *            行号
     * @param col
     *            列号，从1开始
     * @return 单元格的显示位置
     */
    public static String getCellPos(int row, int col)
    {
        // For example, row 5 and column 28 give "AB5".
        return getColPos(col) + row;
    }

    /**
     * 解析单元格的显示位置（如A1）对应的行号和列号。<br/>
     * 
     * @param cellId
     *            单元格的显示位置，由列标与行号组成
     * @return 一个两元素数组，第一个为行号，第二个为列号，失败返回两个0。
     */
    public static int[] parseCellPos(String cellId)
    {
        int[] cols = new int[2];
        if (TextUtils.isEmpty(cellId)) return cols;

        int index = 0;
        // The first digit splits the column letters from the row. When there is no digit, or the
        // id starts with one, index stays 0 and [0, 0] is returned.
        for (int i = 0; i < cellId.length(); i++) {
            char ch = cellId.charAt(i);
            if (ch >= '0' && ch <= '9') {
                index = i;
                break;
            }
        }

        if (index == 0) {
            return cols;
        }

        String rowNum = cellId.substring(index);
        String colId = cellId.substring(0, index);
        int colNum = 0;

        for (int i = 0; i < colId.length(); i++) {
            // Each letter counts its position with A as 1, so "AB" gives 1 * 26 + 2 = 28.
            colNum = colNum * 26 + colId.charAt(i) - 64;// A=65
        }

        // Everything from the first digit on must be a number; "A1x" makes parseInt throw
        // NumberFormatException.
        cols[0] = Integer.parseInt(rowNum);
        cols[1] = colNum;
        return cols;
    }

    /**
     * 保存图片到指定路径。<br/>
     *
     * @param data
     *            图片数据
     * @param picturePath
     *            图片文件路径
     * @return 是否保存成功
     */
    public static boolean savePicture(byte[] data, String picturePath)
    {
        // An empty path or null data gives false. Otherwise the file is created if missing and its
        // whole content is replaced.
        if (TextUtils.isEmpty(picturePath)) return false;
        if (data == null) return false;
        File f = new File(picturePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch(IOException e) {
                e.printStackTrace();
                Log.e("", "savePictureWE(%s) failed for createNewFile()", picturePath);
                return false;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            // The finally block closes again for the failure paths; closing an already closed
            // stream has no effect.
            fos.close();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            Log.e("", "savePictureWE(%s) failed for IOException", picturePath);
        } catch(Throwable e) {
            Log.e("", "savePictureWE(%s) failed for Throwable", picturePath);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 保存图片到指定路径。<br/>
     *
     * @param is
     *            图片数据流
     * @param picturePath
     *            图片文件路径
     * @return 是否保存成功
     */
    public static boolean savePicture(InputStream is, String picturePath)
    {
        if (is == null) return false;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is read in 4096-byte chunks until read returns 0 or -1 and buffered whole in
        // memory before writing; it is not closed here.
        byte[] buff = new byte[1024 * 4];
        int cnt = 0;
        try
        {
            while ((cnt = is.read(buff, 0, buff.length)) > 0) {
                baos.write(buff, 0, cnt);
            }
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }

        return savePicture(baos.toByteArray(), picturePath);
    }

}
