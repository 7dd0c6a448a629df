/*
 * Displays one of three agreement pages in a WebView, chosen by a static show type that the static
 * show methods set before starting the activity. onCreate picks the title from that type, then
 * initView sets up the WebView, picks the URL and, if the network is available, posts the load.
 * The user agreement URL depends on the app language, falling back to the system language when the
 * setting is AUTO. Cache and cookies are wiped when the view is set up and again in onDestroy.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.net.DzNetUtil;

@SuppressWarnings({"unused"})
public class DzWebViewActivity extends DzActivity {

    private WebView mWebView;
    // Static, so the type reaches onCreate without going through an intent; every instance reads
    // whichever value show set last.
    protected static int mShowType;
    private static final int ShowType_agreement = 1;
    private static final int ShowType_privacy = 2;
    private static final int ShowType_register_agreement= 3;

    /**
     * 显示用户使用许可协议
     *
     * @param context 上下文
     */
    public static void showAgreement(Context context, OnProgressListener progressListener)
    {
        show(context, ShowType_agreement,progressListener);
    }

    /**
     * 显示用户的隐私协议
     *
     * @param context 上下文
     */
    public static void showPrivacy(Context context, OnProgressListener progressListener)
    {
        show(context, ShowType_privacy,progressListener);
    }

    /**
     * 显示注册界面的用户使用许可协议
     *
     * @param context 上下文
     */
    public static void shownRegisterAgreement(Context context, OnProgressListener progressListener)
    {
        show(context, ShowType_register_agreement,progressListener);
    }


    /**
     * 按类型显示协议页面
     *
     * @param context 上下文
     */
    public static void show(Context context, int showType, OnProgressListener progressListener)
    {
        mShowType=showType;
        show(DzWebViewActivity.class,context,progressListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // An unknown type leaves the title unchanged, while initView falls back to the English
        // user agreement URL.
        switch (mShowType)
        {
            case ShowType_agreement:
                setTitle(R.string.dzview_agreement_user);
                break;
            case ShowType_privacy:
                setTitle(R.string.DzCommon_privacy_policy);
                break;
            case ShowType_register_agreement:
                setTitle(R.string.dzview_agreement_user);
                break;
        }
        initView();
    }
    private  void initView() {
        mWebView=(WebView)findViewById(R.id.wv_agreement);
        clearCookies();
        // 禁止本地文件访问
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mWebView.getSettings().setAllowFileAccess(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Removes any JavaScript interface registered under these names, so page scripts cannot
        // reach it.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // setInitialScale takes a percentage, so pages open at 150 percent.
        mWebView.setInitialScale(150);
        String url ;

        DzApplication.Language language = DzApplication.getLanguage();
        switch (mShowType)
        {
            case ShowType_agreement:
                // Example: language AUTO with a Traditional Chinese system picks the Chinese URL;
                // any other language keeps this English default.
                url=DzString.AgreementUserWebPageUrlEn;
                if (language == DzApplication.Language.SIMPLIFIED_CHINESE
                        || language == DzApplication.Language.TRADITIONAL_CHINESE)
                    url=DzString.AgreementUserWebPageUrl;
                else if (language == DzApplication.Language.AUTO)
                {
                    DzApplication.Language systemLanguage = DzApplication.getSystemLanguage();
                    if (systemLanguage == DzApplication.Language.SIMPLIFIED_CHINESE
                        || systemLanguage == DzApplication.Language.TRADITIONAL_CHINESE)
                        url=DzString.AgreementUserWebPageUrl;
                }

                break;
            case ShowType_privacy:
                url=DzString.AgreementPrivacyWebPageUrl;
                break;
            case ShowType_register_agreement:
                url=DzString.AgreementUserRegisterWebPageUrl;
                break;
            default:
                url=DzString.AgreementUserWebPageUrlEn;
        }


        // Without a network a toast is shown and nothing is loaded, leaving the page blank while
        // the activity stays open.
        if (!DzNetUtil.isNetworkAvailable(this)) {
            DzToast.show(DzResource.getString(R.string.dzview_msg_not_open_network));
            return ;
        }

        final String useUrl = url;
        // loadUrl runs later from the WebView's message queue, after onCreate has returned.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(useUrl);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCookies();
    }

    // clearCache(true) also deletes disk cache files, and removeAllCookie empties the app-wide
    // CookieManager, so cookies set by any other WebView in the app go as well.
    private void clearCookies() {
        mWebView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

}
