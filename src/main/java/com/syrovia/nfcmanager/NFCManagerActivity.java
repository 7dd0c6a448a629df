package com.syrovia.nfcmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.printer.PrinterManager;

public class NFCManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parses a copy of the launching intent; only a parseIntent result of 2 reaches the
        // printer manager.
        Intent intent = new Intent(getIntent());
        if (PrinterManager.parseIntent(this, "com.syrovia.manager.EXTRA_NDEF_INTENT", intent) == 2) {
            // 打印机通过NFC连接的消息，需要处理。
            PrinterManager.getInstance().handleNdefIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 结束该Activity。
        finish();
    }
}
