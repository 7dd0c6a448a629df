/*
 * Runs the splash screen: once the user agrees to the agreement broadcast from DzApplication, it
 * checks permissions, and whether they are granted or not it prepares bundled assets and then
 * opens MainActivity. initData starts a 15-second fallback timer, checks that a hash of configured
 * app strings matches a stored key, sets printer and editor defaults, then asks
 * OperationalControl, for each of five zip bundles (online labels, fonts, logos, borders, shops),
 * whether that bundle must be extracted. Each bundle reports its code on piSplashChanged whether
 * it was extracted on a worker thread or skipped. unZipHandler marks each code in results, and
 * once all five are marked it cancels the timer and opens the main page half a second later.
 */
package com.syrovia.yinlifun.main;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.operational.OperationalControl;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzAssets;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTimer;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.printer.DzPrinter;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSplashActivity;

import java.util.Objects;

public class SplashActivity extends DzSplashActivity {
    /**
     * Message codes sent on piSplashChanged, one per asset bundle; their values 0 to 4 also serve
     * as slots in results, so adding a bundle needs a new code, a larger results array and a new
     * case in unZipHandler.
     */
    private final int WhatOnlineLabelsUnziped = 0;
    private final int WhatLogosUnziped = 1;
    private final int WhatFontsUnziped = 2;
    private final int WhatBordersUnziped = 3;
    private final int WhatShopsUnziped = 4;

    /**
     * Channel the version callbacks and worker threads use to report a finished bundle to
     * unZipHandler; initData registers the receiver and onDestroy removes it.
     */
    public final ProcessIntent piSplashChanged = new ProcessIntent();

    /**
     * The base class gets an empty first array and INTERNET plus WAKE_LOCK in the second; its
     * outcome callbacks onSuccess and onFailed both lead to initData.
     */
    public SplashActivity() {
        super(new String[0], new String[]{Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK});
    }

    /**
     * The permission outcome does not change the flow: success and failure both call initData, so
     * asset setup runs even when permissions are refused.
     */
    @Override
    protected void onSuccess(int requestCode) {
        initData();
    }

    @Override
    protected void onFailed(int requestCode) {
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The agreement receiver is registered before super.onCreate runs, so it is in place
        // before anything the base class's setup starts.
        DzApplication.piAgreement.registerReceiver(agreementHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 权限申请返回时
        switch (requestCode) {
            // Request code 1 is treated as the return from the permission screen, and permissions
            // are checked again.
            case 1: {
                // 重新申请权限
                checkPermissions();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Registration comes before any createDefault call because the version callbacks may
        // broadcast at once, and a code sent before registration would never mark its slot in
        // results.
        piSplashChanged.registerReceiver(unZipHandler);
        mTimer = new DzTimer(new Runnable() {
            @Override
            public void run() {
                gotoMainActivity();
            }
        });
        // Fallback: after 15 000 ms the main page opens even if some bundle never reports, for
        // example if an extraction thread never finishes.
        mTimer.start(1000 * 15);
        // If the hash does not match, an error toast is shown and the splash closes without
        // preparing any bundle; onDestroy then cancels the timer that was just started.
        if (isNotGenuine()) {
            Toast.makeText(this, "数据发生未知错误", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A saved connect type of 0, which is also the result when nothing is saved, turns on the
        // preference for Bluetooth BLE; any other stored value turns it off.
        DzPrinter.supportPreferBluetoothBLE = (getPrinterConnectType() == 0);
        EnvironmentManager.shownBarcodeTextGap = false;
        createDefaultOnlineLabels();
        createDefaultFonts();
        createDefaultLogos();
        createDefaultBorders();
        createDefaultShops();

        initDefaultValue();
    }

    private void initDefaultValue() {
        // Editor defaults are applied on every launch: a label of 22 by 12, no placeholder for
        // null images, single-direction border cutting and a border scale of 1.
        EnvironmentManager.sGlobalEnvironmentManager.setLabelWidth(22f);
        EnvironmentManager.sGlobalEnvironmentManager.setLabelHeight(12f);
        EnvironmentManager.sGlobalEnvironmentManager.setShownNullImage(false);
        EnvironmentManager.isSingleDirectionCuttingBorder = true;
        EnvironmentManager.sGlobalEnvironmentManager.setBorderScale(1f);
    }

    /**
     * Handles the user's agreement decision on the main looper. On agreement it initialises
     * OperationalControl, checks permissions and removes every agreement receiver, so a repeated
     * broadcast is ignored. On refusal it closes the splash.
     */
    Handler agreementHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == DzApplication.agreeAgreement) {
                OperationalControl.init();
                checkPermissions();
                DzApplication.piAgreement.unregisterAllReceiver();
            } else if (msg.what == DzApplication.disagreeAgreement) {
                finish();
            }
        }
    };

    /**
     * One slot per bundle: 0 means not yet reported and 1 means reported. Completion needs all
     * five slots set to 1, in any order, and a duplicate code just sets its slot again.
     */
    private int[] results = new int[5];

    Handler unZipHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message in) {
            switch (in.what) {
                case WhatOnlineLabelsUnziped:
                    results[WhatOnlineLabelsUnziped] = 1;
                    break;
                case WhatLogosUnziped:
                    results[WhatBordersUnziped] = 1;
                    break;
                case WhatFontsUnziped:
                    results[WhatFontsUnziped] = 1;
                    break;
                case WhatBordersUnziped:
                    results[WhatLogosUnziped] = 1;
                    break;
                case WhatShopsUnziped:
                    results[WhatShopsUnziped] = 1;
                    break;
                default:
                    break;
            }

            // Returns at the first unset slot. For example, with {1,1,0,1,1}, nothing happens
            // until the missing code arrives. After all five slots are set, every further message
            // calls onUnZipCacheSuccess again.
            for (int result : results) {
                if (result == 0) {
                    return;
                }
            }

            onUnZipCacheSuccess();
        }
    };

