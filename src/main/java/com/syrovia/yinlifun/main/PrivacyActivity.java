/*
 * Shows the privacy statement as a web page: start opens this activity through DzActivity.show,
 * and onCreate sets the layout and title, then loads a fixed remote page into the layout's
 * WebView.
 */
package com.syrovia.yinlifun.main;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.view.DzActivity;

/**
 * 隐私政策
 */
public class PrivacyActivity extends DzActivity {

    public static void start(final Context context, DzActivity.OnProgressListener listener) {
        DzActivity.show(PrivacyActivity.class, context, listener);
    }

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitle(R.string.dzview_privacy_title);

        loadPrivacyPage();
    }

    private void loadPrivacyPage() {
        webView = (WebView) findViewById(R.id.webView);

        // Fetched from a fixed https address on every onCreate, so the page needs network access
        // to appear.
        webView.loadUrl("https://www.label-vendor.example/software_statement.html");
    }

}
