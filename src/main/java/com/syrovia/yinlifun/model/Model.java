/*
 * Models for the label model catalogue. ModelInfos is a VersionItems list of ModelInfo tagged with
 * a factory ID. ModelInfo has no version of its own, so its compareTo reports only content
 * changes.
 */
package com.syrovia.yinlifun.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.common.DzString;

public interface Model {
    public static class ModelInfos extends ApiResult.VersionItems<ModelInfo> {

        @JSONField
        public String factoryID;
    }

    public static class ModelInfo extends Base.CBase {
        @JSONField
        public String modelSeries;

        @JSONField
        public String modelName;

        @Override
        public CResult compareTo(CBase another) {
            if (another instanceof ModelInfo) {
                ModelInfo modelInfo2 = (ModelInfo) another;
                boolean itemChanged = !DzString.equals(modelName, modelInfo2.modelName)
                        || !DzString.equals(modelSeries, modelInfo2.modelSeries);
                // Never gives VersionChanged; the only version change a list can show comes from
                // the list's own version field in VersionItems.compareTo.
                return itemChanged ? CResult.ContentChanged : CResult.Equal;
            }
            // Another CBase type is reported as ContentChanged, not BothChanged as Logo and Font
            // do.
            return CResult.ContentChanged;
        }
    }
}
