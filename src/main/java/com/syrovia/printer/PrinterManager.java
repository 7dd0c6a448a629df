/*
 * Starts and cancels printer discovery through one shared instance, and turns NFC launch intents
 * into connections. startDiscovery hands the search to DzPrinter and maps its final progress to a
 * "finished" or "failed" notice sent through DzPrinterManager. An activity calls parseIntent to
 * detect an NFC intent that carries NDEF messages. It then calls handleNdefIntent, which reads
 * printer info from that intent and asks DzPrinterManager to connect, with NFC as the cause.
 */
package com.syrovia.printer;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.manager.DzPrinterManager;

/**
 * 打印机的搜索与NFC连接。搜索结果通过 {@link DzPrinterManager#discoveryListeners} 通知（消息82、83、84）。
 */
public class PrinterManager {
    /**
     * {@link #cancel(int)} 的标志：取消搜索
     */
    public static final int CANCEL_DISCOVERY = 0x20000;

    protected static PrinterManager sInstance;

    /**
     * The instance is created on first use, and the method is synchronized so two threads making
     * the first call cannot each create one.
     */
    public static synchronized PrinterManager getInstance() {
        if (sInstance == null) {
            sInstance = new PrinterManager();
        }
        return sInstance;
    }

    /**
     * 开始搜索指定类型的打印机。
     */
    public boolean startDiscovery(IDzPrinter.AddressType type) {
        boolean ok = DzPrinter.getInstance().discovery(type, new IDzPrinter.IActionCallback() {
            @Override
            public void onProgress(IDzPrinter.GeneralProgress progress, Object cookie) {
                // Only Success, Failed, Cancelled and Timeout send an end notice; any other
                // progress value is ignored here.
                switch (progress) {
                    case Success:
                        DzPrinterManager.notifyDiscoveryEnded(DzPrinterManager.MSG_DISCOVERY_FINISHED);
                        break;
                    case Failed:
                    case Cancelled:
                    case Timeout:
                        DzPrinterManager.notifyDiscoveryEnded(DzPrinterManager.MSG_DISCOVERY_FAILED);
                        break;
                }
            }
        });
        // When the search cannot start, the failure notice is still sent, so listeners learn of it
        // and the caller also gets false.
        if (!ok) DzPrinterManager.notifyDiscoveryEnded(DzPrinterManager.MSG_DISCOVERY_FAILED);
        return ok;
    }

    /**
     * 取消操作，flags 见 {@link #CANCEL_DISCOVERY}。
     */
    public void cancel(int flags) {
        // flags is a bit mask, and only the CANCEL_DISCOVERY bit has an effect here.
        if ((flags & CANCEL_DISCOVERY) != 0) {
            BluetoothUtils.cancelDiscovery();
        }
    }

    /**
     * 解析启动界面的Intent：key 中带有转发的原始Intent时，先用它的内容替换 intent。
     *
     * @return 2 表示带有NDEF消息的NFC打印机Intent，0 表示其它
     */
    public static int parseIntent(Activity activity, String key, Intent intent) {
        if (intent == null) return 0;
        // When key holds a forwarded Intent, its action and extras overwrite the received intent
        // in place. The NFC check below, and any later reader of this same intent, then see the
        // forwarded content.
        Parcelable inner = intent.getParcelableExtra(key);
        if (inner instanceof Intent) {
            intent.setAction(((Intent) inner).getAction());
            intent.replaceExtras(((Intent) inner).getExtras());
        }
        String action = intent.getAction();
        // Any of the three NFC dispatch actions qualifies, but only with NDEF messages attached;
        // for example, a TAG_DISCOVERED intent without EXTRA_NDEF_MESSAGES returns 0.
        if ((NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
                && intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            return 2;
        }
        return 0;
    }

    /**
     * 处理NFC碰一碰的消息：连接NFC信息中的打印机。
     */
    public boolean handleNdefIntent(Intent intent) {
        IDzPrinter.PrinterInfo info = IDzPrinter.PrinterInfo.valueOf(intent);
        // If no printer info can be read from the intent, the method returns false and makes no
        // connection attempt.
        if (info == null) return false;
        return DzPrinterManager.connect(new DzPrinterInfo(info.getPrinterAddress()), DzPrinterManager.DzConnectCause.NFC);
    }
}
