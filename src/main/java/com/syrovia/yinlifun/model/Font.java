package com.syrovia.yinlifun.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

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

        @Override
        public CResult compareTo(CBase another) {
            if (another instanceof FontInfo) {
                FontInfo fontInfo2 = (FontInfo) another;
                boolean vvc = !TextUtils.equals(groupName, fontInfo2.groupName)
                        || !TextUtils.equals(fontName, fontInfo2.fontName)
                        || !TextUtils.equals(fontNameL, fontInfo2.fontNameL)
                        || !TextUtils.equals(fontNameF, fontInfo2.fontNameF);

                boolean vnc = !TextUtils.equals(fontVersion, fontInfo2.fontVersion);
                return union(vvc, vnc);
            }
            return CResult.BothChanged;
        }
    }
}
