package com.syrovia.nfcmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrovia.common.DzApplication;
import com.syrovia.printer.PrinterManager;
import com.syrovia.view.DzActivity;

public class NFCManagerActivity extends DzActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tap is handled once the agreement is accepted (at once after an earlier start); by
        // then the application has started the managers, as for the main screen.
        DzApplication.piAgreement.registerReceiver(agreementHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isUseToInitGlobalManager() {
        return true;
    }

    @Override
    protected void onDestroy() {
        DzApplication.piAgreement.unregisterReceiver(agreementHandler);
        agreementHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    Handler agreementHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DzApplication.piAgreement.unregisterReceiver(this);
            // Parses a copy of the launching intent; only a parseIntent result of 2 reaches the
            // printer manager.
            Intent intent = new Intent(getIntent());
            if (msg.what == DzApplication.agreeAgreement && PrinterManager.parseIntent(NFCManagerActivity.this, "com.syrovia.manager.EXTRA_NDEF_INTENT", intent) == 2) {
                // 打印机通过NFC连接的消息，需要处理。
                PrinterManager.getInstance().handleNdefIntent(intent);
            }
            // 结束该Activity。
            finish();
        }
    };
}
