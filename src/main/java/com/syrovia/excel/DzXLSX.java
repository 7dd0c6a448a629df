/*
 * Reads an XLSX-family workbook, which is a zip of XML parts, into a DzExcel model with one
 * DzSheet per worksheet. Cell values become display text, and embedded pictures are copied out to
 * an image folder. loadFile opens the zip and runs the steps in a fixed order: shared strings,
 * number-format styles, the cell-image map, the workbook sheet list, then each sheet's cells and,
 * when an image folder is set, its drawing. The two stringWithString overloads turn raw numbers
 * into text from a built-in format id or a custom format code, using dateWithXLSNumber for dates
 * and times. An exception that reaches loadFile makes it return null.
 */
package com.syrovia.excel;

import android.text.TextUtils;

import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.data.DzTagObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XLSX 格式
 */
public class DzXLSX {

    public static final DzLog Log = DzLog.getLog("DzXLSX");

    /**
     * Extensions accepted by isSupportedExtName; the comparison itself is delegated to
     * DzExcel.isSupportedExtName with this list.
     */
    public static final String[] SupportedExtNames = {
            ".xlsx",
            ".xlsm",
            ".xltx",
    };

    /**
     * Folder and suffix placed around a part's file name to build the path of its relationships
     * part, as loadSheet and loadDrawing do.
     */
    private static final String RELS_FOLDER = "_rels/";
    private static final String RELS_EXT = ".rels";

    /**
     * Per-sheet record that loadWorkBook builds with the name, relationship id and zip path.
     * loadSheet later fills drawing with the drawing part's file name, which loadDrawing reads, so
     * for each sheet loadDrawing must run after loadSheet.
     */
    class SheetInfo {
        public String sheetName;    // 页签名
        public String path;         // 页签文件路径
        public String rid;          // 页签ID
        public String drawing;      // 图形文件
    }

    /**
     * Position and relationship id of one picture anchor, filled while loadDrawing walks a
     * twoCellAnchor element.
     */
    class ExcelImage {
        public String rId;          // 图片id
        public int startCol;        // 图片开始列
        public int startRow;        // 图片开始行
    }

    /**
     * Folder that extracted pictures are written to; file names are appended to it directly, and
     * loadFile only reads drawings when it is non-empty.
     */
    protected final String mImagePath;

    protected DzXLSX() {
        this(null);
    }

    protected DzXLSX(String imagePath) {
        // 必须有效的文件夹用于存放图片
        mImagePath = DzFile.getSafePath(imagePath);
    }

    public static boolean isSupportedExtName(String extName) {
        return DzExcel.isSupportedExtName(extName, SupportedExtNames);
    }

    /**
     * Convenience entry that builds a reader bound to imagePath and loads one file; returns null
     * for an empty path, a missing file or any load failure.
     */
    public static DzExcel loadFile(String excelFilePath, String imagePath) {
        DzXLSX excel = new DzXLSX(imagePath);
        return excel.loadFile(excelFilePath);
    }

    public DzExcel loadFile(String excelFilePath) {
        if (TextUtils.isEmpty(excelFilePath)) {
            return null;
        }

        File excelFile = new File(excelFilePath);
        return loadFile(excelFile);
    }

