package com.syrovia.editor.label.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzUUID;
import com.syrovia.data.DzTagObject;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzParser;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.data.DrawLabelColor;
import com.syrovia.editor.label.data.ImageBuffer;
import com.syrovia.editor.label.data.ImageInfo;
import com.syrovia.editor.label.data.MirrorInfo;
import com.syrovia.editor.label.data.PageInfo;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.manager.RootContainer;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.utils.FontPoundList;
import com.syrovia.editor.label.utils.TextLayout;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.printer.DzPrinter;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "UnusedReturnValue", "UseSparseArrays", "unchecked", "SameParameterValue", "CommentedOutCode", "SpellCheckingInspection"})
public class LabelControl extends ContainerControl implements RootContainer {

    public static final DzLog Log = DzLog.getLog("DzLabelEditor.Control");

    // Stroke width, in canvas units, of the outline that drawBackgroundBitmap strokes around the
    // plain background fill when no background image file exists.
    protected static final float sBackgroundBorderStrokeWidth = 1;
    protected static final float sBackgroundBorderCornerRadii = 0;

    // Passed to the ContainerControl constructor as the tag used for this container's children.
    public static final String ChildTag = "Page";

    // Registers the new label as the environment's root container, so calls such as
    // getRootContainer().getFilePath() and getRootContainer().getMirrorInfo() made while drawing
    // resolve back to this label; instances come from newLabel, load, valueOf or the CREATOR
    // factory.
    protected LabelControl(EnvironmentManager env) {
        super(env, ChildTag);
        env.setRootContainer(this);
    }

    // Falls back to 40 when the global environment has no positive label width, e.g. a global
    // width of 0 gives a 40 mm default; defaultHeight below does the same with 30.
    @Override
    public double defaultWidth() {
        return EnvironmentManager.sGlobalEnvironmentManager.getLabelWidth() > 0 ? EnvironmentManager.sGlobalEnvironmentManager.getLabelWidth() : 40;
    }

    @Override
    public double defaultHeight() {
        return EnvironmentManager.sGlobalEnvironmentManager.getLabelHeight() > 0 ? EnvironmentManager.sGlobalEnvironmentManager.getLabelHeight() : 30;
    }

    // Lightweight summary of a label's header settings that can be filled from property defaults,
    // from a parsed file without building any controls, or from a live label.
    public static class SimpleInfo {
        public String templateID;
        public String fileName;
        public String internationalName;
        public String labelName;
        public float labelWidth;
        public float labelHeight;
        public DzBitmap.Direction orientation;
        public GapType gapType;
        public int printDarkness;
        public LabelType labelType;
        public String dataFile;

        public SimpleInfo() {
            this((String) null);
        }

        /**
         * Every field starts from its property's default (the get* calls with a null value), so
         * loadSimpleInfo only needs to overwrite settings present in the file; templateID,
         * labelName and dataFile stay null unless set later.
         */
        public SimpleInfo(String fileName) {
            this.fileName = fileName;
            internationalName = LabelControl.pInternationalName.getString(null);
            labelWidth = EnvironmentManager.pLabelWidth.getFloat(null);
            labelHeight = EnvironmentManager.pLabelHeight.getFloat(null);
            orientation = EnvironmentManager.pOrientation.getEnum(DzBitmap.Direction.values(), null);
            gapType = EnvironmentManager.pGapType.getEnum(GapType.values(), null);
            printDarkness = LabelControl.pPrintDarkness.getInteger(null);
            labelType = LabelControl.pLabelType.getEnum(LabelType.values(), null);
        }

        /**
         * Copies the current values from a live label, including templateID and dataFile, which
         * the file-name constructor leaves null.
         */
        public SimpleInfo(LabelControl label) {
            this.templateID = label.getTemplateID();
            this.fileName = label.getFileName();
            this.internationalName = label.getInternationalName();
            this.labelName = label.getLabelName();
            this.labelWidth = label.getLabelWidth();
            this.labelHeight = label.getLabelHeight();
            this.orientation = label.getLabelOrientation();
            this.gapType = label.getGapType();
            this.printDarkness = label.getPrintDarkness();
            this.labelType = label.getLabelType();
            this.dataFile = label.getDataFile();
        }
    }

