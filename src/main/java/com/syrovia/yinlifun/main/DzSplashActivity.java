/*
 * Splash screen that checks permissions and then prepares local data before opening MainActivity.
 * Once permissions are settled, prepareAndEnterMain unpacks the bundled labels again when their
 * version marker is missing or not "1". It copies bundled fonts on first run and loads the font
 * info list into FontManager on every run. cloneLabels wipes the labels directory, extracts
 * Labels.zip from the assets, writes the marker, registers each extracted .wdfx label with
 * LabelsManager and PrintManager, and opens one label by file name.
 */
package com.syrovia.yinlifun.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DirectoryUtils;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.FileUtils;
import com.syrovia.common.PermissionUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.yinlifun.manager.FontManager;
import com.syrovia.yinlifun.manager.LabelsManager;
import com.syrovia.cloud.print.PrintManager;

import java.io.File;

public class DzSplashActivity extends com.syrovia.view.DzSplashActivity {

    /**
     * Stays 0, so the first permission request uses code 0, the case onActivityResult loops on.
     */
    private int permissionRequestCode = 0;

    public DzSplashActivity() {
        // Two permission lists go to the base splash: one with storage, Bluetooth and location,
        // and one with internet, phone state and wake lock.
        super(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        // 蓝牙相关
                        , Manifest.permission.BLUETOOTH
                        , Manifest.permission.BLUETOOTH_ADMIN
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                },
                new String[]{Manifest.permission.INTERNET
                        , Manifest.permission.READ_PHONE_STATE
                        , Manifest.permission.WAKE_LOCK});
    }

    @Override
    protected void prepareAndEnterMain(int permissionRequestCode) {
        FileUtils.ensureDirectory(com.syrovia.editor.label.manager.StoragePaths.labelsDir);
        // The marker file sits in a fixed subfolder of the labels directory; cloneLabels writes
        // "1" into it only after a successful unzip.
        File file = new File(com.syrovia.editor.label.manager.StoragePaths.labelsDir + "3FE39BDE-BE36-49F2-BB16-05B6F9D1E4AF/LabelVersion.bin");
        if(file.exists()) {
            String str = FileUtils.readText(file);
            // Any content other than "1", such as an empty or older marker, forces a full
            // re-extraction.
            if(!StringUtils.isEqual(str, "1")) {
                cloneLabels(this);
            }
        } else {
            cloneLabels(this);
        }

        // 加载字体
        if (FileUtils.ensureDirectory(com.syrovia.editor.label.manager.StoragePaths.fontsDir)) {
            String fontFile = com.syrovia.editor.label.manager.StoragePaths.fontsDir + "Fonts.bin";
            // Fonts are copied only when Fonts.bin is missing; existing font files are not
            // replaced even if the assets change.
            if (!FileUtils.exists(fontFile)) {
                logger.d("FontManager.init() clone start ...");
                com.syrovia.common.AssetUtils.copyToFile(this, "Fonts.bin", fontFile);
                // Each bundled font is saved under a localized file name instead of its asset
                // name.
                com.syrovia.common.AssetUtils.copyToFile(this, "SIMHEI.ttf", com.syrovia.editor.label.manager.StoragePaths.fontsDir + "黑体.ttf");
                com.syrovia.common.AssetUtils.copyToFile(this, "KATONG.ttf", com.syrovia.editor.label.manager.StoragePaths.fontsDir + "卡通简体.ttf");
                com.syrovia.common.AssetUtils.copyToFile(this, "HAPPY.ttf", com.syrovia.editor.label.manager.StoragePaths.fontsDir + "快乐体.ttf");
                com.syrovia.common.AssetUtils.copyToFile(this, "WENYI.ttf", com.syrovia.editor.label.manager.StoragePaths.fontsDir + "文艺体.ttf");
                logger.d("FontManager.init() clone finished.");
            }
            // Runs on every launch, so FontManager always gets the font info read from disk,
            // whether it was just copied or already there.
            FontManager.setFontInfos(FileUtils.readObject(fontFile));
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing the splash keeps it off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = (ImageView) findViewById(R.id.background_splash);
        if (imageView != null) {
            imageView.setBackground(getResources().getDrawable(R.drawable.background_splash));
        }

        // Permissions are checked in onCreate; the flow goes on only through onPermissionsChecked,
        // either at once or after onActivityResult.
        if (!PermissionUtils.hasPermissions(this)) {
            PermissionUtils.requestPermissions(this, permissionRequestCode);
        } else {
            onPermissionsChecked(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 0 repeats the request until every permission is granted, so the app
            // cannot enter without them.
            case 0:
                if (!PermissionUtils.hasPermissions(this)) {
                    PermissionUtils.requestPermissions(this, 0);
                } else {
                    onPermissionsChecked(true);
                }
                break;
            // Request code 1 goes on without checking permissions again.
            case 1:
                onPermissionsChecked(true);
                break;
        }
    }

    public static void cloneLabels(Context context) {
        // The directory is recreated only when an existing one was deleted; ensureDirectory in
        // prepareAndEnterMain covers the case where it never existed.
        if(DirectoryUtils.exists(com.syrovia.editor.label.manager.StoragePaths.labelsDir) && DirectoryUtils.delete(com.syrovia.editor.label.manager.StoragePaths.labelsDir)) {
            FileUtils.ensureDirectory(com.syrovia.editor.label.manager.StoragePaths.labelsDir);
        }
        logger.d("LabelManager.init() clone start ...");
        String zipFile = com.syrovia.editor.label.manager.StoragePaths.labelsDir + "Labels.zip";
        File file = com.syrovia.common.AssetUtils.copyToFile(context, "Labels.zip", zipFile);
        // If the asset copy fails, or the unzip below fails, no marker is written, so the next
        // launch tries the clone again.
        if (file != null) {
            // 解压缩
            if (FileUtils.unzip(zipFile, com.syrovia.editor.label.manager.StoragePaths.labelsDir, "GBK")) {
                //告诉广告标签版本号，以便系统操作升级
                FileUtils.writeText(com.syrovia.editor.label.manager.StoragePaths.labelsDir + "3FE39BDE-BE36-49F2-BB16-05B6F9D1E4AF/LabelVersion.bin", "1");
                // 删除标签文件
                FileUtils.delete(zipFile);
                // Only the fixed subfolder is scanned, and only entries whose extension matches
                // ".wdfx" (case ignored) are registered.
                File[] files = DirectoryUtils.listFiles(com.syrovia.editor.label.manager.StoragePaths.labelsDir + "3FE39BDE-BE36-49F2-BB16-05B6F9D1E4AF");
                DzArrayList<LabelsManager.LabelInfo> labels = new DzArrayList<>();
                for (File f : files) {
                    String type = FileUtils.getExtension(f.getName());
                    if (StringUtils.isEqualIgnoreCase(".wdfx", type)) {
                        // Each label is registered with LabelsManager, and the returned info is
                        // used to notify PrintManager of the cloned file name.
                        LabelsManager.LabelInfo labelInfo = LabelsManager.sLocalLabels.onLabelChanged(f.getPath());
                        PrintManager.onCloned(labelInfo.fileName);
                        labels.add(labelInfo);
                    }
                }

                if (labels != null && labels.size() > 0) {
                    for(LabelsManager.LabelInfo info: labels) {
                        // Of the registered labels, only the one with this exact file name is
                        // opened.
                        if(StringUtils.isEqualIgnoreCase(info.fileName, "F3B7CABC-C3AF-4AC9-A661-9962944AFC66.wdfx")) {
                            LabelsManager.onLabelOpened(info.getFileName());
                        }
                    }
                }
            }
        }
        logger.d("LogoManager.init() clone finished.");
    }

}
