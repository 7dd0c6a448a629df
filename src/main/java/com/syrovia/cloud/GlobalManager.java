/*
 * Application-wide hooks for the label editor. init records the display density and current
 * printer DPI in the shared EnvironmentManager and listens for printer changes on the main looper
 * to keep the DPI current. It also installs a crash handler that posts crash details to the cloud.
 * Label-name and font queries are handed to LabelsManager and FontManager. fini unregisters the
 * printer handler, so init and fini should be paired on the same instance.
 */
package com.syrovia.cloud;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzCrashHandler;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.manager.IGlobalManager;
import com.syrovia.view.CmActivity;
import com.syrovia.wdcloud.R;

/**
 * 全局管理器
 */
public class GlobalManager implements IDzManager, IGlobalManager, com.syrovia.editor.label.manager.GlobalManager {
    /**
     * 私有文件的路径
     */
    public static final String sPrivatePath = FilePathManager.sHistoryPath;

    /**
     * API接口默认使用的语言
     */
    public static final boolean sWebApiLanguage = DzConfig.getBool(R.string.webapi_language, true);
    /**
     * Shared instance. The printer handler is a per-instance field, so fini must run on the same
     * object as init to unregister what init registered.
     */
    public static final GlobalManager sGlobalManager = new GlobalManager();

    @Override
    public void init(CmActivity context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        EnvironmentManager.sGlobalEnvironmentManager.setDensity(metrics.density);

        // Registering before updateCurrPrinter means a printer change that arrives just after the
        // first read still triggers another update.
        registerPrinterChangedHandler(mPrinterManagerHandler);
        updateCurrPrinter();

        // Each crash report is sent as a POST to the cloud URL's /api/crash path with a null
        // listener, so its outcome is neither handled nor shown.
        DzCrashHandler.install(new DzCrashHandler.Handler() {
            @Override
            public void onCrashInfo(String detailInfo, int flag) {
                Crash.CrashRequest crashRequest = new Crash.CrashRequest();
                crashRequest.loginID = LoginManager.getLoginID();
                crashRequest.clientID = LoginManager.getClientID();
                crashRequest.clientType = LoginManager.getClientType();
                crashRequest.clientVersion = LoginManager.getClientVersion();
                crashRequest.appName = LoginManager.getAppName();
                crashRequest.appVersion = LoginManager.getAppVersion();
                crashRequest.printerSerialNo = LoginManager.getPrinterSerialNo();
                crashRequest.detailInfo = detailInfo;
                crashRequest.flag = flag;
                ApiResult.request(LoginManager.sCloudURL + "/api/crash", crashRequest, Crash.CrashRequest.class, null);
            }
        });
    }

    @Override
    public void fini() {
        DzPrinterManager.piCurrChanged.unregisterReceiver(mPrinterManagerHandler);
    }

    /**
     * 获取一个不重复的标签名称
     */
    @Override
    public String getFirstUnusedName(BaseControl control) {
        return LabelsManager.sLocalLabels.getFirstUnusedName();
    }

    /**
     * 是否已经有了相同名称的标签
     */
    @Override
    public boolean isLabelNameUsed(BaseControl control, String name) {
        return LabelsManager.sLocalLabels.isLabelNameUsed(name);
    }

    /**
     * 获取指定字体的类型
     */
    @Override
    public Typeface getFontTypeface(BaseControl control, String fontName) {
        return FontManager.getFontTypeface(fontName);
    }

    /**
     * 字体选择
     */
    @Override
    public boolean selectFont(BaseControl control, String currFontName, OnSelectionListener l) {
        return false;
    }

    /**
     * 字体高度选择
     */
    @Override
    public boolean selectFontHeight(BaseControl control, OnSelectionListener l) {
        return false;
    }

    public void registerPrinterChangedHandler(Handler handler) {
        // The isReceiverRegistered check keeps repeated init calls from registering the same
        // handler twice.
        if (handler != null && !DzPrinterManager.piCurrChanged.isReceiverRegistered(handler)) {
            DzPrinterManager.piCurrChanged.registerReceiver(handler);
        }
    }

    /**
     * Bound to the main looper, so messages sent to it are handled on that thread whichever thread
     * sends them.
     */
    protected Handler mPrinterManagerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A printer switch, a state change and a ready message all refresh the DPI; other
            // message codes are ignored.
            switch (msg.what) {
                // 打印机状态变化的消息
                case DzPrinterManager.MSG_PRINTER_CHANGED:
                case DzPrinterManager.MSG_STATE_CHANGED:
                case DzPrinterManager.MSG_PRINTER_READY:
                    updateCurrPrinter();
                    break;
            }
        }
    };

    /**
     * An absent or disconnected printer leaves the last DPI in place rather than resetting it.
     */
    protected void updateCurrPrinter() {
        DzPrinterInfo printer = DzPrinterManager.getCurrPrinter();
        if (printer != null && printer.isConnected()) {
            EnvironmentManager.sGlobalEnvironmentManager.setPrinterDPI(printer.mPrinterDPI);
        }
    }
}
