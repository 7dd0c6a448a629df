/*
 * Application setup that runs once per process. After the base setup, it configures NoHttp with
 * 30-second connect and read timeouts and with its cache and cookie stores disabled. In debuggable
 * builds it also turns on NoHttp logging with the app name as tag. Finally, prepare installs the
 * app's global manager.
 */
package com.syrovia.yinlifun.main;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.view.DzResource;
import com.syrovia.yinlifun.manager.MyGlobalManager;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;

public class MyApplication extends DzApplication {
    /**
     * Extension for editor files; MainActivity.createConsumableLabel appends it to the temporary
     * copy it creates.
     */
    public static final String sEditorFileExtName = ".wdfx";

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化网络请求库NoHttp.
        NoHttp.initialize(this, new NoHttp.Config()
                .setConnectTimeout(30 * 1000)  // 全局连接超时时间.
                .setReadTimeout(30 * 1000)  // 全局服务器响应超时时间.
                .setCacheStore(new DBCacheStore(this).setEnable(false))  // 关闭NoHttp内置缓存功能
                .setCookieStore(new DBCookieStore(this).setEnable(false)));  // 关闭NoHttp内置Cookie管理

        if (isDebuggable()) {
            //设置NoHttp打印Log
            Logger.setDebug(true);
            Logger.setTag(DzResource.getString(R.string.app_name));
        }

        prepare();
    }

    /**
     * Runs last in onCreate, after NoHttp is ready; it is protected, so a subclass may override
     * it.
     */
    protected void prepare() {
        setGlobalManager(MyGlobalManager.sGlobalManager);
    }
}
