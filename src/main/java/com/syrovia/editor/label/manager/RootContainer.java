/*
 * Implemented by the root label and reached through EnvironmentManager.getRootContainer. It gives
 * contained controls their file paths, temporary files, the bound data sheet, text and images by
 * data column, page-info refresh and mirror settings.
 */
package com.syrovia.editor.label.manager;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.data.MirrorInfo;
import com.syrovia.excel.DataInfo;

import java.util.Map;

/**
 * 根控件（标签）向其中的控件提供的服务：文件、临时文件、数据表和页信息。
 */
public interface RootContainer {
    BaseControl getRootControl();

    EnvironmentManager getEnvironmentManager();

    SelectionManager getSelectionManager();

    String getFileName();

    String getFilePath();

    String getTempFile(String extName);

    void deleteTempFiles();

    DataInfo getDataSheet();

    boolean hasDataFile(boolean check);

    boolean hasDataValues();

    int getDataColumn(int tid, String dataName);

    String getShownDataColumnNameString(String context);

    String getShownText(int tid, String dataName, int rowIndex, int columnIndex);

    Object getShownImage(int tid, String dataName);

    void collectDataNames(BaseControl control, int tid, String context, Map<String, BaseControl.UsedDataNameInfo> results);

    void refreshPageInfo();

    void onEnvironmentChanged();

    MirrorInfo getMirrorInfo();
}