    private DzTimer mTimer;

    /**
     * Waits 500 ms on the main handler, then cancels the fallback timer so it does not also fire,
     * and opens the main page.
     */
    private void onUnZipCacheSuccess() {
        DzHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTimer.cancel();
                gotoMainActivity();
            }
        }, 500);
    }

    /**
     * These numbers are passed to checkVersion together with each bundle's key string, and
     * OperationalControl uses them to choose between onUpdate, which extracts the bundle, and
     * onNoUpdate.
     */
    private final int OnlineLabelZipVersion = 12;
    private final int LogoZipVersion = 12;
    private final int FontZipVersion = 12;
    private final int BorderZipVersion = 12;
    private final int ShopZipVersion = 12;

    /**
     * 跳转主页面
     */
    public void gotoMainActivity() {
        // The hash check runs again only when bit 0x40 of the current time in milliseconds is
        // clear; on a mismatch the method returns without navigating or closing.
        if ((System.currentTimeMillis() & 0x40) == 0 && isNotGenuine()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 创建默认的标签模版
     */
    public void createDefaultOnlineLabels() {
        // On update, a WorkThread deletes the old online label folder, copies OnlineLabels.zip
        // from assets to the base path, unzips it there with GBK for entry names, and deletes the
        // zip. The code is broadcast after the try block, so success, a null copy result and any
        // Throwable all count as done.
        OperationalControl.sOpControl.checkVersion("createDefaultOnlineLabels", OnlineLabelZipVersion, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                //更新
                new WorkThread() {
                    @Override
                    public void loop() {
                        try {
                            if (DzDirectory.exists(FilePathManager.sOnlinePath)) {
                                DzDirectory.delete(FilePathManager.sOnlinePath);
                            }
                            final String strZipFilePath = FilePathManager.sBasePath + "OnlineLabels.zip";
                            final String temp = DzAssets.getClonedFile(SplashActivity.this, "OnlineLabels.zip", strZipFilePath);
                            if (temp != null) {
                                // 解压zip压缩文件
                                DzFile.unZipFile(strZipFilePath, FilePathManager.sBasePath, "GBK");
                                DzFile.delete(strZipFilePath);
                            }
                            // The label list is reloaded for the last user even when the asset
                            // copy returned null, using whatever files remain on disk.
                            LabelsManager.loadOnlineLabelInfos(UserManager.getLastUserID());
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        piSplashChanged.sendBroadcast(WhatOnlineLabelsUnziped);
                    }
                }.start(4);
            }

            @Override
            public void onNoUpdate() {
                piSplashChanged.sendBroadcast(WhatOnlineLabelsUnziped);
            }
        });
    }

    /**
     * 创建默认的字体
     */
    public void createDefaultFonts() {
        // Same extraction steps for Fonts.zip after clearing the font folder, with no label
        // reload.
        OperationalControl.sOpControl.checkVersion("createDefalutFonts", FontZipVersion, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                //更新
                new WorkThread() {
                    @Override
                    public void loop() {
                        try {
                            if (DzDirectory.exists(FilePathManager.sFontPath)) {
                                DzDirectory.delete(FilePathManager.sFontPath);
                            }
                            String strZipFilePath = FilePathManager.sBasePath + "Fonts.zip";
                            final String temp = DzAssets.getClonedFile(SplashActivity.this, "Fonts.zip", strZipFilePath);
                            if (temp != null) {
                                // 解压zip压缩文件
                                DzFile.unZipFile(strZipFilePath, FilePathManager.sBasePath, "GBK");
                                DzFile.delete(strZipFilePath);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }

                        piSplashChanged.sendBroadcast(WhatFontsUnziped);
                    }
                }.start(4);
            }

            @Override
            public void onNoUpdate() {
                piSplashChanged.sendBroadcast(WhatFontsUnziped);
            }
        });
    }

    /**
     * 创建默认的商标
     */
    public void createDefaultLogos() {
        // Same extraction steps for Logos.zip after clearing the logo folder.
        OperationalControl.sOpControl.checkVersion("createDefaultLogos", LogoZipVersion, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                //更新
                new WorkThread() {
                    @Override
                    public void loop() {
                        try {
                            if (DzDirectory.exists(FilePathManager.sLogoPath)) {
                                DzDirectory.delete(FilePathManager.sLogoPath);
                            }
                            String strZipFilePath = FilePathManager.sBasePath + "Logos.zip";
                            final String temp = DzAssets.getClonedFile(SplashActivity.this, "Logos.zip", strZipFilePath);
                            if (temp != null) {
                                // 解压zip压缩文件
                                DzFile.unZipFile(strZipFilePath, FilePathManager.sBasePath, "GBK");
                                DzFile.delete(strZipFilePath);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        piSplashChanged.sendBroadcast(WhatLogosUnziped);
                    }
                }.start(4);
            }

            @Override
            public void onNoUpdate() {
                piSplashChanged.sendBroadcast(WhatLogosUnziped);
            }
        });
    }

    public void createDefaultBorders() {
        // Unlike the other bundles, the existing border folder is not deleted before Borders.zip
        // is unzipped over the base path.
        OperationalControl.sOpControl.checkVersion("createDefaultBorders", BorderZipVersion, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                //更新
                new WorkThread() {
                    @Override
                    public void loop() {
                        try {
                            final String strZipFilePath = FilePathManager.sBasePath + "Borders.zip";
                            final String temp = DzAssets.getClonedFile(SplashActivity.this, "Borders.zip", strZipFilePath);
                            if (temp != null) {
                                // 解压zip压缩文件
                                DzFile.unZipFile(strZipFilePath, FilePathManager.sBasePath, "GBK");
                                DzFile.delete(strZipFilePath);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        piSplashChanged.sendBroadcast(WhatBordersUnziped);
                    }
                }.start(4);
            }

            @Override
            public void onNoUpdate() {
                piSplashChanged.sendBroadcast(WhatBordersUnziped);
            }
        });
    }

    public void createDefaultShops() {
        // Same extraction steps for Shops.zip after clearing the shop folder.
        OperationalControl.sOpControl.checkVersion("createDefaultShops", ShopZipVersion, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                //更新
                new WorkThread() {
                    @Override
                    public void loop() {
                        try {
                            if (DzDirectory.exists(FilePathManager.sShopPath)) {
                                DzDirectory.delete(FilePathManager.sShopPath);
                            }
                            final String strZipFilePath = FilePathManager.sBasePath + "Shops.zip";
                            final String temp = DzAssets.getClonedFile(SplashActivity.this, "Shops.zip", strZipFilePath);
                            if (temp != null) {
                                // 解压zip压缩文件
                                DzFile.unZipFile(strZipFilePath, FilePathManager.sBasePath, "GBK");
                                DzFile.delete(strZipFilePath);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        piSplashChanged.sendBroadcast(WhatShopsUnziped);
                    }
                }.start(4);
            }

            @Override
            public void onNoUpdate() {
                piSplashChanged.sendBroadcast(WhatShopsUnziped);
            }
        });
    }


    /**
     * Joins four configured strings with '#' between them, hashes the result with
     * DzString.dothanHash and compares it to the stored genuine_key string; returns true when they
     * differ.
     */
    private boolean isNotGenuine() {
        String appName = DzConfig.getString(R.string.app_name);
        String strApp = appName + "#" + DzConfig.getString(R.string.app_name_upload)
                + "#" + DzConfig.getString(R.string.factory_name) + "#"
                + DzConfig.getString(R.string.dzview_update_apk_name);
        return !DzString.equals(DzString.dothanHash(strApp),
                DzConfig.getString(R.string.genuine_key));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both receivers are dropped here so no further broadcast reaches a destroyed activity.
        // The fallback timer stops too, so a closed splash (e.g. after the genuineness check
        // refused) opens no main page later.
        if (mTimer != null) mTimer.cancel();
        piSplashChanged.unregisterReceiver(unZipHandler);
        DzApplication.piAgreement.unregisterReceiver(agreementHandler);
    }

    /**
     * 读取保存的打印机连接类型，没有保存时返回0
     */
    private int getPrinterConnectType() {
        // Reads BluetoothType/BluetoothConnectType.bin under the app folder in external files
        // storage. A missing file, or text that DzInteger.parse rejects, gives 0, and
        // requireNonNull throws if getExternalFilesDir returns null.
        String path = DzFile.getSafePath(Objects.requireNonNull(getExternalFilesDir(DzResource.getString(com.syrovia.common.R.string.DzCommon_app_path))).getAbsolutePath()) + "BluetoothType/BluetoothConnectType.bin";
        if (DzFile.exists(path)) {
            String type = DzFile.loadString(path);
            DzInteger type1 = DzInteger.parse(type);
            if (type1 != null) {
                return type1.value;
            }
        }
        return 0;
    }
}
