/*
 * JSON-mapped types for templates downloaded by consumable: one entry pairs a template identifier
 * with a saved file name, and a wrapper holds a list of such entries.
 */
package com.syrovia.cloud.ribbon;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;

import java.util.List;

/**
 * 按耗材下载的标签模板：耗材的模板标识（globalID）与下载后的模板文件名（templateID）。
 */
public interface RibbonDownloadTemplate {
    class RibbonDownloadTemplateInfo extends Base {
        @JSONField
        public String globalID;
        @JSONField
        public String templateID;
    }

    class RibbonDownloadTemplateInfos extends Base {
        @JSONField
        public List<RibbonDownloadTemplateInfo> items;
    }
}
