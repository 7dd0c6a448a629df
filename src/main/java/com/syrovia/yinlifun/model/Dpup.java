/*
 * Describes one firmware upgrade package as it arrives in JSON. It gives the model, series and
 * hardware flags the package targets, the highest current version it applies to, the version it
 * installs and where to download it. upgradeVersion and flag stay 0 when their keys are absent.
 */
package com.syrovia.yinlifun.model;

import com.alibaba.fastjson.annotation.JSONField;

public interface Dpup {
    public static class DpupInfo extends Base {
        /**
         * 升级固件ID
         */
        @JSONField
        public String dpupID;

        /**
         * 机型
         */
        @JSONField
        public String baseModel;

        /**
         * 硬件版本标识
         */
        @JSONField
        public String hardwareFlags;

        /**
         * 升级到该版本之前的最高版本
         */
        @JSONField
        public String maxCurrSoftVersion;

        /**
         * 升级的固件版本
         */
        @JSONField
        public String softwareVersion;

        /**
         * A whole-number counterpart of softwareVersion; no meaning for its values is defined
         * here.
         */
        @JSONField
        public int upgradeVersion;

        /**
         * 固件升级的下载地址
         */
        @JSONField
        public String downloadURL;

        /**
         * 固件升级的注释
         */
        @JSONField
        public String dpupMessage;

        /**
         * 固件发布的时间
         */
        @JSONField
        public String releaseTime;

        /**
         * 设备系列
         */
        @JSONField
        public String deviceSeries;

        @JSONField
        public int flag;
    }
}
