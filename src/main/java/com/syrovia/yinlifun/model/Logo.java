/*
 * Models for the logo catalogue. LogoInfos is a VersionItems list of LogoInfo with an extra
 * fileVersion. LogoInfo compares its descriptive fields for VersionItems.compareTo and uses a bit
 * flag to mark background images. Its toString gives the value from LogoManager instead of JSON.
 */
package com.syrovia.yinlifun.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.yinlifun.manager.LogoManager;

public interface Logo {
    /**
     * fileVersion is not part of the VersionItems comparison, so a change to it alone is not
     * reported there.
     */
    public static class LogoInfos extends ApiResult.VersionItems<LogoInfo> {
        @JSONField
        public String fileVersion;
    }

    public static class LogoInfo extends Base.CBase {
        /**
         * A bit in flag. hasFlag(Flag_Background) is true for flag 1 or 3, and false for flag 2.
         */
        public static final int Flag_Background = 1;

        @JSONField
        public String logoName;

        @JSONField
        public String logoVersion;

        @JSONField
        public String logoVersionL;

        @JSONField
        public int flag;  // 1:背景图片

        @JSONField
        public String downloadURL;

        @JSONField
        public String groupName;

        @JSONField
        public int sortIndex;

        public boolean hasFlag(int flag) {
            return (this.flag & flag) != 0;
        }

        /**
         * Unlike fonts, a change in downloadURL, sortIndex or flag counts as a content change.
         * Only logoVersion counts as a version change, and logoVersionL is not compared. Another
         * CBase type gives BothChanged.
         */
        @Override
        public CResult compareTo(CBase another) {
            if (another instanceof LogoInfo) {
                LogoInfo logoInfo2 = (LogoInfo) another;
                boolean itemChanged = !TextUtils.equals(logoName, logoInfo2.logoName) ||
                        !TextUtils.equals(groupName, logoInfo2.groupName) ||
                        !TextUtils.equals(downloadURL, logoInfo2.downloadURL) ||
                        sortIndex != logoInfo2.sortIndex ||
                        flag != logoInfo2.flag;
                boolean versionChanged = !TextUtils.equals(logoVersion, logoInfo2.logoVersion);
                return union(itemChanged, versionChanged);
            }
            return CResult.BothChanged;
        }

        @Override
        public String toString() {
            // Replaces Base's JSON text with whatever LogoManager.getLogoFile gives for this logo.
            // fieldsToMap and string joins will show that value for a LogoInfo.
            return LogoManager.getLogoFile(this);
        }
    }
}
