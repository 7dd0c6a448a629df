/*
 * Describes a label as a fastjson-mapped record. compareTo tells content changes from version
 * changes against another label record or a template record. getShownLabelName picks the name for
 * the current language, and getLabelInfoComparator supplies sort orders by name, width, height or
 * modification time.
 */
package com.syrovia.cloud.label;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzComparator;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;

import java.util.Comparator;

public class LabelInfo extends Base.CBase {
    @JSONField
    public String labelName;
    @JSONField
    public String internationalName;
    @JSONField
    public long fileSize;
    @JSONField
    public float labelWidth;
    @JSONField
    public float labelHeight;
    @JSONField
    public DzBitmap.Direction orientation;
    @JSONField
    public LabelControl.GapType gapType;
    @JSONField
    public LabelControl.LabelType labelType;
    @JSONField
    public String template;
    @JSONField
    public boolean isSelect;
    @JSONField
    public int printDarkness;
    @JSONField
    public String dataFile;
    @JSONField
    public String labelVersionL;
    @JSONField
    public String labelVersion;

    @JSONField
    public int userTemplateFlag;
    /**
     * serialize = false keeps this getter out of the JSON output, so only the public fileName
     * field writes that property.
     */
    @JSONField(serialize = false)
    public String getFileName() {
        return fileName;
    }

    @JSONField
    public String fileName;
    @JSONField
    public long lastModified;

    @JSONField
    public int labelFlag;

    @JSONField
    public int labelState;

    /**
     * Two outcomes are computed and passed to union: a content result and a version result. A
     * LabelsManager.LabelInfo is compared by its toString(false) form and by labelVersion. A
     * TemplateInfo is compared by flag, state, name, international name and template ID, and by
     * labelVersion against templateVersion. Any other type yields BothChanged.
     */
    @Override
    public Base.CResult compareTo(Base.CBase compare) {
        if (compare instanceof LabelsManager.LabelInfo) {
            return union(TextUtils.equals(toString(false), compare.toString(false))
                            ? Base.CResult.Equal : Base.CResult.ContentChanged,
                    TextUtils.equals(labelVersion, ((LabelsManager.LabelInfo) compare).labelVersion)
                            ? Base.CResult.Equal : Base.CResult.VersionChanged);
        } else if (compare instanceof Template.TemplateInfo) {
            Template.TemplateInfo temp = (Template.TemplateInfo) compare;
            return union(labelFlag == temp.templateFlag
                            && labelState == temp.templateState
                            && TextUtils.equals(labelName, temp.templateName)
                            && TextUtils.equals(internationalName, temp.internationalName)
                            && TextUtils.equals(template, temp.templateID)
                            ? Base.CResult.Equal : Base.CResult.ContentChanged,
                    TextUtils.equals(labelVersion, temp.templateVersion)
                            ? Base.CResult.Equal : Base.CResult.VersionChanged);
        }
        return Base.CResult.BothChanged;
    }
    /**
     * internationalName holds entries separated by the literal "|=|", each written as
     * "langID=name". For "en=Box|=|fr=Boîte" with current language "fr", the result is "Boîte".
     * Entries without '=' are skipped, and labelName is returned when no entry matches.
     */
    @JSONField(serialize=false)
    public  String getShownLabelName() {
        if (!DzString.isEmpty(internationalName)) {
            String currLanID = DzApplication.getActualLanguage().langID;
            String[] languages = internationalName.split("[|]=[|]");
            for (String language : languages) {
                if (DzString.contains(language, "=")) {
                    String[] array = DzString.split(language, "=");
                    if (DzString.equals(array[0], currLanID)) {
                        return array[1];
                    }
                }
            }
        }
        return labelName;
    }
    /**
     * Codes 0, 2, 4 and 6 sort nulls first; code 1 (the default), 3, 5 and 7 sort nulls last. Any
     * unlisted sortBy value, 1 included, falls through to ascending name order, since only 0 and 2
     * to 7 have their own cases.
     */
    @JSONField(serialize=false)
    public static Comparator<LabelInfo> getLabelInfoComparator(int sortBy) {
        switch (sortBy) {
            case 0: // 按照标签名称排序(倒序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : -1)
                        : (c2 == null) ? 1 : DzString.enhanceCompareTo(c2.labelName, c1.labelName);
            default: // 按照标签名称排序(正序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : 1)
                        : (c2 == null) ? -1 : DzString.enhanceCompareTo(c1.labelName, c2.labelName);
            case 2: // 按照宽度排序(正序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : -1)
                        : (c2 == null) ? 1 : DzComparator.compareTo(c1.labelWidth, c2.labelWidth);
            case 3: // 按照宽度排序(倒序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : 1)
                        : (c2 == null) ? -1 : DzComparator.compareTo(c2.labelWidth, c1.labelWidth);
            case 4: // 按照高度排序(正序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : -1)
                        : (c2 == null) ? 1 : DzComparator.compareTo(c1.labelHeight, c2.labelHeight);
            case 5: // 按照高度排序(倒序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : 1)
                        : (c2 == null) ? -1 : DzComparator.compareTo(c2.labelHeight, c1.labelHeight);
            case 6: // 按照修改时间排序(正序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : -1)
                        : (c2 == null) ? 1 : DzComparator.compareTo(c1.lastModified, c2.lastModified);
            case 7: // 按照修改时间排序(倒序)
                return (c1, c2) -> (c1 == null) ? ((c2 == null) ? 0 : 1)
                        : (c2 == null) ? -1 : DzComparator.compareTo(c2.lastModified, c1.lastModified);
        }
    }
}
