/*
 * Models for the font catalogue. FontInfos is ApiResult.VersionItems with FontInfo as its item
 * type. FontInfo implements compareTo so that an old and a new catalogue entry can be classed as
 * unchanged, content-changed, version-changed or both. That result decides what a caller treats as
 * different between two font lists.
 */
package com.syrovia.cloud.font;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;

public interface Font {
    public static class FontInfos extends ApiResult.VersionItems<FontInfo> {

    }

    public static class FontInfo extends Base.CBase {
        /** 固定语言的字库文件名 */
        @JSONField
        public String fontName;

        /** 当前语言的字库文件名 */
        @JSONField
        public String fontNameL;

        /** 当前语言的最后一个字库文件名 */
        @JSONField
        public String fontNameF;

        @JSONField
        public String fontVersion;

        /** 当前语言的当前版本的字库版本号 */
        @JSONField
        public String fontVersionL;

        /** 当前语言的组名 */
        @JSONField
        public String groupName;

        /** 下载地址；为空时按字库名下载 */
        @JSONField
        public String downloadURL;

        /** 字库标志（整数文本）；0x80 表示第三方字库，仅在本地有文件时显示 */
        @JSONField
        public String fontFlag;

        /**
         * Content counts as changed when the group name or any of the three file names differs.
         * Version counts as changed only when fontVersion differs. fontVersionL, downloadURL and
         * fontFlag are not compared, so a change to only those fields does not show up in this
         * result.
         */
        @Override
        public CResult compareTo(CBase another) {
            if (another instanceof FontInfo) {
                FontInfo fontInfo2 = (FontInfo) another;
                boolean itemChanged = !TextUtils.equals(groupName, fontInfo2.groupName)
                        || !TextUtils.equals(fontName, fontInfo2.fontName)
                        || !TextUtils.equals(fontNameL, fontInfo2.fontNameL)
                        || !TextUtils.equals(fontNameF, fontInfo2.fontNameF);

                boolean versionChanged = !TextUtils.equals(fontVersion, fontInfo2.fontVersion);
                return union(itemChanged, versionChanged);
            }
            // An object of another CBase type can't be matched field by field, so it is always
            // reported as changed in both respects.
            return CResult.BothChanged;
        }
    }
}
