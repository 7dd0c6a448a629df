package com.syrovia.yinlifun.manager;

import android.app.Activity;
import android.graphics.Typeface;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.print.PrintManager;
import com.syrovia.common.DzConfig;
import com.syrovia.common.FileUtils;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.manager.EditorSupport;
import com.syrovia.editor.label.manager.PathManager;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.view.AppContext;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzActivity;
import com.syrovia.yinlifun.main.FontSelector;
import com.syrovia.yinlifun.model.Base;
import com.syrovia.yinlifun.model.Font;

/**
 * 全局管理类，实现系统级的基本的编辑支持接口
 */
public class GlobalManager implements EditorSupport {
    
    /**
     * 内部管理配置信息的文件名
     */
    public static final String fnGlobalSetting    = "GlobalSetting.bin";
    
    /**
     * When true, font requests also send the current settings language as the "language"
     * parameter.
     */
    public static final boolean sWebApiLanguage = DzConfig.getBoolean(R.string.webapi_language, true);
    
    public static final GlobalManager sGlobalManager = new GlobalManager();
    
    /**
     * 内部管理配置信息
     */
    public static class GlobalSetting extends Base {
    }
    
    /**
     * 私有化配置文件的保存路径，类似于私有应用的配置文件路径。
     */
    public static final String sPrivatePath = PathManager.sPrivatePath;
    
    /**
     * 内部管理配置信息
     */
    public static GlobalSetting sGlobalSetting = new GlobalSetting();
    
    /**
     * 初始化全局资源管理器，应该在总应用启动后只需调用一次即可。
     * @param context 当前应用的 Context 对象
     */
    public static void init(CmActivity context) {
        // Settings load first; on a read or parse failure, the default GlobalSetting stays in use.
        load();

        // 初始化打印机服务接口
        DzPrinterManager.init(context, sPrivatePath);

        // FontManager.init() returns at once and loads in a background task; font queries block in
        // waitReady() until that task finishes.
        FontManager.init(context);
        LogoManager.init(context);
        LabelsManager.init(context);
        PrintManager.init(context);
    }

    /**
     * 反初始化全局资源管理器，应该在总应用退出前只需调用一次即可。
     */
    public static void fini() {
        // Shutdown runs in roughly reverse order of init; FontManager.fini() flushes any pending
        // font list save.
        PrintManager.fini();
        LabelsManager.fini();
        FontManager.fini();

        DzPrinterManager.fini();
        
        // With false, save() returns true without writing, so settings are not written here.
        save(false);
    }
    
    /**
     * 加载配置信息，这是一个同步操作。
     * @return 若加载成功并返回 true，否则返回 false
     */
    public static boolean load() {
        // A missing or unparsable file returns null and keeps the current settings.
        GlobalSetting globals = GlobalSetting.parse(FileUtils.readText(sPrivatePath + fnGlobalSetting), GlobalSetting.class);
        if (globals == null) {
            return false;
        }

        sGlobalSetting = globals;
        return true;
    }
    
    /**
     * 保存配置信息，这是一个同步操作。
     * @param force 是否需要强制保存，为 false 时不保存
     * @return 若保存成功并返回 true，否则返回 false
     */
    public static boolean save(boolean force) {
        // Only a forced call writes the file; otherwise it reports success without doing anything.
        if (!force) {
            return true;
        }
        return FileUtils.writeText(sPrivatePath + fnGlobalSetting, sGlobalSetting.toString(false));
    }

    /**
     * 获取指定标签的第一个未使用的标签名。
     * 
     * @param ctrl 指定标签
     * @return 返回标签的第一个未使用的标签名
     */
    @SuppressWarnings("unused") // ctrl 暂时不用
    public String getFirstUnusedName(BaseControl ctrl) {
        return LabelsManager.sLocalLabels.getFirstUnusedName();
    }

    /**
     * 判断指定标签名是否已经在使用中；当更改控件的 {@link BaseControl#getName() 标签名}时，会调用此方法判断该标签名是否可以使用。
     *
     * @param ctrl 指定标签
     * @param name 要检查的标签名
     * @return 若指定标签已经在使用中返回 true，否则返回 false
     */
    @SuppressWarnings("unused") // ctrl 暂时不用
    public boolean isLabelNameUsed(BaseControl ctrl, String name) {
        return LabelsManager.sLocalLabels.isLabelNameUsed(name);
    }

    /**
     * 选择指定文本控件需要使用的字体；当需要更改控件的字体时，会调用此方法。若成功设置了字体则返回 true，否则返回 false。
     *
     * @param ctrl     指定文本控件
     * @param fontName 指定的当前首选字体名
     * @param listener 回调函数，选择了字体时调用 onOk() 通知新的字体名，取消选择时调用 onCancel() 通知取消操作。
     * @return 若成功设置了字体则返回 true，否则返回 false
     */
    @SuppressWarnings("unused") // ctrl 暂时不用
    public boolean selectFont(BaseControl ctrl, String fontName, final EditorSupport.ResultListener listener) {
        // The selector's result is cast to Font.FontInfo, and listener must not be null.
        FontSelector.show(AppContext.get(), new DzActivity.ResultListener() { // 调用字体管理页面，进行字体的选择

            @SuppressWarnings("synthetic-access")
            @Override
            public void onOk(Activity activity, Object result) {
                super.onOk(activity, result);
                listener.onOk(activity, ((Font.FontInfo) result).fontName);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onCancel(Activity activity) {
                super.onCancel(activity);
                listener.onCancel(activity);
            }
        });

        // Always returns true, because the selection completes later through the listener.
        return true;
    }

    /**
     * 获取指定字体的 Typeface 对象；当需要绘制控件的字体时，会调用此方法。<br>
     * 若字体 Typeface 对象已缓存，则立即返回，否则将会立即加载字体文件创建 Typeface 对象并缓存，可能需要较长的时间。若字体文件无法获取，则返回 null。
     *
     * @param ctrl     指定文本控件
     * @param fontName 字体名
     * @return 返回指定字体的 Typeface 对象。
     */
    @SuppressWarnings("unused") // ctrl 暂时不用
    @Override
    public Typeface getFontTypeface(BaseControl ctrl, String fontName) {
        return FontManager.getFontTypeface(fontName);
    }
    
    
}
