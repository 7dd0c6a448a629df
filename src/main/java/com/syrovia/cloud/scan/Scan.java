/*
 * Groups the JSON data types used by scan-code features: login details from a scan, one template's
 * metadata, and a template result that can compare itself to another. Every field is a public
 * string bound by fastjson's JSONField annotation under its own field name.
 */
package com.syrovia.cloud.scan;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;
import com.syrovia.common.DzString;

/**
 * 扫码相关数据结构体
 */
public interface Scan {
    /**
     * 扫码登录信息
     */
    class ScanLoginInfo extends Base {
        /**
         * 登录者当前的登录ID
         */
        @JSONField
        public String loginID;
        /**
         * 登录者当前App标识
         */
        @JSONField
        public String app;
        /**
         * 认证App标识
         */
        @JSONField
        public String apvApp;
        /**
         * 服务端扫码请求标识
         */
        @JSONField
        public String reqApp;
        /**
         * 扫码信息有效时间（秒）
         */
        @JSONField
        public String timeout;
        /**
         * 扫码地址
         */
        @JSONField
        public String scanURL;
        /**
         * 服务端扫码ID
         */
        @JSONField
        public String slID;
    }

    /**
     * 模板信息
     */
    class TemplateResultInfo extends Base {
        /**
         * 数据版本号
         */
        @JSONField
        public String version;
        /**
         * 起始数据版本号
         */
        @JSONField
        public String baseID;
        /**
         * 全局唯一GUID
         */
        @JSONField
        public String globalID;
        /**
         * 模板名
         */
        @JSONField
        public String name;
        /**
         * 系列名
         */
        @JSONField
        public String series;
        /**
         * 当前模板在系列中的相对顺序。
         */
        @JSONField
        public String flag;
        /**
         * 模板 ID
         */
        @JSONField
        public String templateID;
    }

    /**
     * 模板结果
     */
    class TemplateResult extends Base.CBase {
        @JSONField
        public String globalID;
        @JSONField
        public String infos;

        /**
         * Returns Equal only when o is also a TemplateResult whose globalID and infos both match
         * by DzString.equals. Any other object, including other CBase subtypes, yields
         * ContentChanged.
         */
        @Override
        public Base.CResult compareTo(CBase o) {
            if (o instanceof TemplateResult) {
                TemplateResult r = (TemplateResult) o;

                if (DzString.equals(globalID, r.globalID) && DzString.equals(infos, r.infos)) {
                    return Base.CResult.Equal;
                }
            }
            return Base.CResult.ContentChanged;
        }
    }

}
