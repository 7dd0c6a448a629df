package com.syrovia.weidabase.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * The data file and sheet chosen in a data preview; the sheet id is 1-based text.
 */
public class SelectedDataInfo {
    @JSONField
    public String mFilePath;
    @JSONField
    public String mSheetId;

    public SelectedDataInfo(String filePath, String sheetId) {
        mFilePath = filePath;
        mSheetId = sheetId;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
