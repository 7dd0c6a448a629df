/*
 * Shows a help web page in a restricted WebView, loading a configured address with the current app
 * language appended as a query parameter. onCreate registers a main-thread handler for global
 * intents, sets up the WebView, then loads the page. Language-change messages and the title bar's
 * refresh button both rerun the same refresh, which resets the title, clears cache and cookies,
 * and reloads. onDestroy unregisters the handler and clears cookies again.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.net.DzNetUtil;

import java.util.Objects;

/**
 * 显示帮助网页。
 */
@SuppressWarnings({"reverse", "unused"})
public class DzHelpActivity extends DzActivity {
    /**
     * 启动一个{@link DzHelpActivity}对象。
     *
     * @param context          - 调用者的上下文对象
     * @param progressListener - 用于传递初始化参数或跟踪 Activity 的状态的回调对象
     */
    public static void show(Context context, OnProgressListener progressListener) {
        show(DzHelpActivity.class, context, progressListener);
    }

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // Registered before the first load, so any language change from here on reloads the page.
        DzApplication.GlobalIntent.registerReceiver(mLanguageChangeHandler);

        initView();
        refreshContentWithLanguage();
    }

    private void initView() {
        mWebView = findViewById(R.id.wv_agreement);
        WebSettings settings = mWebView.getSettings();
        // 禁用文件系统访问，防止 file:// URL 访问设备本地文件
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);
        // 启用 JavaScript（用于现代网页交互）
        settings.setJavaScriptEnabled(true);
        // 启用 DOM 存储（支持现代 Web 功能）
        settings.setDomStorageEnabled(true);
        // 设置混合内容模式：允许 HTTPS 页面加载 HTTP 资源（兼容性好，适合公网）
        // 若仅加载 HTTPS 资源，可设为 MIXED_CONTENT_NEVER_ALLOW
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 移除系统注入的 JavaScript 接口，减少攻击面
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // The page starts at 220 percent zoom.
        mWebView.setInitialScale(220);
    }

    @Override
    public void refreshContentWithLanguage() {
        refreshTitleBar();
        refreshWebView();
    }

    private void refreshTitleBar() {
        setTitle(R.string.DzCommon_help);
        setOptionText(
                DzResource.getString(R.string.DzCommon_refresh),
                v -> refreshContentWithLanguage()
        );
    }

    private void refreshWebView() {
        if (mWebView == null) return;

        // Cache and cookies are cleared before every load, so each refresh starts without stored
        // state from the previous page.
        clearCookies();

        // The configured address is passed through DzString.simpleEncrypt before use. An unset
        // value falls back to an empty string.
        String baseUrl = DzString.simpleEncrypt(DzConfig.getString(R.string.dz_help_url, ""));
        DzApplication.Language currentLang = DzApplication.getLanguage();

        // AUTO is resolved to the system language, and if that still yields null the code falls
        // back to en. For example, a langID of xx gives baseUrl?language=xx.
        if (currentLang == DzApplication.Language.AUTO) {
            currentLang = DzApplication.getSystemLanguage();
        }

        String langCode = currentLang != null ? currentLang.langID : "en";
        String fullUrl = baseUrl + "?language=" + langCode;

        if (DzNetUtil.isNetworkAvailable(this)) {
            // Posted to the WebView's queue so the load runs after current work. With no network,
            // only a toast is shown and the old page stays.
            mWebView.post(() -> mWebView.loadUrl(Objects.requireNonNull(fullUrl)));
        } else {
            DzToast.show(DzResource.getString(R.string.dzview_msg_not_open_network));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DzApplication.GlobalIntent.unregisterReceiver(mLanguageChangeHandler);
        clearCookies();
    }

    private void clearCookies() {
        if (mWebView != null) {
            mWebView.clearCache(true);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    private final Handler mLanguageChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only WhatGI_LanguageChanged messages refresh the content. All others are ignored.
            if (msg.what == DzApplication.WhatGI_LanguageChanged) {
                refreshContentWithLanguage();
            }
        }
    };
}
