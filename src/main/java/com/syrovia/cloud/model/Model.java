/*
 * Describes one factory's printer model list as cached and fetched from the cloud, and compares
 * single model entries to detect content changes.
 */
package com.syrovia.cloud.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.common.DzString;

public interface Model
{
    class ModelInfos extends ApiResult.VersionItems<ModelInfo>
    {
        /** 厂商 ID */
        @JSONField
        public String   factoryID;
    }

    class ModelInfo extends Base.CBase
    {
        /** 型号名称 */
        @JSONField
        public String   modelName;

        /** 型号系列 */
        @JSONField
        public String   modelSeries;

        /**
         * Any object that is not a ModelInfo counts as changed; otherwise the entries are equal
         * only when both model name and model series match under DzString.equals, and inherited
         * fields are not compared.
         */
        @Override
        public Base.CResult compareTo(
            Base.CBase _other)
        {
            if (!(_other instanceof ModelInfo))
                return Base.CResult.ContentChanged;

            ModelInfo tmp = (ModelInfo) _other;

            if (!DzString.equals(modelName, tmp.modelName))
                return Base.CResult.ContentChanged;

            if (!DzString.equals(modelSeries, tmp.modelSeries))
                return Base.CResult.ContentChanged;

            return Base.CResult.Equal;
        }
    }
}