    /**
     * @param fileName 文件名
     * @return 解析的文件简单内容
     */
    public static SimpleInfo loadSimpleInfo(String fileName) {
        // Parses only the tag tree of the file, so no controls are created; a root tag whose
        // creator is not this class's CREATOR yields null, container children (pages and their
        // controls) are skipped, and the remaining property tags overwrite the defaults by name.
        // Any exception is printed and turns into null.
        try {
            DzTagObject tagObject = DzTagObject.load(fileName);
            if (tagObject == null) {
                return null;
            }
            // 检查是否是LabelControl内容
            if (DzFactory.getClassCreator(tagObject.TagName) != CREATOR) {
                return null;
            }

            SimpleInfo simpleInfo = new SimpleInfo(fileName);
            if (tagObject.Children != null) {
                // Unmatched property tags are ignored, so settings not listed here keep their
                // defaults in the summary.
                for (DzTagObject propertyTag : tagObject.Children) {
                    if (propertyTag.TagType == DzTagObject.Type.Container) {
                        continue;
                    }
                    if (LabelControl.pLabelName.equals(propertyTag.TagName)) {
                        simpleInfo.labelName = propertyTag.TagValue;
                    } else if (LabelControl.pInternationalName.equals(propertyTag.TagName)) {
                        simpleInfo.internationalName = propertyTag.TagValue;
                    } else if (EnvironmentManager.pLabelWidth.equals(propertyTag.TagName)) {
                        simpleInfo.labelWidth = EnvironmentManager.pLabelWidth.getFloat(propertyTag.TagValue);
                    } else if (EnvironmentManager.pLabelHeight.equals(propertyTag.TagName)) {
                        simpleInfo.labelHeight = EnvironmentManager.pLabelHeight.getFloat(propertyTag.TagValue);
                    } else if (EnvironmentManager.pOrientation.equals(propertyTag.TagName)) {
                        simpleInfo.orientation = EnvironmentManager.pOrientation.getEnum(DzBitmap.Direction.values(), propertyTag.TagValue);
                    } else if (EnvironmentManager.pGapType.equals(propertyTag.TagName)) {
                        simpleInfo.gapType = EnvironmentManager.pGapType.getEnum(GapType.values(), propertyTag.TagValue);
                    } else if (LabelControl.pPrintDarkness.equals(propertyTag.TagName)) {
                        simpleInfo.printDarkness = LabelControl.pPrintDarkness.getInteger(propertyTag.TagValue);
                    } else if (LabelControl.pLabelType.equals(propertyTag.TagName)) {
                        simpleInfo.labelType = LabelControl.pLabelType.getEnum(LabelType.values(), propertyTag.TagValue);
                    } else if (LabelControl.pTempalteID.equals(propertyTag.TagName)) {
                        simpleInfo.templateID = LabelControl.pTempalteID.getString(propertyTag.TagValue);
                    }
                }
            }
            return simpleInfo;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取文件的模板ID
     *
     * @param fileName 文件名
     * @return 模板ID
     */
    public static String loadTemplateId(String fileName) {
        // Same header check as loadSimpleInfo, but returns the raw text of the first templateID
        // tag without passing it through the property's parser; a missing tag, a foreign root or
        // any exception all give null.
        try {
            DzTagObject tagObject = DzTagObject.load(fileName);
            // 检查是否是LabelControl内容
            if (tagObject == null) {
                return null;
            }
            if (DzFactory.getClassCreator(tagObject.TagName) != CREATOR) {
                return null;
            }

            if (tagObject.Children != null) {
                for (DzTagObject propertyTag : tagObject.Children) {
                    if (propertyTag.TagType == DzTagObject.Type.Container) {
                        continue;
                    }
                    if (LabelControl.pTempalteID.equals(propertyTag.TagName)) {
                        return propertyTag.TagValue;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Extension of label files; loadData uses ExtImages in the same way to derive the directory
    // for images extracted from a data file.
    public static final String ExtName = ".wdfx";
    public static final String ExtImages = ".images";
    // Pattern of uppercase hexadecimal groups of 8, 4, 4, 4 and 12 characters separated by
    // hyphens.
    public static final String TemplateNameRule = "[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}";

    // Builds a fresh path in the local label directory from a new UUID, so the base name used for
    // temp files and for the template ID on save is unique.
    public static String newFileName() {
        return FilePathManager.sLocalPath + DzUUID.NewUUID() + ExtName;
    }

    // With a base label every property is copied from it; otherwise size, gap type and orientation
    // come from the environment defaults. In both cases the label gets a fresh file name, so
    // saving it never writes over the base label's file.
    public static LabelControl newLabel(DzObject baseLabel, EnvironmentManager env) {
        LabelControl label = new LabelControl(env);
        if (baseLabel != null) {
            label.copyProperties(baseLabel);
        } else {
            label.setWidth(label.defaultWidth());
            label.setHeight(label.defaultHeight());
            label.setGapType(EnvironmentManager.sGlobalEnvironmentManager.getGapType());
            label.setLabelOrientation(EnvironmentManager.sGlobalEnvironmentManager.getLabelOrientation());
        }
        label.mFileName = newFileName();
        return label;
    }

    // Creates a control of the given class bound to this label's environment and runs init; a null
    // result or any exception yields null. Unlike the tag-name overload it does not apply
    // setNewCreateControlDefaultParam.
    @SuppressWarnings("unchecked")
    public <T extends BaseControl> T createControl(Class<T> cls) {
        try {
            Object obj = DzFactory.createInstance(getEnvironmentManager(), cls);
            if (obj == null) {
                return null;
            }
            T control = (T) obj;
            control.init();
            return control;
        } catch (Throwable e) {
            return null;
        }
    }

    // Empty tag names, objects that are not BaseControl and any exception give null; after init
    // the per-tag defaults from setNewCreateControlDefaultParam are applied, so e.g. "Text" gets
    // the global font, auto-return and auto-height settings.
    public BaseControl createControl(String tagName) {
        if (TextUtils.isEmpty(tagName)) {
            return null;
        }
        try {
            Object obj = DzFactory.createInstance(getEnvironmentManager(), tagName);
            if (!(obj instanceof BaseControl)) {
                return null;
            }
            BaseControl control = (BaseControl) obj;
            control.init();
            setNewCreateControlDefaultParam(tagName, control);
            return control;
        } catch (Throwable e) {
            return null;
        }
    }

    // mFileName is assigned before endLoad because getTempFile, listTempFiles and getFilePath all
    // derive from it; parse and IO failures are printed and return null, as does a root object of
    // another type.
    public static LabelControl load(String fileName, EnvironmentManager env) {
        try {
            DzSerializer.DzSerializeObject obj = DzSerializer.serialize(fileName, env);
            if (!(obj instanceof LabelControl)) {
                return null;
            }
            ((LabelControl) obj).mFileName = fileName;
            ((LabelControl) obj).endLoad();
            return (LabelControl) obj;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Builds a label from an XML string; mFileName keeps its initial null value here, so callers
    // needing file-relative paths set it with setFileName.
    public static LabelControl valueOf(String xml, EnvironmentManager env) {
        try {
            DzSerializer.DzSerializeObject obj = DzSerializer.valueOf(xml, env);
            if (!(obj instanceof LabelControl)) {
                return null;
            }
            ((LabelControl) obj).endLoad();
            return (LabelControl) obj;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean save() {
        return save(mFileName, false);
    }

    public boolean save(boolean embedContent) {
        return save(mFileName, embedContent);
    }

    // Switches the environment into embed mode so serializeProperty inlines background, border and
    // data file content, and stamps the template ID from the current file name without its
    // extension before switching to the new name. If serialization fails the old file name is
    // restored; the embed flag is cleared in every case by the finally block, while the template
    // ID change stays.
    public boolean save(String newFileName, boolean embedContent) {
        EnvironmentManager environmentManager = getEnvironmentManager();
        environmentManager.EmbedContent = embedContent;
        String oldFileName = mFileName;

        String fileNameWithoutExt = DzFile.fileNameWithoutExt(oldFileName);
        setTemplateID(fileNameWithoutExt);
        boolean result = false;
        try {
            mFileName = newFileName;
            result = DzSerializer.serialize(this, newFileName);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            environmentManager.EmbedContent = false;
            if (!result) {
                mFileName = oldFileName;
            }
        }
        return result;
    }

    // Serializes to a string with the same embed-flag handling as save; an IO failure returns null
    // after the flag has been reset.
    public String toString(boolean embedContent) {
        EnvironmentManager environmentManager = getEnvironmentManager();
        environmentManager.EmbedContent = embedContent;
        try {
            return DzSerializer.toString(this);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            environmentManager.EmbedContent = false;
        }
        return null;
    }

    // Default "1.4" is the current format version; endInit writes it after any upgrades, so saved
    // files always carry it.
    public static final DzProperty pVersion = new DzProperty(LabelControl.class, "version",
            "1.4", 4098);

    public String getVersion() {
        return getString(pVersion);
    }

    // Files with no stored version are treated as not older; otherwise the strings are compared
    // character by character ignoring case, e.g. "1.2" against "1.4" is negative and returns true.
    public boolean isVersionLT(String targetVersion) {
        if (!containProperty(pVersion)) {
            return false;
        }
        return getVersion().compareToIgnoreCase(targetVersion) < 0;
    }

    // Holds the file name of the border copy made by setBorder, relative to the label file's
    // directory.
    public static final DzProperty pBorder = new DzProperty(LabelControl.class, "border",
            (Object) null, 2);

    public static final DzProperty pBorderScale = new DzProperty(LabelControl.class, "borderScale",
            0.0, 2);

    // Overwritten by save from the label file's name without extension.
    public static final DzProperty pTempalteID = new DzProperty(LabelControl.class, "templateID",
            "", 4098);

    public String getTemplateID() {
        return getString(pTempalteID);
    }

    public boolean setTemplateID(String value) {
        return setString(pTempalteID, value);
    }

    public static final DzProperty pLabelName = new DzProperty(LabelControl.class, "labelName;name",
            "", 4098);

    public String getLabelName() {
        return getString(pLabelName);
    }

    public boolean setLabelName(String value) {
        return setString(pLabelName, value);
    }

    public static final DzProperty pInternationalName = new DzProperty(LabelControl.class, "internationalName",
            "", 4098);

    // Merges the value into the stored multi-language string for the current language instead of
    // replacing the whole string, using name2InternationalName.
    public boolean setInternationalName(String value) {
        return setString(pInternationalName, name2InternationalName(getInternationalName(), value));
    }

    public String getInternationalName() {
        return getString(pInternationalName);
    }

    public String getInternationalShownName() {
        return getCurrLanguageName(getString(pInternationalName));
    }

    // The string holds entries "language=name" joined by "|=|"; the entry whose language part
    // equals the current language ID supplies the name. Example: "A=Box|=|B=Caja" with language
    // "B" gives "Caja", an entry "B=" gives "", and an empty string or no matching entry falls
    // back to the label name.
    public String getCurrLanguageName(String internationalName) {
        if (TextUtils.isEmpty(internationalName)) {
            return getString(pLabelName);
        }
        String language = DzApplication.getActualLanguage().langID;
        String[] split = internationalName.split("[|]=[|]");//区分多语言 每一条数据内部使用=连接 所有数据使用|=|分割
        for (String str : split) {
            if (DzString.contains(str, "=")) {
                String[] splitStr = str.split("=");//使用=区分语言类型和标签名称
                if (DzString.equals(splitStr[0], language)) {
                    return splitStr.length > 1 ? splitStr[1] : "";
                }
            }
        }
        return getString(pLabelName);
    }

    // When the current language ID occurs anywhere in the string, every entry containing it is
    // replaced by "language=currentName"; otherwise a new entry is appended. joinWithOutEmpty
    // skips empty entries. Example: "A=Box" with language "B" and name "Caja" gives
    // "A=Box|=|B=Caja"; a null name is stored as empty text.
    public String name2InternationalName(String internationalName, String currentName) {
        String language = DzApplication.getActualLanguage().langID;
        String[] languageName = DzString.isEmpty(internationalName) ? new String[0] : internationalName.split("[|]=[|]");
        currentName = null != currentName ? currentName : "";
        if (DzString.contains(internationalName, language)) {
            for (int i = 0; i < languageName.length; i++) {
                if (DzString.contains(languageName[i], language)) {
                    languageName[i] = language + "=" + currentName;
                }
            }
            return DzString.joinWithOutEmpty("|=|", languageName);
        } else {
            String[] resArray = new String[languageName.length + 1];
            for (int i = 0; i < languageName.length; i++) {
                resArray[i] = languageName[i];
            }
            resArray[languageName.length] = language + "=" + currentName;
            return DzString.joinWithOutEmpty("|=|", resArray);
        }
    }

    // Array of colours parsed by the colour parser; getDrawColorList splits the label width into
    // equal bands, one per colour.
    public static final DzProperty pLabelDrawColor = new DzProperty(LabelControl.class, "drawColorHex",
            null, 3, DzParser.sColorParser);

    public int[] getLabelDrawColor() {
        return getColor(pLabelDrawColor);
    }

    public boolean setLabelDrawnColor(int[] labelDrawColor) {
        return setColor(pLabelDrawColor, labelDrawColor);
    }

    public static final DzProperty pLabelWidth = new DzProperty(LabelControl.class, pWidth,
            "labelWidth;width", 40.0D);

    // Label dimensions are millimetres: getWidthPx, getHeightPx and the printer-offset getters
    // pass them through MM2Display or MM2Printer.
    public float getLabelWidth() {
        return getFloat(pLabelWidth);
    }

    public boolean setLabelWidth(float value) {
        return setFloat(pLabelWidth, value);
    }

    public boolean setLabelWidth(double value) {
        return setFloat(pLabelWidth, value);
    }

    public static final DzProperty pLabelHeight = new DzProperty(LabelControl.class, pHeight,
            "labelHeight;height", 30.0D);

    public float getLabelHeight() {
        return getFloat(pLabelHeight);
    }

    public boolean setLabelHeight(float value) {
        return setFloat(pLabelHeight, value);
    }

    public boolean setLabelHeight(double value) {
        return setFloat(pLabelHeight, value);
    }

    // Always reports Normal so the container treats its own content as unrotated; the stored print
    // orientation is read through getLabelOrientation, which goes to the inherited getter and
    // feeds print width, colour band placement and the rotated preview.
    @Override
    public DzBitmap.Direction getOrientation() {
        return DzBitmap.Direction.Normal;
    }

    public DzBitmap.Direction getLabelOrientation() {
        return super.getOrientation();
    }

    public boolean setLabelOrientation(DzBitmap.Direction value) {
        return super.setOrientation(value);
    }

    public boolean setLabelOrientation(int value) {
        return super.setOrientation(value);
    }

    // Each constant carries an explicit int through value(); getPrintLength adds the gap length
    // for every type except None.
    public enum GapType implements DzEnum.ValueEnum {
        None(0), Hole(1), Gap(2), Black(3), Transparent(4);

        GapType(int value) {
            mValue = value;
        }

        @Override
        public int value() {
            return mValue;
        }

        private final int mValue;
    }

    public static final DzProperty pGapType = new DzProperty(LabelControl.class, "gapType",
            GapType.values(), GapType.Gap, 4130);

    public GapType getGapType() {
        return getEnum(GapType.values(), pGapType);
    }

    public boolean setGapType(GapType value) {
        return setValue(pGapType, value);
    }

    // Values are explicit and not contiguous (e.g. 300 to 303, 4001, 401, 402), so they differ
    // from ordinal positions and must be read through value().
    public enum LabelType implements DzEnum.ValueEnum {
        Normal(0), Line(1), Asset(2), Dianli(3),

        Dianli_other(300),
        Dianli_biaoxiang(301),
        Dianli_dianneng(302),
        Dianli_kongkai(303),

        JiaQian(4),
        JiaQian_store_money_qrcode(4001),
        JiaQian_store_tobacco(401),
        JiaQian_store_medicine(402),
        SchoolTable(5),
        Name(6),
        Photo(7);

        public int value() {
            return mValue;
        }

        private final int mValue;

        LabelType(int value) {
            mValue = value;
        }
    }

    public static final DzProperty pLabelType = new DzProperty(LabelControl.class, "labelType",
            LabelType.values(), LabelType.Normal, 4098);

    public LabelType getLabelType() {
        return getEnum(LabelType.values(), pLabelType);
    }

    public boolean setLabelType(LabelType value) {
        return setValue(pLabelType, value);
    }

    //标签材质
    public static final DzProperty pBiaoQianCaiZhiName = new DzProperty(LabelControl.class, "BiaoQianCaiZhiName",
            null, 4098);

    public String getBiaoQianCaiZhiName() {
        return getString(pBiaoQianCaiZhiName);
    }

    public boolean setBiaoQianCaiZhiName(String value) {
        return setValue(pBiaoQianCaiZhiName, value);
    }

    // When true, drawContent paints the background after the children instead of before them, and
    // printing first turns every non-transparent background pixel white.
    public static final DzProperty pBackgroundPhotoFrame = new DzProperty(LabelControl.class, "backgroundPhotoFrame",
            false, 4098);

    public boolean getBackgroundPhotoFrame() {
        return getBoolean(pBackgroundPhotoFrame);
    }

    public boolean setBackgroundPhotoFrame(boolean value) {
        return setBoolean(pBackgroundPhotoFrame, value);
    }

    public static final DzProperty pSupportRibbonColor = new DzProperty(LabelControl.class, "supportRibbonColor",
            false, 1);

    public boolean getSupportRibbonColor() {
        return getBoolean(pSupportRibbonColor);
    }

    public boolean setSupportRibbonColor(boolean value) {
        return setBoolean(pSupportRibbonColor, value);
    }

    // Gap length in millimetres, default 3, added to the print length unless the gap type is None.
    public static final DzProperty pGapLength = new DzProperty(LabelControl.class, "gapLength",
            3.0, 4098);

    public float getGapLength() {
        return getFloat(pGapLength);
    }

    public boolean setGapLength(float value) {
        return setFloat(pGapLength, value);
    }

    public boolean setGapLength(double value) {
        return setFloat(pGapLength, value);
    }

    // Width across the print direction: the label width for horizontal orientations, otherwise the
    // height.
    public float getPrintWidth() {
        return isHorizontal(getLabelOrientation()) ? getLabelWidth() : getLabelHeight();
    }

    // Length fed per label along the print direction plus the gap. Example: a 40 x 30 label in a
    // horizontal orientation with gap type Gap and gap length 3 gives 30 + 3 = 33; with gap type
    // None it gives 30.
    public float getPrintLength() {
        float printLength = isHorizontal(getLabelOrientation()) ? getLabelHeight() : getLabelWidth();
        switch (getGapType()) {
            case None:
                return printLength;

            default:
                return printLength + getGapLength();
        }
    }

    public float getWidthPx() {
        return getEnvironmentManager().MM2Display(getLabelWidth());
    }

    public float getHeightPx() {
        return getEnvironmentManager().MM2Display(getLabelHeight());
    }

    // Default 0xFF; endInit maps darkness values stored by files older than 1.1 into the current
    // range.
    public static final DzProperty pPrintDarkness = new DzProperty(LabelControl.class, "printDarkness;printStrength",
            0xFF, 4098);

    public int getPrintDarkness() {
        return getInteger(pPrintDarkness);
    }

    public boolean setPrintDarkness(int value) {
        return setInteger(pPrintDarkness, value);
    }

    public static final DzProperty pPrintSpeed = new DzProperty(LabelControl.class, "printSpeed",
            0xFF, 4098);

    public int getPrintSpeed() {
        return getInteger(pPrintSpeed);
    }

    public boolean setPrintSpeed(int value) {
        return setInteger(pPrintSpeed, value);
    }

    // Redefines the inherited orientation property for this class with the extra alias names
    // "printOrientation", "orientation" and "direction" and default 0.
    public static final DzProperty pOrientation = new DzProperty(LabelControl.class, ContainerControl.pOrientation,
            "printOrientation;orientation;direction", 0);

    public static final DzProperty pIsFlagLabel = new DzProperty(LabelControl.class, "isFlagLabel",
            false, 4130);

    public boolean getIsFlagLabel() {
        return getBoolean(pIsFlagLabel);
    }

    public boolean setIsFlagLabel(boolean value) {
        return setBoolean(pIsFlagLabel, value);
    }

    // LT2RB draws the children a second time rotated 180 degrees about the label's bound centre;
    // Syntropy repeats them across a grid of mirrorRowCount by mirrorColCount cells; None draws
    // them once.
    public enum MirrorMode {
        None, LT2RB,//镜像
        Syntropy//同向
    }

    public static final DzProperty pMirrorMode = new DzProperty(LabelControl.class, "mirrorMode",
            MirrorMode.values(), MirrorMode.None, 4098);

    public MirrorMode getMirrorMode() {
        return getEnum(MirrorMode.values(), pMirrorMode);
    }

    public boolean setMirrorMode(MirrorMode value) {
        return setValue(pMirrorMode, value);
    }

    public static final DzProperty pMirrorColGap = new DzProperty(LabelControl.class, "mirrorColGap",
            0.0D, 4098);

    public float getMirrorColGap() {
        return getFloat(pMirrorColGap);
    }

    public boolean setMirrorColGap(float value) {
        return setValue(pMirrorColGap, value);
    }

    public static final DzProperty pMirrorRowGap = new DzProperty(LabelControl.class, "mirrorRowGap",
            0.0D, 4098);

    public float getMirrorRowGap() {
        return getFloat(pMirrorRowGap);
    }

    public boolean setMirrorRowGap(float value) {
        return setValue(pMirrorRowGap, value);
    }

    public static final DzProperty pMirrorRowCount = new DzProperty(LabelControl.class, "mirrorRowCount",
            0, 4131);

    public int getMirrorRowCount() {
        return getInteger(pMirrorRowCount);
    }

    public boolean setMirrorRowCount(int value) {
        return setValue(pMirrorRowCount, value);
    }

    public static final DzProperty pMirrorColCount = new DzProperty(LabelControl.class, "mirrorColCount",
            0, 4130);

    public int getMirrorColCount() {
        return getInteger(pMirrorColCount);
    }

    public boolean setMirrorColCount(int value) {
        return setValue(pMirrorColCount, value);
    }

    public static final DzProperty pMultiRowPrint = new DzProperty(LabelControl.class, "multirowPrint",
            false, 4130);

    public boolean getMultiRowPrint() {
        return getBoolean(pMultiRowPrint);
    }

    public boolean setMultiRowPrint(boolean value) {
        return setValue(pMultiRowPrint, value);
    }

    public enum TailDirection {
        Up, Down, Left, Right
    }

    public static final DzProperty pTailDirection = new DzProperty(LabelControl.class, "tailDirection",
            TailDirection.values(), TailDirection.Right, 4098);

    public TailDirection getTailDirection() {
        return getEnum(TailDirection.values(), pTailDirection);
    }

    public boolean setTailDirection(TailDirection value) {
        return setValue(pTailDirection, value);
    }

    public static final DzProperty pTailLength = new DzProperty(LabelControl.class, "tailLength",
            0.0D, 4098);

    public float getTailLength() {
        return getFloat(pTailLength);
    }

    public boolean setTailLength(float value) {
        return setFloat(pTailLength, value);
    }

    public boolean setTailLength(double value) {
        return setFloat(pTailLength, value);
    }

    // Editable area in millimetres: for flag labels the tail is cut off the side named by the tail
    // direction, but only when the tail is shorter than the label along that axis. Example: 50 x
    // 20 with a 10 mm tail to the Right gives (0, 0, 40, 20); a 60 mm tail leaves the full
    // rectangle.
    @Override
    public RectF getBoundAlign() {
        RectF rect = new RectF(0, 0, getLabelWidth(), getLabelHeight());
        if (getIsFlagLabel()) {
            float tailLength = getTailLength();
            switch (getTailDirection()) {
                case Up:
                    if (tailLength < rect.bottom) {
                        rect.top = tailLength;
                    }
                    break;

                case Down:
                    if (tailLength < rect.bottom) {
                        rect.bottom -= tailLength;
                    }
                    break;

                case Left:
                    if (tailLength < rect.right) {
                        rect.left = tailLength;
                    }
                    break;

                case Right:
                    if (tailLength < rect.right) {
                        rect.right -= tailLength;
                    }
                    break;
            }
        }
        return rect;
    }

    // Complement of getBoundAlign: the tail strip alone, so the 50 x 20, Right, 10 mm example
    // gives (40, 0, 50, 20). Returns null for non-flag labels and the full label rectangle when
    // the tail is not shorter than the label.
    public RectF getTailBoundAlign() {
        if (getIsFlagLabel()) {
            RectF rect = new RectF(0, 0, getLabelWidth(), getLabelHeight());

            float tailLength = getTailLength();
            switch (getTailDirection()) {
                case Up:
                    if (tailLength < rect.bottom) {
                        rect.bottom = tailLength;
                    }
                    break;

                case Down:
                    if (tailLength < rect.bottom) {
                        rect.top = rect.bottom - tailLength;
                    }
                    break;

                case Left:
                    if (tailLength < rect.right) {
                        rect.right = tailLength;
                    }
                    break;

                case Right:
                    if (tailLength < rect.right) {
                        rect.left = rect.right - tailLength;
                    }
                    break;
            }
            return rect;
        }
        return null;
    }

    public static final DzProperty pHorOffset = new DzProperty(LabelControl.class, "printHorOffset;horizontalOffset",
            0.0D, 4098);

    public float getHorizontalOffset() {
        return getFloat(pHorOffset);
    }

    // Converts the offset to printer dots and rounds by adding 0.5 before truncating, e.g. 11.6
    // dots becomes 12 and 11.4 becomes 11; getVerticalOffsetPrinter does the same.
    public int getHorizontalOffsetPrinter() {
        return (int) (getEnvironmentManager().MM2Printer(getHorizontalOffset()) + 0.5);
    }

    public boolean setHorizontalOffset(float value) {
        return setFloat(pHorOffset, value);
    }

    public boolean setHorizontalOffset(double value) {
        return setFloat(pHorOffset, value);
    }

    public static final DzProperty pVerOffset = new DzProperty(LabelControl.class, "printVerOffset;verticalOffset",
            0.0D, 4098);

    public float getVerticalOffset() {
        return getFloat(pVerOffset);
    }

    public int getVerticalOffsetPrinter() {
        return (int) (getEnvironmentManager().MM2Printer(getVerticalOffset()) + 0.5);
    }

    public boolean setVerticalOffset(float value) {
        return setFloat(pVerOffset, value);
    }

    public boolean setVerticalOffset(double value) {
        return setFloat(pVerOffset, value);
    }

    public static final DzProperty pHorFlip = new DzProperty(LabelControl.class, "horFlip",
            false, 4097);

    public boolean setHorFlip(boolean value) {
        return setBoolean(pHorFlip, value);
    }

    public boolean getHorFlip() {
        return getBoolean(pHorFlip);
    }

    // Excluded from serialization by needSerialize, so this setting exists only in memory.
    public static final DzProperty pRepeatRemind = new DzProperty(LabelControl.class, "repeatRemind",
            false, 4097);

    public boolean setRepeatRemind(boolean value) {
        return setBoolean(pRepeatRemind, value);
    }

    public boolean getRepeatRemind() {
        return getBoolean(pRepeatRemind);
    }

    public static final DzProperty pBackground = new DzProperty(LabelControl.class, "background",
            (Object) null, 4098);

    public String getBackground() {
        return (String) getValue(pBackground);
    }

    // Stores the label file's base name followed by the image's save name, so the background is a
    // file next to the label that collectTempFiles protects; null stores an empty string, which
    // clears the background.
    public boolean setBackground(ImageInfo value) {
        String background = (value == null) ? "" : (DzFile.fileNameWithoutExt(getFileName()) + value.mSaveName);
        return setValue(pBackground, background);
    }

    public boolean setBackground(String fileName) {
        return setBackground(fileName, false);
    }

    // An empty name or a failed image load returns false and leaves the current background
    // untouched; isFromScratch builds the image info directly from the file instead of going
    // through loadBackgroundFromAlbum.
    public boolean setBackground(String fileName, boolean isFromScratch) {
        if (DzString.isEmpty(fileName)) {
            return false;
        }
        ImageInfo image = null;
        if (isFromScratch) {
            image = ImageInfo.getImageInfo(null, null, fileName);
        } else {
            image = loadBackgroundFromAlbum(fileName);
        }
        if (image == null) {
            return false;
        }
        setBackground(image);
        return true;
    }

    public boolean setBackground(Uri uri) {
        ImageInfo image = loadBackgroundFromAlbum(uri);

        if (image == null) {
            return false;
        }
        setBackground(image);
        return true;
    }

    public String getBorder() {
        return (String) getValue(pBorder);
    }

    public float getBorderScale() {
        return getFloat(pBorderScale);
    }

    public boolean setBorderScale(float value) {
        return setFloat(pBorderScale, value);
    }

    // Empty input clears the border; a missing source returns false. Otherwise the source is
    // copied into a new numbered temp file whose extension gets a "_dtmp" suffix (an existing
    // suffix is stripped first so it is not doubled), and only the copy's file name is stored; a
    // .svg source thus ends in "svg_dtmp", which drawBorder tests for.
    public boolean setBorder(String fileName) {
        if (DzString.isEmpty(fileName)) {
            return setValue(pBorder, "");
        }
        if (!DzFile.exists(fileName)) {
            return false;
        }
        String extName = DzFile.getExtName(fileName);
        extName = DzString.removeTailIf(extName, "_dtmp");
        String dstFileName = getTempFile(extName + "_dtmp");
        DzFile.copy(fileName, dstFileName);
        return setValue(pBorder, DzFile.getFileName(dstFileName));
    }

    // Plain field, not a property, so it is never saved; when set, non-print drawing rotates the
    // canvas by the label orientation's value about the canvas centre.
    private boolean mRotatePreview = false;

    public void setRotatePreview(boolean isRotate) {
        mRotatePreview = isRotate;
    }

    public boolean getRotatePreview() {
        return mRotatePreview;
    }

    // Stores only the file name; the data file itself lives in FilePathManager.sDataPath, where
    // loadData copies it and where endLoad and serializeProperty look for it.
    public static final DzProperty pDataFile = new DzProperty(LabelControl.class, "dataFile",
            null, 4194);

    public String getDataFile() {
        return getString(pDataFile);
    }

    // Empty input clears the name and removes the sheet and page number, returning false only when
    // clearing the name fails. A non-empty name is stored, the file is loaded synchronously and
    // set as the sheet; the method returns true even when loading yields null, which clears the
    // sheet.
    public boolean setDataFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            if (!setString(pDataFile, null)) {
                return false;
            }
            removeProperty(pDataSheet);
            removeProperty(pCurrPageNo);
            return true;
        }

        setString(pDataFile, DzFile.getFileName(fileName));
        DataInfo dataInfo = loadData(fileName, true);
        setDataSheet(dataInfo);

        return true;
    }

    public interface OnSetDataFileListener {
        void onResult(boolean isSuccess);
    }

    // Same steps as setDataFile(String), but the outcome goes to the optional listener; on load it
    // reports whatever setDataSheet returns.
    public void setDataFile(String fileName, OnSetDataFileListener listener) {
        if (TextUtils.isEmpty(fileName)) {
            if (!setString(pDataFile, null)) {
                if (listener != null) {
                    listener.onResult(false);
                }
                return;
            }
            removeProperty(pDataSheet);
            removeProperty(pCurrPageNo);
            if (listener != null) {
                listener.onResult(true);
            }
            return;
        }

        setString(pDataFile, DzFile.getFileName(fileName));
        DataInfo dataInfo = loadData(fileName, true);
        if (listener != null) {
            listener.onResult(setDataSheet(dataInfo));
        }
    }

    // At runtime holds a DataInfo, while the file stores only its sheet ID (see
    // serializeProperty); endLoad reads that ID as a string and replaces it with the loaded
    // DataInfo.
    public static final DzProperty pDataSheet = new DzProperty(LabelControl.class, "dataSheet",
            (Object) null, 4162);

    @Override
    public DataInfo getDataSheet() {
        return getValue(pDataSheet) instanceof DataInfo ? (DataInfo) getValue(pDataSheet) : null;
    }

    // A sheet that is stored and valid resets the page to 1; a null value or a value without a
    // sheet removes the page number. onPropertyChanged then invalidates the cached page info.
    public boolean setDataSheet(DataInfo value) {
        if (!setValue(pDataSheet, value)) {
            return false;
        }
        if (value == null || value.mSheet == null) {
            removeProperty(pCurrPageNo);
        } else {
            value.mSheet.getRowCount();
            setCurrPageNo(1); // 从第一个开始
        }
        return true;
    }

    // One-based row position into the data sheet, shared by getShownText, getShownImage and
    // getPageInfo.
    public static final DzProperty pCurrPageNo = new DzProperty(LabelControl.class, "currPageNo;currentPageNumber",
            1, 4162);

    public int getCurrPageNo() {
        return getInteger(pCurrPageNo);
    }

    public boolean setCurrPageNo(int value) {
        return setInteger(pCurrPageNo, value);
    }

    // A zero step is a no-op returning true. With a valid data sheet the new page is clamped to 1
    // through getShownMaxPageNo, e.g. page 3 with step +5 and 6 pages lands on 6, and a successful
    // set makes the result true even if the inherited step did not.
    @Override
    public boolean diffCurrPageNo(int diff) {
        if (diff == 0)
            return true;
        boolean result = super.diffCurrPageNo(diff);
        // 如果有数据源，则尝试更新数据源
        if (hasDataFile(true)) {
            getDataSheet();
            int pageNo = diff + getCurrPageNo();

            if (pageNo < 1) {
                pageNo = 1;
            } else if (pageNo > getShownMaxPageNo()) {
                pageNo = getShownMaxPageNo();
            }
            if (setCurrPageNo(pageNo)) {
                result = true;
            }
        }
        return result;
    }

    //判断是否需要启动横排
    public boolean defaultHorizontalLayout() {
        // True when the width is more than 1.6 times the height, e.g. 50 x 30 gives 1.67;
        // defaultVerticallayout applies the same ratio the other way round.
        if (getLabelWidth() / getLabelHeight() > 1.6) {
            return true;
        }
        return false;
    }

    //判断是否需要启动竖排
    public boolean defaultVerticallayout() {
        if (getLabelHeight() / getLabelWidth() > 1.6) {
            return true;
        }
        return false;
    }

    // Redefines the inherited lock-movement property for this class; endInit moves the value onto
    // the children and removes it for files older than 1.3.
    public static final DzProperty pLockMovement = new DzProperty(LabelControl.class, 66,
            ContainerControl.pLockMovement);

    // Selection is cleared first so the selection manager keeps no references to children that are
    // about to be removed.
    @Override
    public void removeChildren() {
        clearSelection();
        super.removeChildren();
    }

    public boolean isMultiRowPrint() {
        return getMirrorMode() == MirrorMode.Syntropy
                && getMultiRowPrint();
    }

    // Number of data rows consumed per printed page: 1 unless multi-row printing is on; then the
    // highest child mirror index plus 1, or plus 2 for LT2RB, or columns times rows for Syntropy.
    // Example: a 2 x 3 Syntropy grid gives 6; LT2RB with all mirror indexes 0 gives 2.
    public int getEachPageNum() {
        int pageNum = 1;
        if (getMultiRowPrint()) {
            int maxIndex = getChildMaxMirrorIndex();
            pageNum = maxIndex + 1;
            switch (getMirrorMode()) {
                case LT2RB:
                    pageNum = maxIndex + 2;
                    break;
                case Syntropy:
                    int colNum = getMirrorColCount();
                    int rowNum = getMirrorRowCount();
                    pageNum = colNum * rowNum;
                    break;
            }
        }
        return pageNum;
    }

    // Highest mirror index over the direct children that are controls; 0 when there are none.
    private int getChildMaxMirrorIndex() {
        List<Object> objectList = getChildren().getItems();
        int maxIndex = 0;

        if (objectList != null && objectList.size() > 0) {
            for (Object object : objectList) {
                if (!(object instanceof BaseControl)) {
                    continue;
                }
                maxIndex = Math.max(((BaseControl) object).getMirrorIndex(), maxIndex);
            }
        }
        return maxIndex;
    }

    // Pages needed to show every data row, rounded up: 10 rows at 6 rows per page gives 2. Without
    // a valid sheet the answer is 1, and a per-page count of 0 falls back to the raw row count.
    public int getShownMaxPageNo() {
        if (!hasDataFile(true)) {
            return 1;
        }
        DataInfo info = getDataSheet();
        if (info == null) {
            return 1;
        }
        double pageNumPerSheet = getEachPageNum();
        if (pageNumPerSheet > 0) {
            return (int) Math.ceil(info.mSheet.getRowCount() / pageNumPerSheet);
        }
        return info.mSheet.getRowCount();
    }

    // The parent is captured before removal because the removed item can no longer report it. If
    // nothing remains selected, the parent's last child is selected, or the parent itself when it
    // is a nested container left empty; the label itself is never selected here.
    public void removeSelected() {
        SelectionManager sm = getSelectionManager();
        if (sm == null) {
            return;
        }
        BaseControl item = sm.getFirstItem();
        if (item == null) {
            return;
        }
        ContainerControl parent = item.getParent();
        if (parent == null) {
            parent = this;
        }

        sm.removeSelected();
        if (sm.isSelectedEmpty()) {
            item = parent.getLastChild();
            if (item != null) {
                sm.selectItem(item);
            } else if (parent != this) {
                sm.selectItem(parent);
            }
        }
    }

    public void selectChild(BaseControl child) {
        if (child == null) {
            clearSelection();
        } else {
            getSelectionManager().selectItem(child);
        }
    }

    public void clearSelection() {
        getSelectionManager().unselectAll();
    }

    // Absolute path of the label file; getFilePath, getTempFile, listTempFiles and the save
    // rollback all depend on it.
    protected String mFileName = null;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFilePath() {
        return DzFile.getFilePath(mFileName);
    }

    // Only String, Bitmap, Drawable or null values are accepted; other types return without any
    // change or notification. Keys are normalised with DzString.toKey so lookups in getShownText
    // and getShownImage, which normalise the same way, match regardless of spelling.
    public LabelControl addDataValue(String key, Object value) {
        if (value != null && !(value instanceof String) && !(value instanceof Bitmap) && !(value instanceof Drawable)) {
            return this;
        }
        if (mDataValues == null) {
            mDataValues = new HashMap<String, Object>();
        }
        key = DzString.toKey(key);
        mDataValues.put(key, value);
        onEnvironmentChanged();
        return this;
    }

    // Merges into the existing map, creating it if needed; unlike setDataValues, null values are
    // skipped here. onEnvironmentChanged runs even when the input is null and a map already
    // exists.
    public LabelControl addDataValues(Map<String, String> dataValues) {
        if (dataValues == null) {
            if (mDataValues == null) {
                return this;
            }
        } else {
            if (mDataValues == null) {
                mDataValues = new HashMap<String, Object>(dataValues.size());
            }
            Map<String, Object> filterValues = new HashMap<String, Object>();
            for (Map.Entry<String, String> kvp : dataValues.entrySet()) {
                String key = kvp.getKey();
                Object value = kvp.getValue();
                if (value != null && !(value instanceof String) && !(value instanceof Bitmap) && !(value instanceof Drawable)) {
                    continue;
                }
                if (value != null) {
                    key = DzString.toKey(key);
                    filterValues.put(key, value);
                }
            }
            if (filterValues.size() > 0) {
                mDataValues.putAll(filterValues);
            }
        }
        onEnvironmentChanged();
        return this;
    }

    // Replaces the whole map; a null input drops it, so hasDataValues turns false. Null values are
    // kept as keys, which makes getShownText return "" for them instead of falling back to bracket
    // expansion.
    public LabelControl setDataValues(Map<String, String> dataValues) {
        if (dataValues == null) {
            if (mDataValues == null) {
                return this;
            } else {
                mDataValues = null;
            }
        } else {
            mDataValues = new HashMap<String, Object>(dataValues.size());
            for (Map.Entry<String, String> kvp : dataValues.entrySet()) {
                String key = kvp.getKey();
                Object value = kvp.getValue();
                if (value != null && !(value instanceof String) && !(value instanceof Bitmap) && !(value instanceof Drawable)) {
                    continue;
                }
                key = DzString.toKey(key);
                mDataValues.put(key, value);
            }
        }

        onEnvironmentChanged();
        return this;
    }

    public LabelControl clearDataValues() {
        return setDataValues((Map<String, String>) null);
    }

    // drawContent draws the alignment grid only while this is CellAlignment in the editor.
    public LabelView.OperationMode operationMode;

    public void setOperationMode(LabelView.OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public LabelView.OperationMode getOperationMode() {
        return this.operationMode;
    }

    // Sentinel meaning "page info not yet computed"; getPageInfo compares against it by identity,
    // so it must be this exact instance.
    public static final PageInfo sDummyPageInfo = new PageInfo(null, 0, 0);

    public static final DzProperty pPageInfo = new DzProperty(LabelControl.class, "pageInfo",
            LabelControl.sDummyPageInfo, 1);

    // Computed lazily and cached in the property until refreshPageInfo resets it. With a data file
    // name: a missing DataInfo gives pages 1 to 1, a DataInfo without a sheet gives null, and a
    // sheet with content ranges from the current page (when above 1) to the page count, e.g.
    // current page 3 of 5 gives 3 to 5. Without a data file the inherited page info is used.
    @Override
    public PageInfo getPageInfo() {
        PageInfo pageInfo = (PageInfo) getValue(pPageInfo);

        if (pageInfo == LabelControl.sDummyPageInfo) {
            if (hasDataFile(false)) {
                DataInfo info = getDataSheet();
                if (info != null) {
                    if (info.mSheet == null) {
                        pageInfo = null;
                    } else {
                        boolean random = info.mSheet.hasContent();
                        int minPageNo = random && getCurrPageNo() > 1 ? getCurrPageNo() : 1;
                        int maxPageNo = random && getShownMaxPageNo() > 1 ? getShownMaxPageNo() : 1;
                        pageInfo = new PageInfo(this, minPageNo, maxPageNo);
                    }
                } else {
                    pageInfo = new PageInfo(this, 1, 1);
                }
            } else {
                pageInfo = super.getPageInfo();
            }
            setValue(pPageInfo, pageInfo);
        }
        return pageInfo;
    }

    // Resets the cache to the sentinel; onPropertyChanged calls it whenever the data file, sheet
    // or current page changes.
    @Override
    public void refreshPageInfo() {
        setValue(pPageInfo, LabelControl.sDummyPageInfo);
    }

    // Null means no map was supplied; getShownText and getShownImage consult it only when no valid
    // data sheet applies.
    protected Map<String, Object> mDataValues;

    public boolean hasDataValues() {
        return mDataValues != null;
    }

    // With check the loaded sheet must exist; without it only a stored data file name is required,
    // which can be true while loading has failed.
    public boolean hasDataFile(boolean check) {
        if (check) {
            DataInfo info = getDataSheet();
            return info != null && info.mSheet != null;
        } else {
            return !TextUtils.isEmpty(getDataFile());
        }
    }

    public boolean isValidDataFile() {
        DataInfo info = getDataSheet();
        return info != null && info.mSheet != null;
    }

    // Returns a 1-based column or 0. The tid is a hint honoured only when the header at that
    // position matches dataName ignoring case; otherwise headers are searched by name. Example:
    // headers [Name, Price] with tid 2 and "price" gives 2, and tid 1 with "price" falls back to
    // the search and also gives 2.
    @Override
    public int getDataColumn(int tid, String dataName) {
        DataInfo info = getDataSheet();
        if (info != null && info.mSheet != null) {
            if (tid > 0 && tid <= info.mSheet.headers.size()
                    && DzString.compareToIgnoreCase(info.mSheet.headers.get(tid - 1), dataName) == 0) {
                return tid;
            }
            if (!TextUtils.isEmpty(dataName)) {
                int count = info.mSheet.headers.size();
                for (int i = 0; i < count; i++) {
                    if (DzString.compareToIgnoreCase(info.mSheet.headers.get(i), dataName) == 0) {
                        return i + 1;
                    }
                }
            }
        }
        return 0;
    }

    //添加数据列名称ID，模板中增加与否，模板读取前后的不同而处理不同的方法，老模板只存有列名，新模板存入列ID，根据列ID获取当前模板中该列的列名，可以区分外文版中多语言的不同
    public String getShownDataColumnNameString(String context) {
        if (TextUtils.isEmpty(context)) {
            return null;
        }
        // Quick exit: with none of the three opening brackets present, no rewriting is needed.
        if (context.indexOf('[') < 0
                && context.indexOf('\uff3b') < 0
                && context.indexOf('\u3010') < 0) {
            return context;
        }
        context = context.replace("\\n", "\n");
        String result = null;
        for (int s = 0; s < context.length(); ) {
            List<Integer> indexList = new ArrayList<Integer>();

            /********************** check index from EnglishSet **********************/

            int start = context.indexOf('[', s);
            if (start >= 0) {
                indexList.add(start);
            }

            /********************** check index from FengWen **********************/

            int start1 = context.indexOf('\uff3b', s);
            if (start1 >= 0) {
                indexList.add(start1);
            }

            /********************** check index from HeiCuWen **********************/

            int start2 = context.indexOf('\u3010', s);
            if (start2 >= 0) {
                indexList.add(start2);
            }

            /********************** check index from smallest **********************/

            if (indexList.size() <= 0) {
                return result + context.substring(s);
            }
            try {
                int smallStart = Collections.min(indexList);
                int end = start < 0 ? -1 : context.indexOf(']', start + 1);
                int end1 = start1 < 0 ? -1 : context.indexOf('\uff3d', start1 + 1);
                int end2 = start2 < 0 ? -1 : context.indexOf('\u3011', start2 + 1);

                /********************** find smallest from 3 set **********************/

                int smallEnd = smallStart == start ? end : (smallStart == start1 ? end1
                        : end2);

                // An opening bracket without its closing bracket ends processing: the rest is
                // appended unchanged, or null is returned when nothing has been produced yet.
                if (smallStart >= 0 && smallEnd >= 0) {
                    if (result == null) {
                        result = "";
                    }
                    result += context.substring(s, smallStart);
                    // Fullwidth commas are turned into ASCII commas so that both separate pieces
                    // inside a bracket.
                    String subActionValue = context.substring(smallStart + 1, smallEnd)
                            .replace('\uff0c', ',');
                    for (int _s = 0; _s < subActionValue.length(); ) {
                        int subEnd;
                        // find action set action
                        String smallAction, key = null;
                        // Each piece ends at the next comma or newline, whichever comes first; a
                        // comma after a newline belongs to a later piece.
                        subEnd = subActionValue.indexOf(',', _s);
                        int nextLine = subActionValue.indexOf('\n', _s);
                        if (subEnd >= 0
                                && (subEnd < nextLine || nextLine < 0)) {// 有action
                            smallAction = subActionValue.substring(_s, subEnd);
                            subEnd += 1;
                        } else {// 没有action
                            if (nextLine >= 0) {
                                smallAction = subActionValue.substring(_s, nextLine);
                                subEnd = nextLine + 1;
                            } else {
                                smallAction = subActionValue.substring(_s);
                                // length + 2 both ends the inner loop and can never equal nextLine
                                // + 1, which is 0 here because nextLine is -1, so no newline is
                                // appended for the final piece.
                                subEnd = subActionValue.length() + 2;
                            }
                        }
                        // getShownDataColumnNameString
                        key = getDataColumnName(smallAction);
                        // Each piece is mapped by getDataColumnName, e.g. "id=R1" on a child whose
                        // content for R1 is "Price" becomes "[Price]"; a null result keeps the
                        // piece.
                        result += key != null ? key : smallAction;
                        // True only in the newline branch, so the line break that ended the piece
                        // is restored in the output.
                        if (subEnd == nextLine + 1) {// 有\n
                            result += "\n";
                        }

                        _s = subEnd;
                    }
                    s = smallEnd + 1;
                } else {
                    if (result == null) {
                        return null;
                    }
                    return result + context.substring(s);
                }

            } catch (Throwable e) {
                e.printStackTrace();
                return result;
            }
        }
        return result;
    }

    // 老版本存储数据只存数据中的列Id，故而检索时获取当前模板中该列的数据ID，然后根据ID检索，兼容老版本
    public String getShownText(int tid, String dataName, int rowIndex, int columnIndex) {

        // 判断数据是来自于Excel还是来手工输入的

        DataInfo info;
        // A negative tid bypasses the data sheet, so only the data map or bracket expansion can
        // supply text.
        if (tid < 0) {
            info = null;
        } else {
            info = getDataSheet();
        }
        if (info != null && info.mSheet != null) {
            // The row comes from the current page plus the environment's AdditionalSteps.
            int rowId = getCurrPageNo() + getEnvironmentManager().AdditionalSteps;
            //重复打印
            if (getMultiRowPrint()) {
                // With multi-row printing each page consumes getEachPageNum rows: page 2 with 6
                // rows per page, rowIndex 3 and columnIndex 0 reads row (2 - 1) * 6 + 3 + 1 + 0 =
                // 10.
                rowId = (rowId - 1) * getEachPageNum() + rowIndex + 1 + columnIndex;
            }
            String result;
            if (info.mSheet.hasImage(getDataColumn(tid, dataName))) {
                result = info.mSheet.getImage(rowId, getDataColumn(tid, dataName));
            } else {
                result = info.mSheet.getText(rowId, getDataColumn(tid, dataName));
            }
            // A cell with no value is expanded as bracketed text with tid 0, so "[A,B]" becomes
            // the values of A and B concatenated; noNull turns a final null into "".
            result = result == null ? getCombineText(0, dataName, rowIndex, columnIndex) : result;
            return DzString.noNull(result);
        } else if (mDataValues != null) {
            String key = DzString.toKey(dataName);
            if (!mDataValues.containsKey(key)) {
                // A name missing from the map is expanded with tid -1 so nested lookups stay on
                // the map; callers with a negative tid can still receive null.
                String result = getCombineText(-1, dataName, rowIndex, columnIndex);
                return tid >= 0 ? DzString.noNull(result) : result;
            }
            Object res = mDataValues.get(key);
            // Present keys whose value is not a String, including Bitmap, Drawable and null, show
            // as empty text.
            return res instanceof String ? (String) res : "";
        } else {
            return getCombineText(0, dataName, rowIndex, columnIndex);
        }
    }

    // Sheet images are returned as the sheet's image directory plus the cell value, or "" when the
    // cell is empty. From the map, a missing key gives null, a null value gives "", and any other
    // value, such as a Bitmap or Drawable, is returned as is. With neither source the result is
    // null.
    public Object getShownImage(int tid, String dataName) {

        DataInfo info;
        if (tid < 0) {
            info = null;
        } else {
            info = getDataSheet();
        }
        if (info != null && info.mSheet != null) {
            int rowId = getCurrPageNo() + getEnvironmentManager().AdditionalSteps;

            String result = info.mSheet.getImage(rowId, getDataColumn(tid, dataName));
            if (TextUtils.isEmpty(result)) {
                result = "";
            } else {
                result = info.mImagePath + result;
            }
            return result;
        } else if (mDataValues != null) {
            String key = DzString.toKey(dataName);
            if (!mDataValues.containsKey(key)) {
                return null;
            }
            Object obj = mDataValues.get(key);
            return obj != null ? obj : "";
        } else {
            return null;
        }
    }

    // Returns only the text that has brackets around the data names; null otherwise.
    protected String getCombineText(int tid, String context, int rowIndex, int columnIndex) {
        // Same bracket scan as getShownDataColumnNameString, but each trimmed piece is resolved
        // through getShownText, e.g. "Price: [Price]" with 9.5 in the row gives "Price: 9.5". Text
        // without an opening bracket returns null, which is what lets getShownText stop recursing
        // for plain names.
        if (TextUtils.isEmpty(context)) {
            return null;
        }
        if (context.indexOf('[') < 0
                && context.indexOf('\uff3b') < 0
                && context.indexOf('\u3010') < 0) {
            return null;
        }
        context = context.replace("\\n", "\n");
        String result = null;
        for (int s = 0; s < context.length(); ) {
            List<Integer> indexList = new ArrayList<Integer>();

            /********************** check index from EnglishSet **********************/

            int start = context.indexOf('[', s);
            if (start >= 0) {
                indexList.add(start);
            }

            /********************** check index from FengWen **********************/

            int start1 = context.indexOf('\uff3b', s);
            if (start1 >= 0) {
                indexList.add(start1);
            }

            /********************** check index from HeiCuWen **********************/

            int start2 = context.indexOf('\u3010', s);
            if (start2 >= 0) {
                indexList.add(start2);
            }

            /********************** check index from smallest **********************/

            if (indexList.size() <= 0) {
                return result + context.substring(s);
            }
            int smallStart = Collections.min(indexList);
            int end = start < 0 ? -1 : context.indexOf(']', start + 1);
            int end1 = start1 < 0 ? -1 : context.indexOf('\uff3d', start1 + 1);
            int end2 = start2 < 0 ? -1 : context.indexOf('\u3011', start2 + 1);

            /********************** find smallest from 3 set **********************/

            int smallEnd = smallStart == start ? end : (smallStart == start1 ? end1
                    : end2);

            if (smallStart >= 0 && smallEnd >= 0) {
                if (result == null) {
                    result = "";
                }
                result += context.substring(s, smallStart);
                String subActionValue = context.substring(smallStart + 1, smallEnd)
                        .replace('\uff0c', ',');
                for (int _s = 0; _s < subActionValue.length(); ) {
                    int subEnd;
                    // find action set action
                    String smallAction, key = null;
                    subEnd = subActionValue.indexOf(',', _s);
                    int nextLine = subActionValue.indexOf('\n', _s);
                    if (subEnd >= 0
                            && (subEnd < nextLine || nextLine < 0)) {// 有action
                        smallAction = subActionValue.substring(_s, subEnd);
                        subEnd += 1;
                    } else {// 没有action
                        if (nextLine >= 0) {
                            smallAction = subActionValue.substring(_s, nextLine);
                            subEnd = nextLine + 1;
                        } else {
                            smallAction = subActionValue.substring(_s);
                            subEnd = subActionValue.length() + 2;
                        }
                    }

                    // getShownText
                    key = getShownText(tid,
                            smallAction.trim(), rowIndex, columnIndex);
                    // A null lookup keeps the raw piece, and multiple pieces are concatenated
                    // without separators.
                    result += key != null ? key : smallAction;
                    if (subEnd == nextLine + 1) {// 有\n
                        result += "\n";
                    }

                    _s = subEnd;
                }
                s = smallEnd + 1;
            } else {
                if (result == null) {
                    return null;
                }
                return result + context.substring(s);
            }
        }
        return result;
    }
    //添加数据列名称ID，比如查找等Senond（秒），当这个同时也是模板中的其他列名时，如果不指定扩大搜寻范围，很可能会找到第一个含有Second字段的列名，而这一列很有可能是随机秒

    /**
     * @param dataColumn 列名ID字符串
     * @return 对应模板中的列名字符串
     */
    protected String getDataColumnName(String dataColumn) {
        // Maps a "type=id" piece to a column name through the first direct child reporting that
        // content ID: type "id" gives "[content]", "value" gives "[]" followed by the content, any
        // other type gives "[]". A piece without "=" is re-wrapped as "[piece]"; an empty ID, no
        // match or a label without children returns the piece unchanged.
        List<Object> contentObjects = getChildren().getItems();
        if (contentObjects == null || contentObjects.size() <= 0) {
            return dataColumn;
        }
        String[] dataStings = DzString.split(dataColumn, "=");//防止导入老版本未添加字段ID打印，兼容性判断
        if (dataStings == null || dataStings.length <= 1) {
            return "[" + dataColumn + "]";
        }
        String type = dataStings[0];
        String RDId = dataStings[1];
        if (DzString.isEmpty(RDId)) {
            return dataColumn;
        }
        for (BaseControl control : (List<BaseControl>) (List) contentObjects) {
            if (control.hasContentId(RDId)) {
                String content = control.getContentById(RDId);
                if (DzString.equals(type, "id")) {
                    return "[" + content + "]";
                } else if (DzString.equals(type, "value")) {
                    return "[]" + content;
                } else {
                    return "[]";
                }
            }
        }
        return dataColumn;
    }

    // Records which controls use which data names. With a valid sheet, a resolved column records
    // its header; with a map, an existing key records the text. Otherwise text without "[" counts
    // as one name, and each ASCII-bracketed group is split at commas and newlines into trimmed
    // names, e.g. "[A, B]" records A and B.
    @Override
    public void collectDataNames(BaseControl control, int tid, String context, Map<String, UsedDataNameInfo> results) {
        DataInfo info;
        if (tid < 0) {
            info = null;
        } else {
            info = getDataSheet();
        }
        int col = info != null && info.mSheet != null ? getDataColumn(tid, context) : 0;
        if (info != null && info.mSheet != null) {
            if (col > 0) {
                addUsedDataName(results, control, info.mSheet.headers.get(col - 1));
                return;
            }
        } else if (mDataValues != null) {
            String key = DzString.toKey(context);
            if (mDataValues.containsKey(key)) {
                addUsedDataName(results, control, context);
                return;
            }
        }
        if (TextUtils.isEmpty(context)) {
            return;
        } else if (context.indexOf('[') < 0) {
            addUsedDataName(results, control, context);
            return;
        }
        for (int s = 0; s < context.length(); ) {
            int start = context.indexOf('[', s);
            int end = start < 0 ? -1 : context.indexOf(']', start + 1);
            if (start < 0 || end < 0) {
                break;
            }
            String subActionValue = context.substring(start + 1, end)
                    .replace('\uff0c', ',');
            for (int _s = 0; _s < subActionValue.length();) {
                int subEnd = subActionValue.indexOf(',', _s);
                int nextLine = subActionValue.indexOf('\n', _s);
                String smallAction;
                if (subEnd >= 0 && (subEnd < nextLine || nextLine < 0)) {// 有action
                    smallAction = subActionValue.substring(_s, subEnd);
                    subEnd += 1;
                } else {// 没有action
                    if (nextLine >= 0) {
                        smallAction = subActionValue.substring(_s, nextLine);
                        subEnd = nextLine + 1;
                    } else {
                        smallAction = subActionValue.substring(_s);
                        subEnd = subActionValue.length() + 2;
                    }
                }
                smallAction = smallAction.trim();
                addUsedDataName(results, control, smallAction);
                _s = subEnd;
            }
            s = end + 1;
        }
    }

    // Snapshot of the mirror settings and label size; drawSyntorpyMirror reads the root
    // container's copy to size the grid cells.
    public MirrorInfo getMirrorInfo() {
        MirrorInfo mirrorInfo = new MirrorInfo();
        mirrorInfo.setMirrorMode(getMirrorMode());
        mirrorInfo.setMirrorRowCount(getMirrorRowCount());
        mirrorInfo.setMirrorColCount(getMirrorColCount());
        mirrorInfo.setMirrorRowGap(getMirrorRowGap());
        mirrorInfo.setMirrorColGap(getMirrorColGap());
        mirrorInfo.setMultiRowPrint(getMultiRowPrint());
        mirrorInfo.setLabelWidth(getLabelWidth());
        mirrorInfo.setLabelHeight(getLabelHeight());
        return mirrorInfo;
    }

    // Names are grouped by their normalised key; the first spelling seen is kept and later
    // controls are added to its entry.
    protected static void addUsedDataName(Map<String, UsedDataNameInfo> dataNameInfos, BaseControl control,
                                          String name) {
        String key = DzString.toKey(name);
        if (dataNameInfos.containsKey(key)) {
            UsedDataNameInfo info = dataNameInfos.get(key);
            info.addUsedControl(control);
        } else {
            dataNameInfos.put(key, new UsedDataNameInfo(name, control));
        }
    }

    // LinkedHashMap keeps names in the order they were first found.
    public Map<String, UsedDataNameInfo> getUsedDataNames() {
        Map<String, UsedDataNameInfo> result = new LinkedHashMap<String, UsedDataNameInfo>();
        collectDataNames(result);
        return result;
    }

    // Builds a dot-separated chain of child indexes from the root down, e.g. second child of the
    // label then its first child gives "2.0"; the label itself gives "", null input gives null,
    // and a control missing from its parent's children gives null. The trailing dot is trimmed
    // once the top is reached.
    public String getControlPath(BaseControl control) {
        if (control == null) {
            return null;
        } else if (control == this) {
            return "";
        }
        String result = "";
        for (; ; ) {
            ContainerControl parent = control.getParent();
            if (parent == null) {
                if (!result.isEmpty()) {
                    result = result.substring(0, result.length() - 1);
                }
                break;
            }
            int index = parent.getChildren().indexOf(control);
            if (index < 0) {
                return null;
            }
            result = index + "." + result;
            control = parent;
        }
        return result;
    }

    // Inverse of getControlPath: walks the indexes from this label, returning null for a
    // non-numeric part, an out-of-range index, a non-container step or a non-control child.
    public BaseControl getControlByPath(String path) {
        BaseControl result;
        if (path == null) {
            return null;
        } else if (path.isEmpty()) {
            return this;
        }

        String[] names = DzString.split(path, '.');
        if (names == null || names.length <= 0) {
            return null;
        }

        try {
            result = this;
            for (String strIndex : names) {
                int index = Integer.parseInt(strIndex);
                if (!(result instanceof ContainerControl)) {
                    result = null;
                    break;
                }
                DzChildren children = ((ContainerControl) result).getChildren();
                if (index < 0 || index >= children.size()) {
                    result = null;
                    break;
                }
                Object child = children.get(index);
                if (!(child instanceof BaseControl)) {
                    result = null;
                    break;
                }
                result = (BaseControl) child;
            }
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

    // Returns the label path with its extension replaced by "." + n + extension, using the first n
    // from 1 not already taken by a temp file; an extension without a leading dot gets one.
    // Example: with ABC.1.png present, ABC.2 plus the extension is returned. Only the part before
    // the last extension is compared, so ABC.1 blocks 1 for every extension.
    @Override
    public String getTempFile(String extName) {
        if (extName == null) {
            return null;
        } else if (!extName.isEmpty() && extName.charAt(0) != '.') {
            extName = "." + extName;
        }
        ArrayList<String> tempFiles = listTempFiles();
        Map<String, String> tempFileMap = new HashMap<String, String>();
        if (tempFiles != null && tempFiles.size() > 0) {
            for (String fName : tempFiles) {
                tempFileMap.put(DzString.toKey(DzFile.fileNameWithoutExt(fName)), null);
            }
        }
        String key = DzString.toKey(DzFile.fileNameWithoutExt(mFileName));
        for (int i = 1; ; ++i) {
            if (tempFileMap.containsKey(key + "." + i)) {
                continue;
            } else {
                return DzFile.fileNameWithNewExt(mFileName, "." + i + extName);
            }
        }
    }

    // Runs on the main handler 100 ms later. If the label file exists it is loaded and its
    // unreferenced temp files are deleted; if it is gone and has the label extension, every file
    // named base.* in its directory is deleted and matching ImageBuffer entries are evicted.
    public static void deleteTempFiles(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        DzHandler.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (DzFile.exists(fileName)) {
                    LabelControl label = LabelControl
                            .load(fileName, EnvironmentManager.sGlobalEnvironmentManager);
                    if (label != null) {
                        label.deleteTempFiles();
                    }
                } else if (LabelControl.ExtName.equalsIgnoreCase(DzFile
                        .getExtName(fileName))) {
                    DzFile.deleteFiles(DzFile.getFilePath(fileName),
                            DzFile.fileNameWithoutExt(fileName) + ".*");
                    //删除临时文件的得时候，一时也删除ImageBuffer中的文件
                    ImageBuffer.getDefaultImageBuffer().removeByMatchFileName(
                            DzFile.getFilePath(fileName) + DzFile.fileNameWithoutExt(fileName));
                }
            }
        }, 100);
    }


    // Collects the names still referenced by this label and its children, then deletes every other
    // numbered temp file and evicts its ImageBuffer entries; both sides are compared through
    // DzString.toKey.
    @Override
    public void deleteTempFiles() {
        Map<String, String> reserveFiles = new HashMap<String, String>();
        collectTempFiles(reserveFiles);

        ArrayList<String> tempFiles = listTempFiles();
        if (tempFiles != null && tempFiles.size() > 0) {
            String filePath = DzFile.getFilePath(mFileName);
            for (String fName : tempFiles) {
                if (!reserveFiles.containsKey(DzString.toKey(fName))) {
                    DzFile.delete(filePath + fName);
                    //删除临时文件的得时候，一时也删除ImageBuffer中的文件
                    ImageBuffer.getDefaultImageBuffer().
                            removeByMatchFileName(filePath + DzFile.fileNameWithoutExt(fName));

                }
            }
        }
    }

    // The pattern base.*.* matches numbered temp files such as ABC.1.png but not the label file
    // ABC.wdfx itself.
    protected ArrayList<String> listTempFiles() {
        return DzFile.listFilesWithPattern(DzFile.getFilePath(mFileName), DzFile.fileNameWithoutExt(mFileName) + ".*.*");
    }

    // Adds the background and border file names to the inherited set, so deleteTempFiles keeps
    // them.
    @Override
    protected void collectTempFiles(Map<String, String> tempFiles) {
        super.collectTempFiles(tempFiles);
        // 背景
        if (getValue(pBackground) instanceof String) {
            String background = getBackground();
            if (!TextUtils.isEmpty(background)) {
                tempFiles.put(DzString.toKey(background), background);
            }
        }
        // 边框
        if (getValue(pBorder) instanceof String) {
            String border = getBorder();
            if (!TextUtils.isEmpty(border)) {
                tempFiles.put(DzString.toKey(border), border);
            }
        }
    }

    // Resolves embedded background and border content (the border rasterised at the label's
    // display size in the current draw colour) and the embedded data file into the data directory,
    // then replaces the stored sheet ID with a freshly loaded DataInfo. The result is true if any
    // step reports a change.
    @Override
    protected boolean endLoad() {
        boolean result = resolveEmbeddedImage(pBackground);
        if (resolveEmbeddedImage(pBorder, (int) getWidthPx(),
                (int) getHeightPx(), drawColor())) {
            result = true;
        }
        if (resolveEmbeddedContent(pDataFile, FilePathManager.sDataPath)) {
            result = true;
        }
        if (hasDataFile(false)) {
            String fileName = getDataFile();
            String path = FilePathManager.sDataPath;
            // At this point the property still holds the sheet ID string read from the file, so it
            // must be read before setValue replaces it.
            String sheetId = getString(pDataSheet);
            setValue(pDataSheet, loadData(path, fileName, sheetId, true));
        } else {
            setValue(pDataSheet, null);
        }

        // The inherited endLoad is repeated while it reports changes, at most five passes.
        for (int i = 0; i < 5; ++i) {
            if (super.endLoad()) {
                result = true;
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPropertyChanged(DzProperty prop, Object oldValue, Object newValue, DzProvider.ChangedType type) {
        super.onPropertyChanged(prop, oldValue, newValue, type);
        if (prop == pDataFile || prop == pDataSheet || prop == pCurrPageNo) {
            refreshPageInfo();
        }
    }

    @Override
    public void onEnvironmentChanged() {
        onEnvironmentChanged(pEnvironment);
    }

    // Loads synchronously or not into the shared data directory, choosing the first sheet.
    public static DataInfo loadData(String fileName, boolean syn) {
        return loadData(
                FilePathManager.sDataPath, fileName, null, syn);
    }

    public static DataInfo loadData(String sourcePath, String fileName,
                                    boolean syn) {
        return loadData(sourcePath, fileName, null, syn);
    }

    // Puts the data file into targetPath and loads it: a bare name is read from targetPath, a file
    // already in targetPath (ignoring case) is used in place, and any other file is copied there,
    // or moved when it only differs in case. Example: "/sd/in/a.xlsx" with target "/data/" is
    // copied to "/data/a.xlsx" and images go to "/data/a.images". Copy or move failure returns
    // null, and a failed Excel load deletes the copy.
    public static DataInfo loadData(String targetPath, String fileName,
                                    String sheetId, boolean syn) {
        if (DzString.isEmpty(targetPath) || DzString.isEmpty(fileName)) {
            return null;
        }
        targetPath = DzFile.getSafePath(targetPath);

        DzFile.ensureDirExist(targetPath);
        String srcPath = DzFile.getFilePath(fileName);
        String sourceFileName = !TextUtils.isEmpty(srcPath)
                && !DzString.equalsIgnoreCase(srcPath, targetPath) ? (targetPath + DzFile
                .getFileName(fileName)) : (TextUtils.isEmpty(srcPath) ? targetPath
                + fileName
                : fileName);
        boolean removeSplt = false;
        if (!TextUtils.isEmpty(srcPath) && !DzString.equalsIgnoreCase(srcPath, targetPath)) {
            removeSplt = true;
            if (DzString.startsWithIgnoreCase(fileName, targetPath)) {
                // 把同目录的不同文件大小写取值
                DzFile.delete(sourceFileName);
                if (!DzFile.move(fileName, sourceFileName)) {
                    return null;
                }
            } else if (!DzFile.copy(fileName, sourceFileName)) {
                return null;
            }
        }
        targetPath = DzFile.getSafePath(DzFile.fileNameWithNewExt(
                sourceFileName, LabelControl.ExtImages));// 增加约定机制,将图片存储到指定的文件目录下
        DzExcel excel = DzExcel.loadFile(sourceFileName, targetPath, null,
                (int) EnvironmentManager.sGlobalEnvironmentManager.getPrinterDPI(), syn);
        if (excel == null) {
            if (removeSplt) {
                DzFile.delete(sourceFileName);
            }
            return null;
        }
        // An unknown or null sheet ID falls back to the first sheet, and the returned DataInfo
        // records the ID actually used.
        DzExcel.DzSheet sheet = excel.getSheet(sheetId);
        if (sheet == null) {
            sheet = excel.getFirstSheet();
        }
        if (sheet != null) {
            sheetId = sheet.sheetId;
        }
        return new DataInfo(DzFile.getFileName(sourceFileName), excel,
                sheet, sheetId, targetPath);
    }

    // Background and border are written either as embedded content, with the extension read after
    // stripping "_dtmp", or as the file name with "_dtmp" removed; the data file is embedded from
    // the data directory or written by name; the data sheet is written only as its sheet ID.
    @Override
    public void serializeProperty(XmlSerializer serializer, DzProperty prop, String xmlnsName) throws IOException {
        if (prop == pBackground || prop == pBorder) {
            String value;
            if (prop == pBackground) {
                value = getBackground();
            } else {
                value = getBorder();
            }
            if (getEnvironmentManager().EmbedContent) {
                value = getEmbeddedContent(getRootContainer().getFilePath() + value,
                        DzFile.getExtName(DzString.removeTailIf(value, "_dtmp")));
            } else {
                value = DzString.removeTailIf(value, "_dtmp");
            }
            DzSerializer.serializeText(serializer, prop.Name, value, xmlnsName);
        } else if (prop == pDataFile) {
            String value = getDataFile();
            if (TextUtils.isEmpty(value)) {
                value = "";
            } else if (getEnvironmentManager().EmbedContent) {
                value = getEmbeddedContent(FilePathManager.sDataPath + value, value);
            }
            DzSerializer.serializeText(serializer, prop.Name, value, xmlnsName);
        } else if (prop == pDataSheet) {
            DataInfo info = getDataSheet();
            String value = info == null ? "" : info.mSheetId;
            DzSerializer.serializeText(serializer, prop.Name, value, xmlnsName);
        } else {
            super.serializeProperty(serializer, prop, xmlnsName);
        }
    }

    // Position, alignment, printing and repeat-remind values are not written for the label.
    @Override
    protected boolean needSerialize(DzProperty prop) {
        // 去掉pX，pY，pHorAlignment，pVerAlignment，pPrinting，pRepeatRemind
        return prop != pX
                && prop != pY
                && prop != pHorAlignment
                && prop != pVerAlignment
                && prop != pPrinting
                && prop != pRepeatRemind
                && super.needSerialize(prop);
    }

    // Upgrades happen only for loaded files and before the version is stamped, so isVersionLT
    // still sees the file's own version. Files older than 1.1 map darkness 1 to 15 to 0 to 14
    // (e.g. 8 becomes 7) and speed 1 to 5 to 0 to 4, anything else to 0xFF; older than 1.4 resets
    // the mirror mode of non-flag labels; older than 1.3 moves movement locking to the children.
    @Override
    public void endInit(boolean loaded) {
        super.endInit(loaded);
        if (loaded) {
            // 旧版本模板的打印浓度、速度参数转换
            if (isVersionLT("1.1")) {
                if (containProperty(pPrintDarkness)) {
                    int printDarkness = getPrintDarkness();
                    if (printDarkness >= 1 && printDarkness <= 15) {
                        setPrintDarkness(printDarkness - 1);
                    } else {
                        setPrintDarkness(0xFF);
                    }
                }
                if (containProperty(pPrintSpeed)) {
                    int printSpeed = getPrintSpeed();
                    if (printSpeed >= 1 && printSpeed <= 5) {
                        setPrintSpeed(printSpeed - 1);
                    } else {
                        setPrintSpeed(0xFF);
                    }
                }
            }
            if (isVersionLT("1.4")) {
                if (!getIsFlagLabel()) {
                    setMirrorMode(MirrorMode.None);
                }
                if (isVersionLT("1.3")) {
                    // 锁定移动属性转移到子控件上
                    if (getLockMovement()) {
                        setLockMovementChildren(true);
                    }
                    removeProperty(pLockMovement);
                }
            }
        }
        setValue(pVersion, pVersion.DefValue);
    }

    // When nothing or only the label is hit in LT2RB mode, the point is reflected through the
    // bound centre and tested again, so the rotated copy can be picked; e.g. centre (20, 15) maps
    // (35, 5) to (5, 25). The caller's PointF is changed in place, and a child hit is reported as
    // a mirrored Inside hit.
    @Override
    public BaseControl.HitTestResult hittest(PointF location) {
        BaseControl.HitTestResult result = super.hittest(location);
        if (result == null || result.Control == this) {
            if (getMirrorMode() == MirrorMode.LT2RB) {
                RectF align = getBoundAlign();
                location.x = 2 * align.centerX() - location.x;
                location.y = 2 * align.centerY() - location.y;
                BaseControl.HitTestResult childResult = super.hittest(location);
                if (childResult != null && childResult.Control != this) {
                    result = new HitTestResult(HitTestPosition.Inside, childResult.Control, true);
                }
            }
        }
        return result;
    }

    // Drawing order matters: clip to the label, then background or white print fill, border, tail
    // overlay, grid, and finally children and mirror copies, so later layers paint over earlier
    // ones.
    @Override
    protected void drawContent(DrawParams params) {
        Path path = new Path();
        path.addRect(new RectF(0, 0, getWidthPrinter(), getHeightPrinter()), Path.Direction.CW);
        params.canvas.clipPath(path);
        if (params.drawResult == BaseControl.DrawResult.Print) {
            // 打印
            params.canvas.drawColor(Color.WHITE);
            if (EnvironmentManager.sGlobalEnvironmentManager.getPrintSeparateLine()) {
                drawSeparateLine(params);
            }
        } else {
            if (getRotatePreview()) {
                // 以中心点为中心 旋转画布 与标签保持方向一致
                params.canvas.rotate(getLabelOrientation().value(), params.width / 2.0F, params.height / 2.0F);
            }
            if (!getBackgroundPhotoFrame()) {
                drawBackgroundBitmap(params);
            }
        }
        if (EnvironmentManager.isSingleDirectionCuttingBorder) {
            drawBorder(params.canvas, true);
        } else {
            // Outside single-direction mode the border is stretched as a nine-slice image with
            // split lines at 33% and 66% of the bitmap.
            String fileName = getRootContainer().getFilePath() + getBorder();
            if (DzFile.exists(fileName)) {
                Bitmap bitmap = DzBitmap.loadFile(fileName, (int) getWidthPx(), (int) getHeightPx(), drawColor());
                if (bitmap != null) {
                    //拉伸
                    int horizontal = (int) (0.33 * bitmap.getWidth());
                    int vertical = (int) (0.33 * bitmap.getHeight());
                    int savedRight1 = (int) (bitmap.getWidth() * 0.66);
                    int savedBottom1 = (int) (bitmap.getHeight() * 0.66);
                    float min = bitmap.getWidth() / 20.0f;
                    float min1 = bitmap.getHeight() / 20.0f;
                    float minWidth = getLabelWidth();
                    float minHeight = getLabelHeight();
                    // Example: a 400 x 200 bitmap gives thresholds 20 and 10; a 15 x 30 label is
                    // below the first, so scale = min(20 / 15, 10 / 30) = 0.333; otherwise one
                    // millimetre's printer dots over 20 is used.
                    double scale = (minWidth < min || minHeight < min1) ? Math.min((double) (min / minWidth), (double) (min1 / minHeight)) : getEnvironmentManager().MM2Printer(1) / 20f;
                    drawImageResizeLabel(params.canvas, bitmap, horizontal, vertical, savedRight1, savedBottom1, scale, true);
                }
            }
        }
        if (getIsFlagLabel() && params.drawResult == DrawResult.Editor) {
            drawTailRect(params);
        }
        //网格——标签元素对齐操作时使用
        if (EnvironmentManager.sGlobalEnvironmentManager.getSupportGrid() && getOperationMode() == LabelView.OperationMode.CellAlignment && params.drawResult == DrawResult.Editor) {
            // Grid lines sit at multiples of the grid size in printer dots, strictly inside the
            // width minus the tail length for flag labels, e.g. width 400 with step 80 draws
            // vertical lines at 80, 160, 240 and 320.
            float tailWidth;
            float step = getEnvironmentManager().MM2Printer(EnvironmentManager.sGlobalEnvironmentManager.getGridSize());
            if (getIsFlagLabel()) {
                tailWidth = getWidthPrinter() - getEnvironmentManager().MM2Printer(getTailLength());
            } else {
                tailWidth = getWidthPrinter();
            }
            int index = 1;
            float height = getHeightPrinter();
            Paint paint = new Paint();
            paint.setColor(EnvironmentManager.sGlobalEnvironmentManager.getGridColor());
            while (index < tailWidth / step) {
                params.canvas.drawLine(step * index, 0, step * index, height, paint);
                index++;
            }
            index = 1;
            while (index < height / step) {
                params.canvas.drawLine(0, step * index, tailWidth, step * index, paint);
                index++;
            }
        }
        // Bands exist only for two or more colours; print output always takes the single pass
        // below.
        List<Rect> drawnColorRectList = drawnColorRectListWithWidth(params.width, params.height);
        if (params.drawResult != BaseControl.DrawResult.Print && drawnColorRectList != null && drawnColorRectList.size() > 0) {// 彩色打印，在对应的彩色区域绘制
            for (int i = 0; i < drawnColorRectList.size(); i++) {
                // drawIndex selects the band colour that drawColor returns while the children of
                // this band draw.
                drawIndex = i;
                params.canvas.save();
                params.canvas.clipRect(drawnColorRectList.get(i));
                super.drawContent(params);
                if (getBackgroundPhotoFrame()) {
                    drawBackgroundBitmap(params);
                }
                drawLT2RBMirror(params);
                drawSyntorpyMirror(params);
                params.canvas.restore();
            }
        } else {
            super.drawContent(params);
            if (getBackgroundPhotoFrame()) {
                drawBackgroundBitmap(params);
            }
            drawLT2RBMirror(params);
            drawSyntorpyMirror(params);
        }

        //不管什么情况都初始化为0
        drawIndex = 0;
    }

    // Loads the background relative to the label file; with photo frame while printing,
    // non-transparent pixels become white. Without a bitmap it fills the environment background
    // colour and outlines the label, using the single-selection colour when nothing is selected
    // and selection is enabled. A bitmap is stretched over the whole label and recycled after
    // drawing.
    private void drawBackgroundBitmap(DrawParams params) {
        // 画背景图像
        Bitmap bitmap;
        String fileName = getRootContainer().getFilePath() + getBackground();
        if (DzFile.exists(fileName)) {
            bitmap = DzBitmap.loadFile(fileName);
        } else {
            bitmap = null;
        }
        if (getBackgroundPhotoFrame() && params.drawResult == BaseControl.DrawResult.Print) {
            bitmap = DzBitmap.convertNonTransparentToWhite(bitmap);
        }
        EnvironmentManager env = getEnvironmentManager();
        float r = env.MM2Printer(0.0F);
        RectF rect = new RectF(0, 0, getWidthPrinter(), getHeightPrinter());
        if (bitmap == null) {
            // 画背景
            params.paint.setColor(env.BackgroundColor);
            params.paint.setStyle(Paint.Style.FILL);
            params.canvas.drawRoundRect(rect, r, r, params.paint);
            if (getSelectionManager().getSelectedCount() == 0
                    && getSelectionMode() != SelectionManager.SelectionMode.None) {
                params.paint.setColor(BorderColorSingle);
            } else {
                params.paint.setColor(BorderColorLabel);
            }
            params.paint.setStyle(Paint.Style.STROKE);
            params.paint.setStrokeWidth(sBackgroundBorderStrokeWidth);
            params.canvas.drawRoundRect(rect, r, r, params.paint);
        } else {
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dstRect = new Rect(0, 0, (int) getWidthPrinter(), (int) getHeightPrinter());
            params.canvas.drawBitmap(bitmap, srcRect, dstRect, params.paint);
            bitmap.recycle();
        }
    }

    // Dashed strip 2 units high along the bottom edge in 4-unit segments alternating dark and
    // light, e.g. width 10 gives dark 0 to 4, light 4 to 8, dark 8 to 10.
    private void drawSeparateLine(DrawParams params) {
        float printStart = 0;
        boolean print = true;
        while (printStart < params.width) {
            if (print) {
                params.paint.setColor(params.drawResult == DrawResult.Print ? Color.BLACK : getForegroundColor(false)[0]);
            } else {
                params.paint.setColor(params.drawResult == DrawResult.Print ? Color.WHITE : getBackgroundColor(false)[0]);
            }
            params.canvas.drawRect(printStart, params.height - 2, Math.min(printStart + 4, params.width), params.height, params.paint);
            print = !print;
            printStart = printStart + 4;
        }
    }

    // In single-direction mode a border whose shape disagrees with the label's (height/width above
    // 1.1 on a landscape label or below 0.9 on a portrait one) is turned 90 degrees. SVG borders
    // and single-direction mode keep a 1 mm margin on every side. The bitmap is then sized, and
    // either stretched whole or cut into three slices along the label's long axis.
    private void drawBorder(Canvas canvas, boolean zoomOut) {
        String fileName = getRootContainer().getFilePath() + getBorder();
        if (!DzFile.exists(fileName)) {
            return;
        }
        float outLabelWidth = getLabelWidth();
        float outLabelHeight = getLabelHeight();
        int printWidth = (int) getEnvironmentManager().MM2Printer(outLabelWidth);
        int printHeight = (int) getEnvironmentManager().MM2Printer(outLabelHeight);
        int displayWidth = (int) getEnvironmentManager().MM2Display(outLabelWidth);
        int displayHeight = (int) getEnvironmentManager().MM2Display(outLabelHeight);
        Bitmap bitmap = DzBitmap.loadFile(fileName, 0, 0, drawColor());
        if (bitmap == null) {
            return;
        }

        //切边方向跟显示方向不一致时，显示时图片旋转90°
        boolean isNeedTransition = false;
        boolean isLeft90 = false;
        if (EnvironmentManager.isSingleDirectionCuttingBorder) {
            float bitmapWH = (float) bitmap.getHeight() / bitmap.getWidth();
            float labelWH = (float) displayHeight / displayWidth;
            isNeedTransition = (bitmapWH > 1.1 && labelWH < 1) || (bitmapWH < 0.9 && labelWH > 1);
            if (isNeedTransition) {
                bitmap = DzBitmap.adjustBitmap(bitmap, DzBitmap.Direction.Right90,
                        Bitmap.Config.ARGB_8888);
            }
            isLeft90 = bitmapWH < 1;
        }

        int marginLeft = 0, marginTop = 0;
        if (DzString.endsWith(fileName, "svg_dtmp") || EnvironmentManager.isSingleDirectionCuttingBorder) {
            int px = Math.round(getEnvironmentManager().MM2Display(1.0));
            px = px * 2;
            displayWidth -= px;
            displayHeight -= px;

            px = Math.round(getEnvironmentManager().MM2Printer(1.0));
            printWidth -= px * 2;
            printHeight -= px * 2;
            marginLeft = px;
            marginTop = px;
        }

        // 对图片进行等比例缩放
        double scale = getBorderScale();
        // A zero per-label scale falls back to the global border scale.
        if (getBorderScale() == 0) {
            scale = EnvironmentManager.sGlobalEnvironmentManager.getBorderScale();
        }
        int targetWidth;
        int targetHeight;
        // A positive scale first fits the bitmap inside the display area keeping its shape, e.g.
        // 200 x 100 into 300 x 120 gives 240 x 120, then multiplies. Otherwise bitmap pixels over
        // 20, in integer division, are taken as millimetres (width 250 gives 12 mm) and shrunk to
        // fit when larger than the display.
        if (scale > 0) {
            int fitHeight = bitmap.getHeight() * displayWidth / bitmap.getWidth();
            int fitWidth;
            if (fitHeight > displayHeight) {
                fitWidth = bitmap.getWidth() * displayHeight / bitmap.getHeight();
                fitHeight = displayHeight;
            } else {
                fitWidth = displayWidth;
            }
            targetWidth = (int) (fitWidth * scale);
            targetHeight = (int) (fitHeight * scale);
        } else {
            targetWidth = (int) getEnvironmentManager().MM2Printer(
                    bitmap.getWidth() / 20);
            targetHeight = (int) getEnvironmentManager().MM2Printer(
                    bitmap.getHeight() / 20);
            double scaleWidth = targetWidth / (float) displayWidth;
            double scaleHeigth = targetHeight / (float) displayHeight;
            if (scaleWidth > 1 || scaleHeigth > 1) {
                double max = Math.max(scaleWidth, scaleHeigth);
                targetWidth = (int) (targetWidth / max);
                targetHeight = (int) (targetHeight / max);
            }
        }

        // SVG borders are reloaded at the target size instead of scaling the earlier bitmap.
        if (DzString.endsWith(fileName, "svg_dtmp")) {
            if (isNeedTransition) {
                bitmap = DzBitmap.loadFile(fileName, targetHeight, targetWidth, drawColor());
                bitmap = DzBitmap.adjustBitmap(bitmap, isLeft90 ? DzBitmap.Direction.Left90 : DzBitmap.Direction.Right90, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = DzBitmap.loadFile(fileName, targetWidth, targetHeight, drawColor());
            }
        } else {
            bitmap = DzBitmap.adjustBitmap(bitmap, targetWidth, targetHeight);
        }

        // 边框比例超出标签比例时，直接拉伸绘制
        Paint paint = new Paint();
        // When the border is proportionally longer than the label along its long side, slicing is
        // skipped and the bitmap is stretched over the label rectangle.
        if ((printWidth > printHeight && (float) targetWidth / targetHeight > (float) printWidth / printHeight)
                || (printWidth <= printHeight && (float) targetHeight / targetWidth > (float) printHeight / printWidth)) {
            float left = marginLeft;
            float top = marginTop;
            RectF rect = new RectF(left, top, left + printWidth, top + printHeight);
            canvas.drawBitmap(bitmap, null, rect, paint);
            return;
        }
        if (zoomOut) {// 缩小方式绘图
            // Integer division gives 0 for landscape labels, which slice left and right, and at
            // least 1 otherwise, which slice top and bottom.
            int number = displayHeight / displayWidth;
            int srcLeftWidth = 0, srcRightWidth = 0, srcTopHeight = 0, srcBottomHeight = 0;
            int dstLeftWidth = 0, dstRightWidth = 0, dstTopHeight = 0, dstBottomHeight = 0;
            int srcSpan;
            int toDrawLength;
            float scaling;
            if (number < 1) {
                // Keeps 45% of the bitmap at each end and tiles the middle 10%, scaled by the
                // ratio of bitmap height to printed height.
                srcLeftWidth = (int) Math.floor(bitmap.getWidth() * 0.45f);
                srcRightWidth = (int) Math.floor(bitmap.getWidth() * 0.45f);
                srcSpan = bitmap.getWidth() - srcLeftWidth - srcRightWidth;
                scaling = bitmap.getHeight() / (float) printHeight;
                dstLeftWidth = (int) (srcLeftWidth / scaling);
                dstRightWidth = (int) (srcRightWidth / scaling);
                toDrawLength = printWidth - dstLeftWidth - dstRightWidth;
            } else {
                srcTopHeight = (int) Math.floor(bitmap.getHeight() * 0.45f);
                srcBottomHeight = (int) Math.floor(bitmap.getHeight() * 0.45f);
                srcSpan = bitmap.getHeight() - srcTopHeight - srcBottomHeight;
                scaling = bitmap.getWidth() / (float) printWidth;
                dstTopHeight = (int) (srcTopHeight / scaling);
                dstBottomHeight = (int) (srcBottomHeight / scaling);
                toDrawLength = printHeight - dstTopHeight - dstBottomHeight;
            }
            int nSpan = (int) (srcSpan / scaling);
            // Leftover after whole tiles; it is removed from the drawn length and half of it
            // shifts the start, so tiles fit exactly, e.g. 250 with 30-unit tiles gives 8 tiles,
            // gap 10, shift 5.
            int gap = toDrawLength - ((toDrawLength / nSpan) * nSpan);
            int halfGap = (int) Math.ceil(gap / 2);
            if (number < 1) {
                // 横板
                if (gap > 0) {
                    printWidth -= gap;
                    marginLeft += halfGap;
                }
                // 绘制左侧
                canvas.drawBitmap(bitmap, new Rect(0, 0, srcLeftWidth, targetHeight),
                        new RectF(marginLeft, marginTop, marginLeft + dstLeftWidth,
                                marginTop + printHeight), paint);
                // 绘制中间部分
                for (int offset = dstLeftWidth; offset < printWidth - dstRightWidth; offset += nSpan) {
                    canvas.drawBitmap(bitmap, new Rect(srcLeftWidth, 0,
                                    targetWidth - srcRightWidth, targetHeight),
                            new RectF(marginLeft + offset, marginTop,
                                    marginLeft + offset + nSpan, marginTop + printHeight), paint);
                }
                // 绘制右侧
                canvas.drawBitmap(bitmap, new Rect(targetWidth - srcRightWidth, 0, targetWidth, targetHeight),
                        new RectF(marginLeft + printWidth - dstRightWidth,
                                marginTop, marginLeft + printWidth, marginTop
                                + printHeight), paint);
            } else {
                // 竖版
                if (gap > 0) {
                    marginTop += halfGap;
                    printHeight -= gap;
                }
                // 绘制最上部
                canvas.drawBitmap(bitmap, new Rect(0, 0, targetWidth, srcTopHeight),
                        new RectF(marginLeft, marginTop, marginLeft + printWidth,
                                marginTop + dstTopHeight), paint);
                // 绘制中间部分
                for (int offset = dstTopHeight; offset < printHeight - dstBottomHeight; offset += nSpan) {
                    canvas.drawBitmap(bitmap, new Rect(0, srcTopHeight,
                                    targetWidth, targetHeight - srcBottomHeight),
                            new RectF(marginLeft, marginTop + offset,
                                    marginLeft + printWidth, marginTop + offset + nSpan), paint);
                }
                // 绘制最底部
                canvas.drawBitmap(bitmap, new Rect(0, targetHeight - srcBottomHeight, targetWidth, targetHeight),
                        new RectF(marginLeft, marginTop + printHeight
                                - dstBottomHeight, marginLeft + printWidth,
                                marginTop + printHeight), paint);
            }
        } else {// 放大方式绘图
            int number = displayHeight / displayWidth;
            int srcLeftWidth = 0, srcRightWidth = 0, srcTopHeight = 0, srcBottomHeight = 0;
            int dstLeftWidth = 0, dstRightWidth = 0, dstTopHeight = 0, dstBottomHeight = 0;
            float scaling;
            if (number < 1) {
                // Expanding mode splits at the middle, with the second half one pixel shorter, and
                // stretches the strip between the two halves once across the remaining length.
                srcLeftWidth = (int) Math.floor(bitmap.getWidth() * 0.5f);
                srcRightWidth = srcLeftWidth - 1;
                scaling = bitmap.getHeight() / (float) printHeight;
                dstLeftWidth = (int) (srcLeftWidth / scaling);
                dstRightWidth = (int) (srcRightWidth / scaling);
            } else {
                srcTopHeight = (int) Math.floor(bitmap.getHeight() * 0.5f);
                srcBottomHeight = srcTopHeight - 1;
                scaling = bitmap.getWidth() / (float) printWidth;
                dstTopHeight = (int) (srcTopHeight / scaling);
                dstBottomHeight = (int) (srcBottomHeight / scaling);
            }
            if (number < 1) {
                // 绘制左侧
                canvas.drawBitmap(bitmap, new Rect(0, 0, srcLeftWidth, targetHeight),
                        new RectF(marginLeft, marginTop, marginLeft + dstLeftWidth, marginTop + printHeight), paint);
                // 绘制中间部分
                canvas.drawBitmap(bitmap, new Rect(srcLeftWidth, 0, targetWidth - srcRightWidth, targetHeight),
                        new RectF(marginLeft + dstLeftWidth, marginTop, marginLeft + printWidth - dstRightWidth,
                                marginTop + printHeight), paint);
                // 绘制右侧
                canvas.drawBitmap(bitmap, new Rect(targetWidth - srcRightWidth, 0, targetWidth, targetHeight),
                        new RectF(marginLeft + printWidth - dstRightWidth, marginTop, marginLeft + printWidth,
                                marginTop + printHeight), paint);
            } else {
                // 绘制最上部
                canvas.drawBitmap(bitmap, new Rect(0, 0, targetWidth, srcTopHeight),
                        new RectF(marginLeft, marginTop, marginLeft + printWidth, marginTop + dstTopHeight), paint);
                // 绘制中间部分
                canvas.drawBitmap(bitmap, new Rect(0, srcTopHeight, targetWidth, targetHeight - srcBottomHeight),
                        new RectF(marginLeft, marginTop + dstTopHeight, marginLeft + printWidth,
                                marginTop + printHeight - dstBottomHeight), paint);
                // 绘制最底部
                canvas.drawBitmap(bitmap, new Rect(0, targetHeight - srcBottomHeight, targetWidth, targetHeight),
                        new RectF(marginLeft, marginTop + printHeight - dstBottomHeight, marginLeft + printWidth,
                                marginTop + printHeight), paint);
            }
        }
    }

    // Rotates the canvas 180 degrees about the bound centre in printer dots and draws the children
    // again as mirror copy 1.
    private void drawLT2RBMirror(DrawParams params) {
        if (getMirrorMode() == MirrorMode.LT2RB) {
            RectF rect = getBoundAlign();
            rect = getEnvironmentManager().MM2Printer(rect);
            params.canvas.rotate(180, rect.centerX(), rect.centerY());
            super.drawChildrenContent(new DrawParams(params.canvas, params.paint, params.drawResult,
                    params.orientation, params.width, params.height, true, 1));
        }
    }

    // Draws every grid cell except (0, 0), which super.drawContent already painted, shifted by
    // whole cell sizes; each cell gets copy index row * colCount + col, e.g. row 1, column 2 of a
    // 3-column grid is 5.
    private void drawSyntorpyMirror(DrawParams params) {
        MirrorInfo mirrorInfo = getRootContainer().getMirrorInfo();
        if (mirrorInfo == null || mirrorInfo.getMirrorMode() != MirrorMode.Syntropy) {
            return;
        }

        int rowCount = mirrorInfo.getMirrorRowCount();
        int colCount = mirrorInfo.getMirrorColCount();
        double pWidth = mirrorInfo.getNewWidth();
        double pHeight = mirrorInfo.getNewHeight();
        for (int row = 0; row < rowCount; ++row) {
            double top = row * pHeight;
            for (int col = 0; col < colCount; ++col) {
                if (col != 0 || row != 0) {
                    params.canvas.save();
                    params.canvas.translate(getEnvironmentManager()
                            .MM2Printer(col * pWidth), getEnvironmentManager().MM2Printer(top));

                    super.drawChildrenContent(new DrawParams(params.canvas, params.paint, params.drawResult,
                            params.orientation, params.width, params.height, true, row *
                            colCount + col));
                    params.canvas.restore();
                }
            }
        }
    }

    // Covers the tail with translucent black (alpha 64 of 255) and centres a white notice in a box
    // 60% wide and 40% high, offset 20% and 30% into the tail; text size is a sixth of the tail
    // height.
    private void drawTailRect(DrawParams params) {
        if (!getIsFlagLabel()) {
            return;
        }
        RectF rect = getTailBoundAlign();
        if (rect == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.argb(64, 0, 0, 0));// 灰色
        rect = getEnvironmentManager().MM2Printer(rect);
        params.canvas.drawRect(rect, paint);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(rect.height() / 6);
        String value = DzResource.getString(
                R.string.DzLabelEditor_tail_region_cannot_edit);
        TextLayout layout = new TextLayout(textPaint, value, FontPoundList.Pound2MM(3.0), 0.0F, 0.0F, FontControl.AutoReturnMode.Char, HorizontalAlignment.Center, VerticalAlignment.Center, rect.width() * 0.6f, rect.height() * 0.4f);
        layout.draw(params.canvas, textPaint, rect.left + rect.width() * 0.2f, rect.top + rect.height() * 0.3f);
    }

    // Index of the colour band currently drawing; drawContent resets it to 0 after every draw.
    private int drawIndex = 0;

    // Colour of the current band, or black when there is no band list or the index is past its
    // end.
    public int drawColor() {
        List<DrawLabelColor> drawLabelColorList = getDrawColorList();
        if (drawLabelColorList != null && drawLabelColorList.size() > drawIndex) {
            return drawLabelColorList.get(drawIndex).color;
        } else {
            return Color.BLACK;
        }
    }

    // Needs global and per-label ribbon colour support and a configured band list, and the label
    // size must equal the printer's colour size exactly, with width and height swapped for
    // 90-degree orientations.
    public boolean enableRibbonColor() {
        if (!EnvironmentManager.sGlobalEnvironmentManager.getSupportRibbonColor()) {//模板中不允许使用彩色打印
            return false;
        }
        if (!getSupportRibbonColor()) {
            return false;
        }
        if (EnvironmentManager.drawLabelColorList == null) {
            return false;
        }
        DzBitmap.Direction direction = getLabelOrientation();
        float width = getLabelWidth();
        float height = getLabelHeight();
        if (direction == DzBitmap.Direction.Normal || direction == DzBitmap.Direction.Rotate180) {
            return width == EnvironmentManager.printerDrawnColorWidth && height == EnvironmentManager.printerDrawnColorHeight;
        } else if (direction == DzBitmap.Direction.Left90 || direction == DzBitmap.Direction.Right90) {
            return width == EnvironmentManager.printerDrawnColorHeight && height == EnvironmentManager.printerDrawnColorWidth;
        } else {
            return false;
        }
    }

    // Prefers the environment's ribbon bands; otherwise label colours split the width into equal
    // whole-millimetre bands, e.g. 50 mm and 3 colours give bands at 0, 16 and 32, each 16 wide,
    // leaving the last 2 mm uncovered.
    public List<DrawLabelColor> getDrawColorList() {
        if (enableRibbonColor()) {//如果能启用彩色引导纸，检测通过，提供引导纸配置
            return EnvironmentManager.drawLabelColorList;
        }
        int[] labelColors = getLabelDrawColor();
        if (labelColors != null && labelColors.length > 0) {//检测通过，颜色产生彩色切换
            List<DrawLabelColor> result = new ArrayList<DrawLabelColor>();
            int count = labelColors.length;
            int itemSize = (int) (getLabelWidth() / count);
            for (int i = 0; i < count; i++) {
                DrawLabelColor drawLabelColor = new DrawLabelColor();
                drawLabelColor.color = labelColors[i];
                drawLabelColor.left = i * itemSize;
                drawLabelColor.width = itemSize;
                result.add(drawLabelColor);
            }
            return result;
        } else {
            return null;
        }
    }

    //获取可以印制颜色的范围
    public List<Rect> drawnColorRectListWithWidth(double width, double height) {
        // Width and height are canvas units; bands are converted to printer dots. The start stays
        // at most 0 because it starts from 0 and only takes minimums.
        List<DrawLabelColor> drawLabelColorList = getDrawColorList();
        if (drawLabelColorList == null || drawLabelColorList.isEmpty()) {
            return null;
        }
        if (drawLabelColorList.size() == 1) {
            return null;
        }
        int softwareFlags = DzPrinter.getInstance().getPrinterParam().softwareFlags;
        int printerDrawnColor = softwareFlags & 0x600;
        int printerDrawnColorJudge = 0;
        int printerDrawnColorStart = 0;
        int printerDrawnColorEnd = 0;
        for (int i = 0; i < drawLabelColorList.size(); i++) {
            DrawLabelColor drawLabelColor = drawLabelColorList.get(i);
            printerDrawnColorStart = (int) Math.min(getEnvironmentManager().MM2Printer(drawLabelColor.left), printerDrawnColorStart);
            printerDrawnColorEnd = (int) Math.max(getEnvironmentManager().MM2Printer(drawLabelColor.left) + getEnvironmentManager().MM2Printer(drawLabelColor.width), printerDrawnColorEnd);
        }
        int printerDrawnColorDistance = printerDrawnColorEnd - printerDrawnColorStart;
        if (printerDrawnColorDistance != 0) {
            // The judge value is 1 when no bit of mask 0x600 is set, otherwise 0, plus 2 when bit
            // 0x200 is set.
            printerDrawnColorJudge = printerDrawnColor == 0x000 ? 0x001 : 0x000;
            printerDrawnColorJudge |= (softwareFlags & 0x200) != 0 ? 0x002 : 0;
        }
        DzBitmap.Direction direction = getLabelOrientation();
        List<Rect> res = new ArrayList<Rect>();
        for (int i = 0; i < drawLabelColorList.size(); i++) {
            DrawLabelColor drawLabelColor = drawLabelColorList.get(i);
            int printerDrawnColorRealStart = (int) getEnvironmentManager().MM2Printer(drawLabelColor.left);
            int printerDrawnColorRealWidth = (int) getEnvironmentManager().MM2Printer(drawLabelColor.width);
            int judgeGap = 0;
            if (direction == DzBitmap.Direction.Normal || direction == DzBitmap.Direction.Rotate180) {
                switch (printerDrawnColorJudge) {
                    case 0x002:
                        // Judge 2 shifts bands by half the unused length, judge 1 by all of it,
                        // e.g. width 400 with bands spanning 0 to 300 shifts them 100.
                        judgeGap = (int) (0.5 * (width - printerDrawnColorDistance - 2 * printerDrawnColorStart));
                        break;
                    case 0x001:
                        judgeGap = (int) (width - printerDrawnColorDistance - 2 * printerDrawnColorStart);
                        break;
                    case 0x003:
                        judgeGap = 0;
                        break;
                }
            } else if (direction == DzBitmap.Direction.Right90 || direction == DzBitmap.Direction.Left90) {
                switch (printerDrawnColorJudge) {
                    case 0x002:
                        judgeGap = (int) (0.5 * (height - printerDrawnColorDistance - 2 * printerDrawnColorStart));
                        break;
                    case 0x001:
                        judgeGap = (int) (height - printerDrawnColorDistance - 2 * printerDrawnColorStart);
                        break;
                    case 0x003:
                        judgeGap = 0;
                        break;
                }
            }
            Rect rect = null;
            // Normal places bands left to right, Rotate180 mirrors them from the right edge,
            // Right90 from the bottom and Left90 from the top.
            if (direction == DzBitmap.Direction.Normal) {
                int start = printerDrawnColorRealStart + judgeGap;
                rect = new Rect(start, 0, printerDrawnColorRealWidth + start, (int) height);
            } else if (direction == DzBitmap.Direction.Rotate180) {
                int start = (int) (width - printerDrawnColorRealStart - printerDrawnColorRealWidth - judgeGap);
                rect = new Rect(start, 0, printerDrawnColorRealWidth + start, (int) height);
            } else if (direction == DzBitmap.Direction.Right90) {
                int start = (int) (height - printerDrawnColorRealStart - printerDrawnColorRealWidth - judgeGap);
                rect = new Rect(0, start, (int) width, printerDrawnColorRealWidth + start);
            } else if (direction == DzBitmap.Direction.Left90) {
                int start = judgeGap + printerDrawnColorRealStart;
                rect = new Rect(0, start, (int) width, printerDrawnColorRealWidth + start);
            }
            if (rect != null) res.add(rect);
        }
        return res;
    }

    // Refreshes date and time fields, copies the global environment settings and applies caches,
    // then renders into a new ARGB bitmap of the label's printer size rounded to whole dots.
    // Allocation or drawing failure returns null, recycling any bitmap already made.
    public Bitmap getBitmap(boolean print) {
        if (hasDateTime(false)) {
            updateDateTime(new Date(), true, true);
        }
        EnvironmentManager env = getEnvironmentManager();
        env.cloneGlobalEnvironmentParams();
        applyCacheIf();
        int width = (int) (getWidthPrinter() + 0.5);
        int height = (int) (getHeightPrinter() + 0.5);
        Bitmap res;
        try {
            res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            Canvas canvas = new Canvas(res);
            drawContent(new DrawParams(canvas, print ? BaseControl.DrawResult.Print : DrawResult.Preview));
        } catch (Exception e) {
            e.printStackTrace();
            res.recycle();
            res = null;
        }
        return res;
    }

    // Nine-slice draw: left, top, right and bottom are split lines in the source. The fit scale
    // fits the bitmap inside the label minus a 1 mm margin per side and is multiplied by a nonzero
    // border scale. Corners are drawn scaled, edges tiled when tile is set; the centre piece is
    // not drawn.
    private void drawImageResizeLabel(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom,
                                      double scale, boolean tile) {
        if (bitmap == null) {
            return;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        float margin = getEnvironmentManager().MM2Printer(1);
        float labelWidth = getEnvironmentManager().MM2Printer(getLabelWidth());
        float doubleMargin = 2.0F * margin;
        double dstWidth = labelWidth - doubleMargin;
        double dstHeight = getEnvironmentManager().MM2Printer(getLabelHeight()) - doubleMargin;
        double fitScale = Math.min(dstWidth / srcWidth, dstHeight / srcHeight);
        if (!(scale > 0.0)) {
            scale = 1.0;
        }
        double realScale;
        if (scale < fitScale) {
            realScale = Math.max(scale, fitScale);
        } else {
            realScale = Math.min(scale, fitScale);
        }
        if (getBorderScale() != 0) {
            realScale *= (double) getBorderScale();
        }
        int scaledWidth = (int) Math.floor(srcWidth * realScale);
        int scaledHeight = (int) Math.floor(srcHeight * realScale);
        // 源图的九宫格分割位置
        int srcLeft = (int) Math.floor(left);
        int srcTop = (int) Math.floor(top);
        int srcRight = (int) Math.ceil(right);
        int srcBottom = (int) Math.ceil(bottom);
        int srcMidWidth = srcRight - srcLeft;
        int srcMidHeight = srcBottom - srcTop;
        // 目标的九宫格分割位置
        int dstLeft = (int) Math.floor(srcLeft * realScale);
        int dstTop = (int) Math.floor(srcTop * realScale);
        int dstRight = (int) Math.ceil(srcRight * realScale);
        int dstBottom = (int) Math.ceil(srcBottom * realScale);
        // The right column is anchored to the destination's right edge, the bottom row likewise to
        // its bottom edge.
        int dstRightStart = (int) (dstWidth - (scaledWidth - dstRight));
        int dstBottomStart = (int) (dstHeight - (scaledHeight - dstBottom));
        int dstMidWidth = dstRight - dstLeft;
        int dstMidHeight = dstBottom - dstTop;
        Paint paint = new Paint();

        float leftEnd = dstLeft + margin;
        float topEnd = dstTop + margin;
        float rightStart = dstRightStart + margin;
        float rightEnd = (int) dstWidth + margin;
        float bottomStart = dstBottomStart + margin;
        float bottomEnd = (int) dstHeight + margin;
        // 绘制四个角
        canvas.drawBitmap(bitmap, new Rect(0, 0, srcLeft, srcTop), new RectF(margin, margin, leftEnd, topEnd), paint);
        canvas.drawBitmap(bitmap, new Rect(srcRight, 0, srcWidth, srcTop), new RectF(rightStart, margin, rightEnd, topEnd), paint);
        canvas.drawBitmap(bitmap, new Rect(0, srcBottom, srcLeft, srcHeight), new RectF(margin, bottomStart, leftEnd, bottomEnd), paint);
        canvas.drawBitmap(bitmap, new Rect(srcRight, srcBottom, srcWidth, srcHeight), new RectF(rightStart, bottomStart, rightEnd, bottomEnd), paint);
        if (tile) {
            // 平铺上下两条边
            for (int x = dstLeft; x < dstRightStart; x += dstMidWidth) {
                // A last partial tile takes a proportional source slice, e.g. 10 remaining with
                // 40-unit tiles over a 20-pixel source middle uses 5 source pixels.
                int remain = dstRightStart - x;
                int srcEnd;
                int dstEnd;
                if (remain < dstMidWidth) {
                    srcEnd = srcLeft + remain * srcMidWidth / dstMidWidth;
                    dstEnd = dstRightStart;
                } else {
                    dstEnd = x + dstMidWidth;
                    srcEnd = srcLeft + srcMidWidth;
                }
                canvas.drawBitmap(bitmap, new Rect(srcLeft, 0, srcEnd, srcTop),
                        new RectF(x + margin, margin, dstEnd + margin, topEnd), paint);
                canvas.drawBitmap(bitmap, new Rect(srcLeft, srcBottom, srcEnd, srcHeight),
                        new RectF(x + margin, bottomStart, dstEnd + margin, bottomEnd), paint);
            }
            // 平铺左右两条边
            for (int y = dstTop; y < dstBottomStart; y += dstMidHeight) {
                int remain = dstBottomStart - y;
                int srcEnd;
                int dstEnd;
                if (remain < dstMidHeight) {
                    srcEnd = srcTop + remain * srcMidHeight / dstMidHeight;
                    dstEnd = dstBottomStart;
                } else {
                    dstEnd = y + dstMidHeight;
                    srcEnd = srcTop + srcMidHeight;
                }
                canvas.drawBitmap(bitmap, new Rect(0, srcTop, srcLeft, srcEnd),
                        new RectF(margin, y + margin, leftEnd, dstEnd + margin), paint);
                canvas.drawBitmap(bitmap, new Rect(srcRight, srcTop, srcWidth, srcEnd),
                        new RectF(rightStart, y + margin, rightEnd, dstEnd + margin), paint);
            }
        }
    }

    //region CustomCreator

    private void setNewCreateControlDefaultParam(String tagName, BaseControl control) {
        // Applies creation defaults by tag name from each control's own defaults and the global
        // environment; unknown tags are left as created, and a failing cast or setter is caught
        // and printed.
        if (DzString.isEmpty(tagName) || control == null) {
            return;
        }
        try {
            switch (tagName) {
                case "Image":
                    ((ImageControl) control).setWidth(((ImageControl) control).defaultWidth());
                    ((ImageControl) control).setHeight(((ImageControl) control).defaultHeight());
                    ((ImageControl) control).setIsTile(EnvironmentManager.sGlobalEnvironmentManager.getImageTile());
                    ((ImageControl) control).setColorMode(EnvironmentManager.sGlobalEnvironmentManager.getColorMode());
                    ((ImageControl) control).setThreshold(EnvironmentManager.sGlobalEnvironmentManager.getThreshold());
                    break;
                case "Barcode":
                    ((BarcodeControl) control).setWidth(((BarcodeControl) control).defaultWidth());
                    ((BarcodeControl) control).setHeight(((BarcodeControl) control).defaultHeight());
                    ((BarcodeControl) control).setFontName(((BarcodeControl) control).defaultFontName());
                    ((BarcodeControl) control).setFontHeight(((BarcodeControl) control).defaultFontHeight());
                    ((BarcodeControl) control).setBarcodeType(EnvironmentManager.sGlobalEnvironmentManager.getBarcodeType());
                    break;
                case "Time":
                    ((DateControl) control).setWidth(((DateControl) control).defaultWidth());
                    ((DateControl) control).setHeight(((DateControl) control).defaultHeight());
                    ((DateControl) control).setFontName(((DateControl) control).defaultFontName());
                    ((DateControl) control).setFontHeight(((DateControl) control).defaultFontHeight());
                    ((DateControl) control).setAutoReturn(FontControl.AutoReturnMode.None);
                    ((DateControl) control).setAutoHeight(EnvironmentManager.sGlobalEnvironmentManager.getAutoHeight());
                    ((DateControl) control).setDateFormat(EnvironmentManager.sGlobalEnvironmentManager.getDateFormat());
                    ((DateControl) control).setTimeFormat(EnvironmentManager.sGlobalEnvironmentManager.getTimeFormat());
                    break;
                case "Qrcode":
                    ((QRCodeControl) control).setWidth(((QRCodeControl) control).defaultWidth());
                    ((QRCodeControl) control).setHeight(((QRCodeControl) control).defaultHeight());
                    ((QRCodeControl) control).setZoneSize(EnvironmentManager.sGlobalEnvironmentManager.getZoneSize());
                    ((QRCodeControl) control).setEccLevel(EnvironmentManager.sGlobalEnvironmentManager.getEccLevel());
                    break;
                case "Text":
                    ((TextControl) control).setWidth(((TextControl) control).defaultWidth());
                    ((TextControl) control).setHeight(((TextControl) control).defaultHeight());
                    ((TextControl) control).setFontName(((TextControl) control).defaultFontName());
                    ((TextControl) control).setFontHeight(((TextControl) control).defaultFontHeight());
                    ((TextControl) control).setAutoReturn(EnvironmentManager.sGlobalEnvironmentManager.getAutoReturn());
                    ((TextControl) control).setAutoHeight(EnvironmentManager.sGlobalEnvironmentManager.getAutoHeight());
                    break;
                case "ArcText":
                    ((ArcTextControl) control).setWidth(((ArcTextControl) control).defaultWidth());
                    ((ArcTextControl) control).setHeight(((ArcTextControl) control).defaultHeight());
                    ((ArcTextControl) control).setFontName(((ArcTextControl) control).defaultFontName());
                    ((ArcTextControl) control).setFontHeight(((ArcTextControl) control).defaultFontHeight());
                    ((ArcTextControl) control).setAutoReturn(EnvironmentManager.sGlobalEnvironmentManager.getAutoReturn());
                    ((ArcTextControl) control).setAutoHeight(false);
                    ((ArcTextControl) control).setLineWidth(((ArcTextControl) control).defaultLineWidth());
                    break;
                case "Rectangle":
                    ((RectangleControl) control).setWidth(((RectangleControl) control).defaultWidth());
                    ((RectangleControl) control).setHeight(((RectangleControl) control).defaultHeight());
                    ((RectangleControl) control).setLineWidth(((RectangleControl) control).defaultLineWidth());
                    ((RectangleControl) control).setCornerWidth(((RectangleControl) control).defaultCornerWidth());
                    break;
                case "Line":
                    ((LineControl) control).setWidth(((LineControl) control).defaultWidth());
                    ((LineControl) control).setHeight(((LineControl) control).defaultHeight());
                    ((LineControl) control).setMinDimen(0.25f, 0.25f);
                    break;
                case "Table":
                    ((TableControl) control).setWidth(((TableControl) control).defaultWidth());
                    ((TableControl) control).setHeight(((TableControl) control).defaultHeight());
                    ((TableControl) control).setLineWidth(((TableControl) control).defaultLineWidth());
                    ((TableControl) control).setRowCount(((TableControl) control).defaultRows());
                    ((TableControl) control).setColCount(((TableControl) control).defaultCols());
                    break;
                case "Logo":
                    ((LogoControl) control).setWidth(((LogoControl) control).defaultWidth());
                    ((LogoControl) control).setHeight(((LogoControl) control).defaultHeight());
                    ((LogoControl) control).setIsTile(EnvironmentManager.sGlobalEnvironmentManager.getImageTile());
                    ((LogoControl) control).setColorMode(ImageControl.ColorMode.Original);
                    ((LogoControl) control).setThreshold(EnvironmentManager.sGlobalEnvironmentManager.getThreshold());
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseControl getRootControl() {
        return this;
    }

    // Returns null, so the label itself is never moved by dragging.
    @Override
    public BaseControl dragMove(BaseControl.HitTestPosition position, float x, float y,
                                Map<BaseControl, Boolean> dragControls) {
        return null;
    }
    //endregion

    //region CustomCreator
    protected static final DzFactory.ClassCreator CREATOR;

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    static {
        // 强制引用函数的静态初始化
        BarcodeControl.CREATOR.Creator.getTagName();
        // Reading each control's CREATOR forces its class to initialise and register with
        // DzFactory before logClassCreators runs and before this class builds its own CREATOR.
        ImageControl.CREATOR.Creator.getTagName();
        LineControl.CREATOR.Creator.getTagName();
        LogoControl.CREATOR.Creator.getTagName();
        QRCodeControl.CREATOR.Creator.getTagName();
        RectangleControl.CREATOR.Creator.getTagName();
        TableControl.CREATOR.Creator.getTagName();
        TextControl.CREATOR.Creator.getTagName();
        ArcTextControl.CREATOR.Creator.getTagName();
        DateControl.CREATOR.Creator.getTagName();
        EnvironmentManager.pPrinterDPI.getClass();
        SelectionManager.pSelectionMode.getClass();
        DzFactory.logClassCreators();

        // loadSimpleInfo and loadTemplateId compare a root tag's creator against this instance to
        // recognise label files.
        CREATOR = new DzFactory.ClassCreator(LabelControl.class, new DzSerializer.DzSerializeClass() {

            @Override
            public String getTagName() {
                return "LPAPI;LabelPrintAPI";
            }

            @Override
            public Object createInstance(DzSerializer.DzEnvironment env) {
                return new LabelControl((EnvironmentManager) env);
            }
        });
    }
    //endregion
}
