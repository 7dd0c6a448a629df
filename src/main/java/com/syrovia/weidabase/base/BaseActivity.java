/*
 * Base activity that relays a process-wide language-change broadcast to subclasses through
 * onLanguageChanged. Its handler is registered on the shared ProcessIntent in onCreate and
 * unregistered in onDestroy. It also pads the content view for system bars and display cutouts.
 */
package com.syrovia.weidabase.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syrovia.common.ProcessIntent;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;

public class BaseActivity extends DzActivity {
    public static final int WhatLanguageChanged = 0;
    /**
     * A single static ProcessIntent is shared by every BaseActivity instance, so one broadcast
     * reaches all activities that are alive.
     */
    public static final ProcessIntent piLanguageChange = new ProcessIntent();

    protected Handler mLanguageChangeHandler = DzHandler.createHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WhatLanguageChanged:
                    onLanguageChanged();
                    break;
                default:
                    break;
            }
            // Returning false marks the message as not handled by the callback, which under
            // Handler.Callback lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        piLanguageChange.registerReceiver(mLanguageChangeHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        piLanguageChange.unregisterReceiver(mLanguageChangeHandler);
    }

    /**
     * An empty hook; subclasses override it to reload their language-dependent text when the
     * broadcast arrives.
     */
    public void onLanguageChanged() {

    }

    @Override
    public void setupWindowInsets(int resId) {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Each side uses the larger of the cutout and bar insets; for example, a left cutout
            // of 80 with a left bar of 0 gives 80. Top padding is fixed at 0.
            v.setPadding(Math.max(cutout.left, bars.left), 0, Math.max(cutout.right, bars.right), Math.max(cutout.bottom, bars.bottom));
            // Both inset types are reported as zero to child views, so they do not add the same
            // space a second time.
            return new WindowInsetsCompat.Builder(windowInsets)
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 0))
                    .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 0, 0, 0))
                    .build();
        });
    }
}
