/*
 * Describes logos fetched from the cloud: LogoInfos is a versioned item list with a fileVersion,
 * and LogoInfo holds one logo's names, group, download URL, version and flag bits. LogoInfo
 * compares itself with another item to report which kinds of field changed.
 */
package com.syrovia.yinlifun.cloud;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;

/**
 * 功能：Logo对象
 */
public interface Logo {

    class LogoInfos extends ApiResult.VersionItems<LogoInfo> {
        @JSONField
        public String fileVersion;
    }

    class LogoInfo extends Base.CBase {
        /**
         * The first argument to union is true when any name, group, download URL or flag differs,
         * the second when logoVersion differs; logoVersionL and sortIndex are not compared, and
         * any other CBase type yields BothChanged.
         */
        @Override
        public Base.CResult compareTo(Base.CBase base) {
            if(base instanceof LogoInfo) {
                LogoInfo o = (LogoInfo) base;
                return Base.CBase.union(
                        !TextUtils.equals(this.logoName, o.logoName)
                    ||  !TextUtils.equals(this.logoNameF, o.logoNameF)
                    ||  !TextUtils.equals(this.groupName, o.groupName)
                    ||  !TextUtils.equals(this.groupNameF, o.groupNameF)
                    ||  !TextUtils.equals(this.downloadURL, o.downloadURL)
                    ||  this.logoFlag != o.logoFlag
                    , !TextUtils.equals(this.logoVersion, o.logoVersion)
                );
            } else {
                return Base.CResult.BothChanged;
            }
        }

        @Override
        public String toString() {
            return LogoManager.getLogoFile(this);
        }
        @JSONField
        public String groupName;
        @JSONField
        public String groupNameF;
        @JSONField
        public String logoName;
        @JSONField
        public String logoNameF;
        @JSONField
        public String downloadURL;
        /**
         * logo版本，用于标记logo是否需要下载更新
         */
        @JSONField
        public String logoVersion;
        @JSONField
        public String logoVersionL;
        @JSONField
        public int sortIndex;

        // Logo标志：bit掩预定如下：
        // bit0: 是否是背景图片
        public static final int Flag_Background = 1;
        @JSONField
        public int logoFlag;

        /**
         * Example: logoFlag 3 has Flag_Background set (3 & 1 = 1), logoFlag 2 does not.
         */
        public boolean hasFlag(int flag) {
            return (logoFlag & flag) != 0;
        }
    }
}
