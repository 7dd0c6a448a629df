/*
 * Describes the logo catalogue fetched from the cloud: a versioned list of entries, each with
 * names, group, flag bits, version and a relative download URL. The compareTo override tells
 * whether two entries differ in their shown properties, in their version, or in both, and
 * LogoManager uses this when it replaces the catalogue. getLogoFile turns the download URL into
 * the path of the local cache file. toString returns that same path.
 */
package com.syrovia.cloud.logo;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.editor.label.manager.FilePathManager;

public interface Logo {
    /**
     * logo图片信息
     */
    class LogoInfos extends ApiResult.VersionItems<LogoInfo> {
        /**
         * LogoManager stamps this with its FileVersion before saving, and on load it drops any
         * cache whose value is older.
         */
        @JSONField
        public String fileVersion;
    }

    class LogoInfo extends Base.CBase {
        public static final int Flag_Background = 1; // 当可设置背景图时，该Logo区取其中的背景图（用于Label）

        @JSONField
        public int sortIndex; // 排序索引
        @JSONField
        public String groupName; // 分组名称（用于Label）
        @JSONField
        public String groupNameF; // 繁体的分组名称（用于Label）
        @JSONField
        public String logoName; // 名称（用于Label）
        @JSONField
        public String logoNameF; // 繁体的名称（用于Label）
        @JSONField
        public int logoFlag; // Flag的值（用于Label）
        @JSONField
        public String logoVersion; // 版本（用于Label更新Logo时的版本比较）
        @JSONField
        public String downloadURL; // 下载链接（相对域名，用于Label）

        /**
         * True if any bit of the given flag is set. For example, logoFlag 3 with Flag_Background
         * (1) gives true.
         */
        public boolean hasFlag(int flag) {
            return (logoFlag & flag) != 0;
        }

        @Override
        public Base.CResult compareTo(Base.CBase src) {
            if (src instanceof LogoInfo) {
                LogoInfo s = (LogoInfo) src;
                // The first flag marks a change in any shown property (names, groups, URL, flag),
                // the second a change in logoVersion; union combines the two into one CResult.
                return Base.CBase.union(
                        !TextUtils.equals(logoName, s.logoName)
                                || !TextUtils.equals(logoNameF, s.logoNameF)
                                || !TextUtils.equals(groupName, s.groupName)
                                || !TextUtils.equals(groupNameF, s.groupNameF)
                                || !TextUtils.equals(downloadURL, s.downloadURL)
                                || logoFlag != s.logoFlag,
                        !TextUtils.equals(logoVersion, s.logoVersion));
            }
            // Anything that is not a LogoInfo counts as changed in both respects.
            return Base.CResult.BothChanged;
        }

        @Override
        public String toString() {
            // Returns the cache path, which is null when there is no download URL.
            return getLogoFile();
        }

        /**
         * 获得该Logo缓存文件的路径名称
         * <p>
         * 文件扩展名为：_dtmp
         */
        public String getLogoFile() {
            // With no download URL there is nothing to cache, so there is no path.
            if (TextUtils.isEmpty(downloadURL)) {
                return null;
            }

            // Slashes become underscores so the whole URL fits in one file name. For example,
            // logo/a/b.png becomes sLogoPath + logo_a_b.png_dtmp.
            return FilePathManager.sLogoPath + downloadURL.replace('/', '_') + "_dtmp";
        }
    }
}
