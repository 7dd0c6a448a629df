/*
 * Edits the name, address and key path of a network data link and saves them as JSON. The file to
 * edit reaches the screen through a static field that show sets before the screen starts, so the
 * screen must be opened through show. Confirm checks the input, writes the file and returns its
 * path through onOk, then closes.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzNetData;
import com.syrovia.excel.NetDataInfo;
import com.syrovia.view.DzActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.base.BaseActivity;

/**
 * Creates or edits a network data link: a .netData file in the data folder holding the address
 * that DzNetData requests and the key path to the rows in its JSON answer.
 */
public class NetDataSettingActivity extends BaseActivity {
    // The .netData file being edited, or null for a new link.
    private static String mCurrentFile;

    private EditText mNameEdit;
    private EditText mHostEdit;
    private EditText mMapEdit;

    /**
     * This overwrites the file set by any earlier call; onCreate reads it when the screen starts.
     */
    public static void show(Context context, String currentFile, DzActivity.OnProgressListener listener) {
        mCurrentFile = currentFile;
        DzActivity.show(NetDataSettingActivity.class, context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_data_setting);
        setBackIconOnly(R.drawable.icon_title_back);
        findViewById(R.id.title_backicon_only).setOnClickListener(v -> onBackPressed());
        setTitle(R.string.wb_create_link);
        setOptionText(R.string.DzCommon_confirm);
        mNameEdit = findViewById(R.id.edit_net_data_name);
        mHostEdit = findViewById(R.id.edit_net_data_host);
        mMapEdit = findViewById(R.id.edit_net_data_map);
        // When editing, the name comes from the file name and is locked, so the save below writes
        // back to the same file.
        if (!DzString.isEmpty(mCurrentFile)) {
            mNameEdit.setText(DzFile.fileNameWithoutExt(mCurrentFile));
            mNameEdit.setEnabled(false);
            NetDataInfo info = NetDataInfo.parse(DzFile.loadString(mCurrentFile));
            // A file that does not parse leaves the address and key path empty.
            if (info != null) {
                mHostEdit.setText(info.getNetDataHost());
                mMapEdit.setText(info.getNetDataMap());
            }
        }
    }

    @Override
    public void onTitleOptionClick(View v) {
        String name = mNameEdit.getText().toString().trim();
        NetDataInfo info = new NetDataInfo();
        info.setNetDataHost(mHostEdit.getText().toString().trim());
        info.setNetDataMap(mMapEdit.getText().toString().trim());
        // DzNetData only requests http(s) addresses.
        if (DzString.isEmpty(name) || !DzString.startsWith(info.getNetDataHost(), "http")) {
            DzToast.show(R.string.DzDataController_file_format_error);
            return;
        }
        // A new link is saved in the data folder, under the name passed through
        // DzFile.getFileName, with the first supported extension; an existing link is overwritten
        // in place.
        String file = DzString.isEmpty(mCurrentFile) ? FilePathManager.sDataPath + DzFile.getFileName(name) + DzNetData.SupportedExtNames[0] : mCurrentFile;
        // If saving fails, the screen stays open with the input kept.
        if (DzFile.saveString(file, JSON.toJSONString(info))) {
            onOk(file);
            finish();
        }
    }
}
