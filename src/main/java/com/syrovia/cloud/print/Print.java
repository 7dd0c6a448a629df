/*
 * Request models for print reporting. TemplateInfo identifies a template by factory, user and
 * template IDs. PrintInfo extends it, so one print record carries those three IDs together with
 * the printer, client, app, session and label size and page count of the job.
 */
package com.syrovia.cloud.print;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;

public interface Print {
    public static class TemplateInfo extends Base {
        @JSONField
        public String factoryID;

        @JSONField
        public String userID;

        @JSONField
        public String templateID;
    }

    /**
     * Because it inherits from TemplateInfo, a PrintInfo has 14 JSON fields: the three template
     * IDs plus the eleven declared here.
     */
    public static class PrintInfo extends TemplateInfo {
        /**
         * 打印机序列号
         */
        @JSONField
        public String printerSerialNo;

        /**
         * 客户端ID
         */
        @JSONField
        public String clientID;

        /**
         * 应用程序名字
         */
        @JSONField
        public String appName;

        /**
         * 应用程序版本
         */
        @JSONField
        public String appVersion;

        /**
         * 登录ID
         */
        @JSONField
        public String loginID;

        /**
         * 标签宽度
         */
        @JSONField
        public int labelWidth;

        /**
         * 标签总长度
         */
        @JSONField
        public int totalLength;

        /**
         * 打印的标签页数
         */
        @JSONField
        public int pages;
    }
}
