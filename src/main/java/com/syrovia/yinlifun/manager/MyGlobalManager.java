/*
 * Application-wide manager singleton: init loads the stored global settings, then starts the
 * printer, font, logo, border, industry, login, user, model, labels, print and ribbon managers
 * before the base init runs, and fini finalises them from the print manager back to the printer
 * manager before the base fini. The settings object is read from a file under sPrivatePath named
 * fnGlobalSetting. Font and font-height selection requests are not handled here but passed on as
 * broadcasts on piMyGlobalChanged.
 */
package com.syrovia.yinlifun.manager;

import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.model.ModelManager;
import com.syrovia.cloud.print.PrintManager;
import com.syrovia.cloud.ribbon.RibbonManager;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzFile;
import com.syrovia.common.ProcessIntent;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.view.CmActivity;
import com.syrovia.yinlifun.cloud.BorderManager;
import com.syrovia.yinlifun.cloud.IndustryManager;
import com.syrovia.yinlifun.cloud.LogoManager;

public class MyGlobalManager extends GlobalManager {
    public static final MyGlobalManager sGlobalManager = new MyGlobalManager();

    /** 调用{@link #load()}系列加载默认全局设置参数 */
    public static GlobalSetting sGlobalSetting = new GlobalSetting();

    public static class GlobalSetting extends Base {
    }

    /**
     * Init all singleton object
     */
    @Override
    public void init(CmActivity activity) {
        // load's result is ignored: on a missing or unparsable file the default settings stay in
        // place and start-up continues.
        load();

        DzPrinterManager.init(activity, sPrivatePath);
        FontManager.init(activity);
        LogoManager.init();
        BorderManager.init();
        IndustryManager.init();
        // The stored login is restored and the server greeted before the managers that read it.
        LoginManager.init(activity);
        UserManager.init(activity);
        ModelManager.init(activity);
        LabelsManager.init(activity);
        PrintManager.init(activity);
        RibbonManager.init();

        super.init(activity);
    }

    /**
     * Re-runs init for the font, logo, border, industry, user, labels, print and ribbon managers
     * in the same relative order as init; the printer, login and model managers and the loaded
     * settings are left untouched, and no fini is called first.
     */
    public void onLanguageChangedInit(CmActivity activity){
        FontManager.init(activity);
        LogoManager.init();
        BorderManager.init();
        IndustryManager.init();
        UserManager.init(activity);
        LabelsManager.init(activity);
        PrintManager.init(activity);
        RibbonManager.init();

    }

    /**
     * Cleanup all singleton object
     */
    @Override
    public void fini() {
        PrintManager.fini();
        LabelsManager.fini();
        ModelManager.fini();
        UserManager.fini();
        LoginManager.fini();
        IndustryManager.fini();
        BorderManager.fini();
        LogoManager.fini();
        FontManager.fini();
        DzPrinterManager.fini();

        // Passing false skips the write, so this call returns true without saving; settings reach
        // the file only through save(true).
        save(false);

        super.fini();
    }

    //-----------------------------------------------------------------------------
    // 用于全局设置参数的加载与保存
    public static boolean load() {
        // The path is sPrivatePath plus fnGlobalSetting; when Base.parse gives null for that text,
        // the method returns false and keeps the current sGlobalSetting.
        String string = DzFile.loadString(sPrivatePath + fnGlobalSetting);
        GlobalSetting globalSetting = Base.parse(string, GlobalSetting.class);
        if (globalSetting == null) {
            return false;
        }

        sGlobalSetting = globalSetting;
        return true;
    }

    /**
     * With needSave false nothing is written and true is returned; with true the settings are
     * serialised with toString(false) and the result of DzFile.saveString decides the return
     * value.
     */
    public static boolean save(boolean needSave) {
        if (needSave) {
            String string = sGlobalSetting.toString(false);
            if (!DzFile.saveString(sPrivatePath + fnGlobalSetting, string)) {
                return false;
            }
        }

        return true;
    }

    // "全局设置参数"的文件存储URI
    public static final String fnGlobalSetting = "GlobalSetting.bin";

    @Override
    public boolean selectFont(BaseControl selectedControl, String curFontName,
            com.syrovia.editor.label.manager.GlobalManager.OnSelectionListener listener) {
        // No picker is shown here: the listener is handed to piMyGlobalChanged with code
        // WhatFontChanged and true is returned at once; selectedControl and curFontName are not
        // used.
        piMyGlobalChanged.sendBroadcast(WhatFontChanged, listener);
        return true;
    }
    @Override
    public boolean selectFontHeight(BaseControl selectedControl,
            com.syrovia.editor.label.manager.GlobalManager.OnSelectionListener listener) {
        piMyGlobalChanged.sendBroadcast(WhatFontHeightChanged, listener);
        return true;
    }

    // 用于广播字体监听事件
    public static final int WhatFontChanged = 0;
    public static final int WhatFontHeightChanged = 1;
    /**
     * selectFont and selectFontHeight both broadcast on this one instance, told apart only by
     * WhatFontChanged (0) or WhatFontHeightChanged (1).
     */
    public static final ProcessIntent piMyGlobalChanged = new ProcessIntent();
}