    /**
     * Returns null for null, missing or directory input before the zip is opened. The DISPIMG map
     * is cleared next because loadDispimg only replaces it when the new file has cell images, so a
     * reused instance would otherwise resolve ids against the previous workbook.
     */
    public DzExcel loadFile(File excelFile) {
        if ((excelFile == null) || !excelFile.exists() || excelFile.isDirectory()) {
            return null;
        }

        // dispimg 情况下，需要加载所有图片
        mDispimgMap.clear();

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(excelFile);
            // Shared strings and style ids are read once per file and passed to every loadSheet
            // call; they must exist before any sheet is parsed because cells refer to them by
            // index.
            List<String> strings = loadSharedStrings(zipFile);

            ArrayList<Integer> styleArray = new ArrayList<>();
            HashMap<Integer, String> theComplexStyles = new HashMap<>();
            loadStyles(zipFile, styleArray, theComplexStyles);  // 获取style属性

            // Must come before the sheet loop, because loadSheet resolves DISPIMG formulas through
            // mDispimgMap, which this call fills.
            loadDispimg(zipFile);
            List<SheetInfo> sheetList = loadWorkBook(zipFile);

            DzExcel excel = new DzExcel();
            excel.beginLoad(excelFile.getPath(), DzExcel.Type.XLSX);

            for (int i = 0; i < sheetList.size(); i++) {
                SheetInfo sheetInfo = sheetList.get(i);
                // Sheets keep their workbook order and are numbered from 1 in that order.
                DzExcel.DzSheet sheet = excel.onSheet(sheetInfo.sheetName, "" + (i + 1));
                loadSheet(zipFile, strings, styleArray, theComplexStyles, sheetInfo, sheet);

                // Runs after loadSheet because loadSheet is what sets sheetInfo.drawing from the
                // sheet's drawing element.
                if (!TextUtils.isEmpty(mImagePath)) {
                    loadDrawing(zipFile, sheetInfo, sheet);
                }
            }

            excel.endLoad(false);
            return excel;

        } catch (Throwable e) {
            // Any failure, including a missing required part, discards the partly built DzExcel
            // and returns null; the zip is still closed in finally.
            e.printStackTrace();
            return null;

        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 数据
    private Map<String, String> mDispimgMap = new HashMap<>();

    /**
     * Builds mDispimgMap from xl/cellimages.xml. For each cellImage it takes the picture's cNvPr
     * name, which is the id that DISPIMG formulas carry, and the blip's embed relationship id,
     * skipping entries that lack either. It then swaps each relationship id for its Target from
     * xl/_rels/cellimages.xml.rels and leaves ids with no match as they are. The map is only
     * replaced when at least one image was found, and every exception is caught here, so a
     * workbook without cell images still loads.
     */
    private void loadDispimg(ZipFile zip) {

        if (zip == null) {
            return;
        }

        try {
            // 1、加载单元格和DispImg_ID的关联关系
            Map<String, String> tmp_dispImgs = new HashMap<>();

            ZipEntry mediaEntry = zip.getEntry("xl/cellimages.xml");
            InputStream input = zip.getInputStream(mediaEntry);

            DzTagObject root = DzTagObject.load(input);
            for (DzTagObject cellImageTag : root.getChildren("cellImage")) {
                DzTagObject picTag = cellImageTag.getChild("pic");

                if (picTag == null) {
                    continue;
                }

                String name = null;
                DzTagObject nvPicPrTag = picTag.getChild("nvPicPr");
                if (nvPicPrTag != null) {
                    DzTagObject cNvPrTag = nvPicPrTag.getChild("cNvPr");

                    if (cNvPrTag != null) {
                        name = cNvPrTag.getProperty("name");
                    }
                }

                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                DzTagObject blipFillTag = picTag.getChild("blipFill");
                if (blipFillTag == null) {
                    continue;
                }

                DzTagObject blipTag = blipFillTag.getChild("blip");
                if (blipTag == null) {
                    continue;
                }

                String embed = blipTag.getProperty("embed");
                if (!TextUtils.isEmpty(embed)) {
                    // A later cellImage with the same name overwrites the earlier entry.
                    tmp_dispImgs.put(name, embed);
                }
            }

            // 获取rels，将rId替换成图片路径
            if (tmp_dispImgs.size() > 0) {
                Map<String, String> tmp_rIds = new HashMap<>();
                ZipEntry relsEntry = zip.getEntry("xl/_rels/cellimages.xml.rels");

                if (relsEntry != null) {
                    InputStream is = zip.getInputStream(relsEntry);

                    DzTagObject rsRoot = DzTagObject.load(is);
                    for (DzTagObject tagObject : rsRoot.getChildren("Relationship")) {
                        String key = tagObject.getProperty("Id");
                        String val = tagObject.getProperty("Target");

                        tmp_rIds.put(key, val);
                    }

                    // Values are rewritten in place through the entry set, so keys stay image
                    // names and values become targets whose last segment is the media file name
                    // that loadSheet looks up under xl/media/.
                    for (Map.Entry<String, String> itemEntry : tmp_dispImgs.entrySet()) {
                        String eid = itemEntry.getValue();
                        if (tmp_rIds.containsKey(eid)) {
                            itemEntry.setValue(tmp_rIds.get(eid));
                        }
                    }
                }
            }

            if (tmp_dispImgs.size() > 0) {
                mDispimgMap = tmp_dispImgs;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared string table in document order, so the index stored in a t="s" cell's
     * value selects the right entry. Each si yields exactly one string, empty if it has no text,
     * which keeps indices aligned. Plain t children and the t children of rich-text r runs are
     * joined in order, so <r><t>ab</t></r><r><t>c</t></r> becomes "abc"; other children are
     * ignored. A workbook without sharedStrings.xml gets an empty list.
     */
    private List<String> loadSharedStrings(ZipFile zip) throws IOException, XmlPullParserException {
        List<String> strings = new ArrayList<>();
        ZipEntry ss = zip.getEntry("xl/sharedStrings.xml");
        if (ss == null) {
            return strings;
        }

        InputStream is = zip.getInputStream(ss);

        DzTagObject root = DzTagObject.load(is);
        for (DzTagObject si : root.getChildren("si")) {
            String str = "";

            for (DzTagObject child : si.safeChildren()) {
                if (child.TagName.equalsIgnoreCase("t")) {
                    str += DzString.noNull(child.getContent());

                } else if (child.TagName.equalsIgnoreCase("r")) {
                    for (DzTagObject n : child.getChildren("t")) {
                        str += DzString.noNull(n.getContent());
                    }
                }
            }

            strings.add(str);
        }

        return strings;
    }

    /**
     * Maps each workbook relationship Id to its Target prefixed with "xl/", since targets are
     * relative to the xl folder. It then walks the sheets of workbook.xml in order, recording the
     * name, r:id and resolved zip path. A sheet whose id has no relationship gets a null path.
     */
    private List<SheetInfo> loadWorkBook(ZipFile zip) throws IOException, XmlPullParserException {
        List<SheetInfo> list = new ArrayList<>();

        ZipEntry ss = zip.getEntry("xl/_rels/workbook.xml.rels");
        InputStream is = zip.getInputStream(ss);

        Map<String, String> rels = new HashMap<>();
        DzTagObject root = DzTagObject.load(is);
        for (DzTagObject child : root.safeChildren()) {
            if (child.TagName.equalsIgnoreCase("Relationship")) {
                rels.put(child.getProperty("Id"), "xl/" + child.getProperty("Target"));
            }
        }

        ZipEntry workbook = zip.getEntry("xl/workbook.xml");
        is = zip.getInputStream(workbook);

        root = DzTagObject.load(is);
        DzTagObject sheetsTag = root.getChild("sheets");
        for (DzTagObject sheet : sheetsTag.safeChildren()) {
            SheetInfo si = new SheetInfo();
            si.sheetName = sheet.getProperty("name");
            si.rid = sheet.getProperty("r:id");

            String id = sheet.getProperty("id");
            si.path = rels.get(id);
            list.add(si);
        }

        return list;
    }

    /**
     * Fills two lookups from xl/styles.xml: theComplexStyles maps each custom numFmtId to its
     * formatCode, and styleArray lists the numFmtId of every xf in cellXfs in document order,
     * using 0 when the id is absent. Only the cellXfs block feeds styleArray, so list index n
     * matches a cell's s="n" attribute. A file without styles.xml leaves both empty, and a
     * non-numeric id throws and fails the whole load.
     */
    private void loadStyles(ZipFile zip, List<Integer> styleArray, Map<Integer, String> theComplexStyles) throws IOException, XmlPullParserException {
        ZipEntry ss = zip.getEntry("xl/styles.xml");
        if (ss == null) {
            return;
        }
        InputStream styles = zip.getInputStream(ss);

        DzTagObject root = DzTagObject.load(styles);
        for (DzTagObject tagObject : root.safeChildren()) {
            if (tagObject.TagName.equalsIgnoreCase("numFmts")) {
                for (DzTagObject child : tagObject.safeChildren()) {
                    if (child.TagName.equalsIgnoreCase("numFmt")) {
                        String key = child.getProperty("numFmtId");
                        if (key != null) {
                            theComplexStyles.put(Integer.parseInt(key), child.getProperty("formatCode"));
                        }
                    }
                }

            } else if (tagObject.TagName.equalsIgnoreCase("cellXfs")) {
                for (DzTagObject child : tagObject.safeChildren()) {
                    if (child.TagName.equalsIgnoreCase("xf")) {
                        String value = child.getProperty("numFmtId");
                        styleArray.add((value != null) ? Integer.parseInt(value) : 0);
                    }
                }
            }
        }
    }

    /**
     * Parses one worksheet part into sheet callbacks. It first reads the sheet's own
     * relationships, then visits every c element of every row; cells without a v child produce
     * nothing. DISPIMG formulas become extracted picture files, and other values become display
     * text through the style's number format. Finally it records the drawing part's file name on
     * sheetInfo for loadDrawing.
     */
    private void loadSheet(ZipFile zip, List<String> sharedStrings, List<Integer> styleArray, Map<Integer, String> theComplexStyles, SheetInfo sheetInfo,
                           DzExcel.DzSheet sheet) throws IOException, XmlPullParserException {

        int start = sheetInfo.path.lastIndexOf('/');
        // Example: xl/worksheets/sheet1.xml gives xl/worksheets/_rels/sheet1.xml.rels; this rels
        // map is only used to resolve the drawing id at the end.
        String rels_path = sheetInfo.path.substring(0, start + 1) + RELS_FOLDER + sheetInfo.path.substring(start + 1) + RELS_EXT;
        Map<String, String> tmp_rIds = new HashMap<>();

        ZipEntry relsEntry = zip.getEntry(rels_path);
        if (relsEntry != null) {
            InputStream rIds = zip.getInputStream(relsEntry);

            DzTagObject rsRoot = DzTagObject.load(rIds);
            for (DzTagObject tagObject : rsRoot.getChildren("Relationship")) {
                String key = tagObject.getProperty("Id");
                String val = tagObject.getProperty("Target");

                tmp_rIds.put(key, val);
            }
        }

        ZipEntry sheet_x = zip.getEntry(sheetInfo.path);
        InputStream sheetStream = zip.getInputStream(sheet_x);
        DzTagObject root = DzTagObject.load(sheetStream);
        DzTagObject sheetData = root.getChild("sheetData");

        // Each cell's position comes from its r reference, not from where it sits in the row.
        for (DzTagObject row : sheetData.safeChildren()) {
            for (DzTagObject c : row.getChildren("c")) {
                DzTagObject vTag = c.getChild("v");

                if (vTag != null) {
                    int[] pos = DzExcel.parseCellPos(c.getProperty("r"));
                    String val = vTag.getContent();

                    // Cell-image formulas: any case that cannot be resolved to a saved file falls
                    // back to passing the raw value text to onImage.
                    if (DzString.contains(val, "DISPIMG(")) {
                        // 图片
                        int startPos = val.indexOf("DISPIMG(");
                        int endPos = val.indexOf(",");

                        if ((startPos < 0) || (endPos <= startPos)) {
                            sheet.onImage(pos[0], pos[1], val);
                            continue;
                        }

                        // Skips the 8 characters of "DISPIMG(" plus the opening quote, and steps
                        // back over the closing quote before the first comma. Example:
                        // DISPIMG("ID_1",1) moves startPos from 0 to 9 and the comma position from
                        // 14 to 13, so the id is substring(9,13) = ID_1.
                        startPos += 9;
                        endPos -= 1;

                        // 通过关联关系，获取图片路径
                        String imageId = val.substring(startPos, endPos);
                        String target = mDispimgMap.get(imageId);

                        if (target == null) {
                            sheet.onImage(pos[0], pos[1], val);
                            continue;
                        }

                        // Only the last path segment of the target is kept and looked up under
                        // xl/media/, whatever folder the relationship target names.
                        int fileNameStart = target.lastIndexOf("/") + 1;
                        String fileName = target.substring(fileNameStart);

                        ZipEntry mediaEntry = zip.getEntry("xl/media/" + fileName);

                        if (mediaEntry == null) {
                            sheet.onImage(pos[0], pos[1], val);
                            continue;
                        }

                        DzFile.ensureDirExist(mImagePath);
                        String tmp_filePath = mImagePath + fileName;

                        // A file of that name that already exists is reused without rewriting;
                        // onImage receives just the file name, not the full path.
                        if (DzFile.exists(tmp_filePath) || DzExcel.savePicture(zip.getInputStream(mediaEntry), tmp_filePath)) {
                            sheet.onImage(pos[0], pos[1], DzFile.getFileName(tmp_filePath));
                        } else {
                            sheet.onImage(pos[0], pos[1], val);
                        }

                    } else {
                        // 字符串类型
                        String t = c.getProperty("t");
                        String s = c.getProperty("s");

                        // Shared-string cell: the value is an index into sharedStrings. A style
                        // numFmtId of 164 or more is looked up among the custom codes from
                        // numFmts; text that doesn't parse as a number only changes when that code
                        // holds an @ placeholder.
                        if ("s".equalsIgnoreCase(t)) {
                            int sid = Integer.parseInt(val);
                            String v = sharedStrings.get(sid);
                            if (!TextUtils.isEmpty(s)) {
                                int key = styleArray.get(Integer.parseInt(s));
                                if (key >= 164) {
                                    v = stringWithString(v, theComplexStyles.get(key));
                                }
                            }

                            sheet.onText(pos[0], pos[1], v);
                        } else {
                            // Other cells: the style index picks a numFmtId from styleArray. Ids
                            // of 164 and up go through the custom-code overload, lower ids go
                            // through the built-in switch, and unstyled cells use id 0. Example:
                            // s="2" with styleArray [0, 0, 14] selects id 14 and the yyyy/M/d date
                            // branch.
                            if (!TextUtils.isEmpty(s)) {
                                int key = styleArray.get(Integer.parseInt(s));
                                if (key >= 164) {
                                    sheet.onText(pos[0], pos[1], stringWithString(val, theComplexStyles.get(key)));
                                } else {
                                    sheet.onText(pos[0], pos[1], stringWithString(val, key));
                                }
                            } else {
                                sheet.onText(pos[0], pos[1], stringWithString(val, 0));
                            }
                        }
                    }
                }
            }
        }

        // 插图信息
        DzTagObject drawing = root.getChild("drawing");
        // The drawing element carries a relationship id that is resolved through the sheet rels
        // read at the start; only the target's file name is kept, because loadDrawing rebuilds the
        // folder as xl/drawings/.
        if ((drawing != null) && !tmp_rIds.isEmpty()) {
            String rId = drawing.getProperty("id");
            String drawingTarget = tmp_rIds.get(rId);

            if (!TextUtils.isEmpty(drawingTarget)) {
                int pos = drawingTarget.lastIndexOf('/');
                sheetInfo.drawing = drawingTarget.substring(pos + 1);
            }
        }

    }

    /**
     * Reads the sheet's drawing part and extracts each twoCellAnchor picture. The drawing rels map
     * embed ids to targets, and only the target's file name is used to find the bytes under
     * xl/media/. Each picture is saved into mImagePath, reusing an existing file of the same name,
     * and reported at its top-left anchor cell. A missing rels or drawing part ends the method
     * quietly; anchors without a pic element or with an unresolved id are skipped.
     */
    private void loadDrawing(ZipFile zip, SheetInfo sheetInfo, DzExcel.DzSheet sheet) throws XmlPullParserException, IOException {
        String drawing = sheetInfo.drawing;

        Map<String, String> tmp_rIds = new HashMap<>();
        ZipEntry relsEntry = zip.getEntry("xl/drawings/_rels/" + drawing + RELS_EXT);
        if (relsEntry == null) {
            return;
        }
        InputStream rIds = zip.getInputStream(relsEntry);

        DzTagObject rsRoot = DzTagObject.load(rIds);

        for (DzTagObject tagObject : rsRoot.getChildren("Relationship")) {
            String key = tagObject.getProperty("Id");
            String val = tagObject.getProperty("Target");

            tmp_rIds.put(key, val);
        }

        ZipEntry sheet_x = zip.getEntry("xl/drawings/" + drawing);
        if (sheet_x == null) {
            return;
        }
        InputStream sheetStream = zip.getInputStream(sheet_x);
        DzTagObject root = DzTagObject.load(sheetStream);

        for (DzTagObject twoCellAnchor : root.getChildren("twoCellAnchor")) {
            ExcelImage exImage = new ExcelImage();

            // 位置信息
            DzTagObject from = twoCellAnchor.getChild("from");
            // from/col and from/row are zero-based in drawing XML and are shifted by one when
            // passed to onImage below.
            for (DzTagObject child : from.safeChildren()) {
                if (child.TagName.equalsIgnoreCase("col")) {
                    exImage.startCol = Integer.parseInt(child.TagValue);

                } else if (child.TagName.equalsIgnoreCase("row")) {
                    exImage.startRow = Integer.parseInt(child.TagValue);
                }
            }

            // rId
            DzTagObject pic = twoCellAnchor.getChild("pic");
            if (pic == null) {
                continue;
            }
            // Only the first blipFill child is examined; the loop stops there whether or not it
            // has a blip.
            for (DzTagObject child : pic.safeChildren()) {
                if (child.TagName.equalsIgnoreCase("blipFill")) {
                    DzTagObject blip = child.getChild("blip");

                    if (blip != null) {
                        exImage.rId = blip.getProperty("embed");
                    }

                    break;
                }
            }

            if (tmp_rIds.containsKey(exImage.rId)) {
                String nameEx = tmp_rIds.get(exImage.rId);
                int pos = nameEx.lastIndexOf('/');
                nameEx = nameEx.substring(pos + 1);

                ZipEntry ze = zip.getEntry("xl/media/" + nameEx);
                if (ze != null) {
                    DzFile.ensureDirExist(mImagePath);
                    String tmp_filePath = mImagePath + nameEx;

                    if (DzFile.exists(tmp_filePath) || DzExcel.savePicture(zip.getInputStream(ze), tmp_filePath)) {
                        sheet.onImage(exImage.startRow + 1, exImage.startCol + 1, DzFile.getFileName(tmp_filePath));
                    }
                }
            }
        }

    }

    /**
     * Converts a spreadsheet day serial to a Date. Values under 1 are time-only, so they are moved
     * onto day 1 first. Each serial range uses its own offsets, and the result is shifted by the
     * device time zone offset so that local formatting shows the stored time.
     */
    private static Date dateWithXLSNumber(double value) {
        // Time-only values such as 0.25 become 1.25, so they take the small-serial branch. The
        // whole-day part then only affects the date, and 0.25, a quarter day, ends up printed as
        // 6:00 under H:mm.
        if (value < 1) {
            value = value + 1;
        }
        // One problem : XL is broken and pretends 1900 WAS a leap year.
        // Therefore, these value are wrong for values before the 1900 Mar 1.
        if (value > 366) {
            // Example: serial 25570 gives 1 day, or 86400 s after the Unix epoch, before the
            // time zone shift.
            value = value - 25569;      //25569=日期到整数时间戳的天数。
            value = value * 24 * 60 * 60;
        } else if ((value > 31) && (value <= 366)) {
            value = value - 25569;
            value = value * 24 * 60 * 60;
        } else if (value <= 31) {
            // Serials up to 31 subtract one day less, so each lands one calendar day later than
            // the 25569 offset would place it.
            value = value - 25568;
            value = value * 24 * 60 * 60;
        }
        // Example with a +8 hour zone: serial 25570 gives 86,400,000 ms, and subtracting
        // 28,800,000 ms yields a Date that a local formatter prints as midnight of the day after
        // the epoch.
        long millis = (long) (value * 1000);
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }

    /**
     * Formats a raw cell value with a built-in number-format id. Empty values and values that
     * don't parse as a double are returned unchanged, and ids with no branch also return the
     * original text. Each id chooses one fixed Java pattern: general, fixed decimals, percents,
     * grouped numbers, or a date or time pattern applied to the result of dateWithXLSNumber.
     */
    public static String stringWithString(String string, int type) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        double value;
        String string1 = string;
        try {
            value = Double.parseDouble(string);

        } catch (Exception e) {
            e.printStackTrace();
            return string1;
        }

        String[] arr;
        // General format (ids 0 and 49): strings under 12 characters only lose trailing zeros,
        // e.g. "2.50" → "2.5" and "3.0" → "3"; longer ones are judged by the length of their
        // integer part.
        if ((type == 0) || (type == 49)) {
            //General
            //10^12
            if (string.length() >= 12) {
                if (string.indexOf(".") > 0) {
                    arr = string.split("\\.");
                    string = arr[0];
                }
                // Examples: "1234567890123.4" has a 13-digit integer part and becomes 1.23457E+12,
                // and "12345678901.2" (11 digits) becomes 12345678901. For "0.123456789012345" (1
                // digit), decimal_digits is 9 − 1 = 8, the loop adds nine zeros, and the result is
                // 0.123456789.
                if (string.length() >= 12) {
                    string = String.format("%.5e", value);
                    string = string.replace("e", "E");

                } else if (string.length() >= 10) {
                    DecimalFormat decimalFormat = new DecimalFormat("0");
                    string = decimalFormat.format(value);
                } else {
                    int decimal_digits = 9 - string.length();
                    String ft = "0.";
                    for (int i = 0; i <= decimal_digits; i++) {
                        ft += "0";
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(ft);
                    string = decimalFormat.format(value);
                }
            }
            string = trimEnd0(string);
            string1 = string;
        } else if (type == 2) {
            //0.00
            string1 = String.format("%.2f", value);
        } else if (type == 1) {
            //0
            string1 = String.format("%.0f", value);
        } else if (type == 3) {
            //#,##0
            arr = string.split(".");
            if (arr.length > 0) {
                string = arr[0];
                if (string.length() > 3) {
                    LinkedList<String> numList = new LinkedList<>();
                    while (string.length() > 3) {
                        String cut = string.substring(string.length() - 3);
                        numList.addFirst(cut);
                        string = string.substring(0, string.length() - 3);
                    }
                    for (String itemStr : numList) {
                        string += "," + itemStr;
                    }
                    string1 = string;
                } else {
                    string1 = string;
                }
            }
        } else if (type == 4) {

            //#,##0.00
            arr = string.split(".");
            if (arr.length > 1) {
                double tdDecimal = Double.parseDouble("0." + arr[1]);
                String decimalString_str = String.format("%.2f", tdDecimal);
                decimalString_str = decimalString_str.substring(1);
                string1 = arr[0];
                if (string1.length() > 3) {
                    LinkedList<String> numList = new LinkedList<>();
                    while (string1.length() > 3) {
                        String cut = string1.substring(string1.length() - 3);
                        numList.addFirst(cut);
                        string1 = string1.substring(0, string1.length() - 3);
                    }
                    for (String itemStr : numList) {
                        string1 += "," + itemStr;
                    }
                }
                string1 += decimalString_str;
            }

        }
        ////百分比
        else if (type == 9) {
            // Percent ids multiply by 100: 0.256 gives "26%" for id 9 and "25.60%" for id 10. Ids
            // 41 and 43 add grouping, e.g. 1234567.8 → 1,234,568 under id 41.
            string1 = String.format("%.0f%%", value * 100);
        } else if (type == 10) {
            string1 = String.format("%.2f%%", value * 100);
        } else if (type == 41) {
            string1 = String.format("%,.0f", value);
        } else if (type == 43) {
            string1 = String.format("%,.2f", value);
        }
        ////日期型
        else if (type == 14) {
            //回到起算点y年m月d日
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
            string1 = sdf.format(date);
        } else if (type == 15) {
            //回到起算点
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("d-MMM-yy");
            string1 = sdf.format(date);
        } else if (type == 16) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("d-MMM"); //26-Aug
            string1 = sdf.format(date);
        } else if (type == 17) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy");
            string1 = sdf.format(date);
        } else if (type == 18) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US); //6:22PM
            string1 = sdf.format(date);
        } else if (type == 19) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ssa", Locale.US); //6:22:12PM
            string1 = sdf.format(date);
        } else if (type == 20) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm"); //6:22
            string1 = sdf.format(date);
        } else if (type == 21) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss"); //6:22:12
            string1 = sdf.format(date);
        } else if (type == 22) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy H:mm");
            string1 = sdf.format(date);
        }
        else if ((27 == type) || (36 == type) || (50 == type) || (52 == type) || (57 == type)) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月");
            string1 = sdf.format(date);
        } else if ((28 == type) || (29 == type) || (51 == type) || (53 == type) || (54 == type) || (58 == type)) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
            string1 = sdf.format(date);
        } else if (31 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
            string1 = sdf.format(date);
        } else if (30 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("M-d-yy"); // 3-14-12
            string1 = sdf.format(date);
        } else if (32 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("H时mm分");
            string1 = sdf.format(date);
        } else if (33 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("H时mm分ss秒");
            string1 = sdf.format(date);
        } else if ((34 == type) || (55 == type)) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("ah时mm分");
            string1 = sdf.format(date);
        } else if (45 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            string1 = sdf.format(date);
        } else if (46 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("[H]:mm:ss");
            string1 = sdf.format(date);
        } else if (47 == type) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("mmss.0");
            string1 = sdf.format(date);
        } else if ((35 == type) || (56 == type)) {
            Date date = dateWithXLSNumber(value);
            SimpleDateFormat sdf = new SimpleDateFormat("ah时mm分ss秒");
            string1 = sdf.format(date);
        }
        ////日期型 end
        return string1;
    }

    /**
     * Drops trailing zeros and then a trailing point, but only when the string has a '.' after its
     * first character. So "100" stays "100", "2.500" → "2.5" and "4.00" → "4"; a string with '.'
     * at index 0 is returned unchanged.
     */
    private static String trimEnd0(String string) {
        if (string == null) {
            return string;
        }

        if (string.indexOf(".") <= 0) {
            return string;
        }
        int index = string.length();
        for (int i = index - 1; i >= 0; i--) {
            char a = string.charAt(i);
            if (a == '0') {
                index--;
            } else if (a == '.') {
                index--;
                break;
            } else {
                break;
            }
        }
        return string.substring(0, index);
    }

    /**
     * Turns a number pattern into a String.format pattern. The count of 0 or # characters right
     * after the first '.' becomes the precision, and a comma anywhere requests grouping. Examples:
     * "0.00" → %.2f, "0" → %.0f, ",0.0" → %,.1f.
     */
    private static String formatFromXLSNumber(String string) {
        String format = ".";
        if (string.indexOf(',') >= 0) {
            string.replace(",", "");
            format = ",.";
        }
        int decimalPos = string.indexOf('.');
        if (decimalPos >= 0) {
            int end = decimalPos + 1;
            while ((end < string.length()) && ((string.charAt(end) == '0') || (string.charAt(end) == '#'))) {
                end++;
            }
            format += end - decimalPos - 1;
        } else {
            format += "0";
        }
        format = "%" + format + "f";
        return format;
    }

    /**
     * Formats a raw value with a custom format code from numFmts. Non-numeric text only changes
     * through a plain @ text placeholder: with the code "ID-"@, the value abc becomes ID-abc once
     * quotes are removed. A number is treated as a number or percent pattern if the code still
     * contains a '0' after everything up to its last ']' and every '#' are dropped; otherwise it
     * is treated as a date or time pattern.
     */
    private static String stringWithString(String string, String format) {
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(format)) {
            return string;
        }

        double value;
        try {
            value = Double.parseDouble(string);

        } catch (Exception e) {

            if (!TextUtils.isEmpty(format)) {
                if (format.contains("@") && !format.contains("@_") && !format.contains(";@") && !format.contains("\\")) {
                    format = format.replace("@", string);
                    format = format.replace("\"", "");

                    string = format;
                }
            }

            return string;
        }

        // The locale is read from a [$-xxx] tag before the tag is stripped below; [$-F800] and
        // [$-F400] codes are replaced outright by a long date pattern and an H:mm:ss time pattern.
        Locale locale = getLocale(format);
        if (format.contains("[$-F800]")) {
            format = "yyyy年M月d日";
        } else if (format.contains("[$-F400]")) {
            format = "H:mm:ss";
        }
        String displayString = format;
        int ind = displayString.lastIndexOf(']');
        if (ind > 0) {
            displayString = displayString.substring(ind + 1, displayString.length());
        }
        displayString = displayString.replace("#", "");
        if (displayString.indexOf('0') >= 0) {
            //number
            displayString = displayString.replace("_ ", "");
            // Only the first ';' section is used, so negative and zero sections are ignored.
            // Example: 0.00% with value 0.1234 becomes %.2f%% and prints 12.34%.
            displayString = displayString.split(";")[0];
            //percent
            if (displayString.indexOf('%') >= 0) {
                displayString = displayString.replace("%", "");
                String xf = formatFromXLSNumber(displayString);
                xf += "%%";
                string = String.format(xf, value * 100);
            } 
            else {
                String xf = formatFromXLSNumber(displayString);
                string = String.format(xf, value);
            }
        } 
        //date
        else {
            // Date path: the serial is converted once, and Excel tokens are mapped to
            // SimpleDateFormat ones. AM/PM and 上午/下午 become a, and without an a every h becomes
            // 24-hour H; getValidFormat then turns month m into M. The code is split on double
            // quotes: even sections are patterns formatted with the chosen locale, and odd
            // sections are quoted literals copied as they are. Example: yyyy/m/d h:mm becomes
            // yyyy/M/d H:mm.
            Date date = dateWithXLSNumber(value);
            displayString = displayString.replace("\\", "");
            displayString = displayString.replace(";@", "");
            displayString = displayString.replace("AM/PM", "a");
            displayString = displayString.replace("上午/下午", "a");
            if (!displayString.contains("a")) {
                displayString = displayString.replace('h', 'H');
            }
            String dateFormat = getValidFormat(displayString).replace("@", string);
            StringBuffer buffer = new StringBuffer();
            String[] sections = dateFormat.split("\"");
            for (int i = 0; i < sections.length; i++) {
                if (i % 2 == 0) {
                    if (!sections[i].isEmpty()) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat(sections[i], locale);
                        buffer.append(timeFormat.format(date));
                    }
                } else {
                    buffer.append(sections[i]);
                }
            }
            string = buffer.toString();

        }
        return string;
    }

    /**
     * Splits the pattern on spaces. In every token with no H, h, S or s, m becomes month M; tokens
     * with an hour or second letter keep m as minutes. Example: "yyyy-mm-dd mm:ss" → "yyyy-MM-dd
     * mm:ss".
     */
    private static String getValidFormat(String format) {
        if (TextUtils.isEmpty(format)) {
            return format;
        }
        String[] array = format.split(" ");
        String[] result = new String[array.length];
        for (int i = 0; i < result.length; i++) {
            String text = array[i];
            if (text.contains("H") || text.contains("h") || text.contains("S") || text.contains("s")) {
                result[i] = text;
            } else {
                result[i] = text.replace("m", "M");
            }
        }
        return TextUtils.join(" ", result);
    }

    /**
     * Reads the id between "[$-" and the next ']' and maps 804, 409 and 809 to a locale; any other
     * or missing id gives the default locale. Example: "[$-409]h:mm AM/PM" yields id 409 and
     * Locale.US, so the marker prints in English.
     */
    private static Locale getLocale(String format) {
        if ((format == null) || format.isEmpty()) {
            return Locale.getDefault();
        }
        String id = "";
        int ind = format.indexOf("[$-");
        if (ind >= 0) {
            String sub = format.substring(ind);
            ind = sub.indexOf("]");
            if (ind > 3) {
                id = sub.substring(3, ind);
            }
        }
        if (id.equals("804")) {
            return Locale.CHINA;
        }
        if (id.equals("409")) {
            return Locale.US;
        }
        if (id.equals("809")) {
            return Locale.ENGLISH;
        }
        return Locale.getDefault();
    }

}
