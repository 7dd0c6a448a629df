/*
 * Static layer over the DzPrinter singleton that the rest of the app uses. init loads the saved
 * printer list and installs sPrinterCallback. The callback turns printer state changes into
 * messages 11, 12 and 13, sent to piCurrChanged and to each handler in stateListeners, and it
 * updates sCurrPrinter, sLastState and sManuInfo. On a new connection it asks the printer for
 * consumable info, which arrives as message 81 on piManuInfoChanged. Found printers are forwarded
 * as 82 to discoveryListeners, and 83 or 84 are sent through notifyDiscoveryEnded.
 */
package com.syrovia.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzLog;
import com.syrovia.common.ProcessIntent;
import com.syrovia.data.DataPackage;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.data.PrinterManuInfo;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.discovery.PrinterAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用程序的打印机管理：当前打印机、连接与状态通知。
 * <p>消息：11 当前打印机改变，12 打印机状态改变，13 打印机已就绪（打印参数已更新），obj 为 {@link IDzPrinter.PrinterState}；
 * 81 耗材信息，obj 为 {@link PrinterManuInfo}；82 搜索到打印机，obj 为 {@link PrinterAddress}；83 搜索结束；84 搜索失败。
 */
public class DzPrinterManager {
    public static final DzLog Log = DzLog.getLog("DzPrinterManager");

    /**
     * This name is appended directly to privatePath, so that path must already end with a
     * separator.
     */
    public static final String fnPrinterInfos = "PrinterInfos.bin";

    public static final int MSG_PRINTER_CHANGED = 11;
    public static final int MSG_STATE_CHANGED = 12;
    public static final int MSG_PRINTER_READY = 13;
    public static final int MSG_MANU_INFO_CHANGED = 81;
    public static final int MSG_PRINTER_FOUND = 82;
    public static final int MSG_DISCOVERY_FINISHED = 83;
    public static final int MSG_DISCOVERY_FAILED = 84;

    /**
     * 连接打印机的原因
     */
    public enum DzConnectCause {
        Manual, // 用户选择
        Auto,   // 启动时重连上次的打印机
        NFC,    // NFC碰一碰
    }

    /**
     * 当前打印机及其状态改变的通知（11、12、13）
     */
    public static final ProcessIntent piCurrChanged = new ProcessIntent();
    /**
     * 耗材信息改变的通知（81）
     */
    public static final ProcessIntent piManuInfoChanged = new ProcessIntent();
    /**
     * 接收打印机状态消息（11、12、13）的Handler
     */
    public static final List<Handler> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * 接收搜索消息（82、83、84）的Handler
     */
    public static final List<Handler> discoveryListeners = new CopyOnWriteArrayList<>();

    /**
     * These fields are written from DzPrinter's state callback, which runs on whichever thread
     * changed the state: the caller, the worker or the reader. Readers elsewhere need the volatile
     * writes to see them.
     */
    protected static volatile DzPrinterInfo sCurrPrinter;
    protected static volatile PrinterManuInfo sManuInfo;
    /**
     * This holds the previous state, so the callback can tell a fresh Connecting-to-Connected
     * change apart from returning to Connected after printing.
     */
    protected static volatile IDzPrinter.PrinterState sLastState = IDzPrinter.PrinterState.Disconnected;

    public static void init(Context context, String privatePath) {
        // The saved printers are loaded before the callback is installed, so DzPrinterInfo.find
        // can already match a connecting address.
        DzPrinterInfo.load(privatePath + fnPrinterInfos);
        DzPrinter.getInstance().init(context, sPrinterCallback);
    }

    public static void fini() {
        DzPrinter.getInstance().quit();
    }

    /**
     * 当前打印机（正在连接、已连接或最近断开的），没有时为null。
     */
    public static DzPrinterInfo getCurrPrinter() {
        return sCurrPrinter;
    }

    public static IDzPrinter.PrinterState getCurrPrinterState() {
        return DzPrinter.getInstance().getPrinterState();
    }

    public static boolean isCurrPrinterDisconnected() {
        // Only a state whose group() is 2 counts as connected; this is the same test DzPrinter
        // applies before printing or sending commands.
        return sCurrPrinter == null || getCurrPrinterState().group() != 2;
    }

    /**
     * 当前打印机的耗材信息，没有时为null。
     */
    public static PrinterManuInfo getCurrManuInfo() {
        return sManuInfo;
    }

    /**
     * 连接打印机；printer 为null时断开当前的打印机。
     */
    public static boolean connect(DzPrinterInfo printer, DzConnectCause cause) {
        // A null printer means disconnect, and it always reports true.
        if (printer == null) {
            DzPrinter.getInstance().disconnect();
            return true;
        }
        Log.i("", "connect %s (%s)", printer.getShownName(), cause);
        // The result only says whether DzPrinter accepted the attempt. Success or failure arrives
        // later as state messages.
        return DzPrinter.getInstance().connect(printer.getPrinterAddress());
    }

    /**
     * 启动时重连上次连接的打印机（蓝牙已打开、打印机仍然配对时）。
     */
    public static boolean connectLastPrinter(Activity activity) {
        // Reconnecting is tried only from a fully disconnected state, so an attempt already under
        // way is not replaced.
        if (getCurrPrinterState() != IDzPrinter.PrinterState.Disconnected) return false;
        DzPrinterInfo last = DzPrinterInfo.getLastPrinterInfo();
        if (last == null || !BluetoothUtils.isAdapterEnabled()) return false;
        // The saved printer must still be in the adapter's bonded list, so a printer that was
        // unpaired is not tried.
        if (BluetoothUtils.getBondedDevice(last.mDeviceAddress) == null) return false;
        return connect(last, DzConnectCause.Auto);
    }

    /**
     * 打印浓度的可选值：0为缺省值，n为第n级（保存的值为 n-1）。
     */
    public static List<Integer> getShownDarknessList() {
        // shownList(count) gives 0 to count. For example, a darknessCount of 5 gives [0, 1, 2, 3,
        // 4, 5]. When the printer reported no count, the list is just [0].
        return shownList(DzPrinter.getInstance().getPrinterParam().darknessCount);
    }

    /**
     * 打印速度的可选值：0为缺省值，n为第n级（保存的值为 n-1）。
     */
    public static List<Integer> getShownSpeedList() {
        return shownList(DzPrinter.getInstance().getPrinterParam().speedCount);
    }

    protected static List<Integer> shownList(int count) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i <= count; i++) list.add(i);
        return list;
    }

    /**
     * The ProcessIntent broadcast goes out first, then a Message is posted to each handler. The
     * copy-on-write list lets handlers register or unregister while this loop runs.
     */
    protected static void notifyState(int what, Object obj) {
        piCurrChanged.sendBroadcast(what, obj);
        for (Handler handler : stateListeners) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    protected static void notifyDiscovery(int what, Object obj) {
        for (Handler handler : discoveryListeners) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * 搜索结束（83）或失败（84）。
     */
    public static void notifyDiscoveryEnded(int what) {
        notifyDiscovery(what, null);
    }

    /**
     * 读取打印机的耗材信息，收到后发出81消息。
     */
    protected static void requestManuInfo() {
        // DzPrinter waits up to its reply timeout for an answer with the same command byte.
        // onResponse then runs on DzPrinter's worker thread. When no answer comes, nothing is
        // broadcast and sManuInfo keeps its old value.
        DzPrinter.getInstance().command(new DataPackage(DzPrinter.CMD_GET_MANU_INFO).toBytes(), new IDzPrinter.IActionWithResponseCallback() {
            @Override
            public void onResponse(byte[] responseBuffer) {
                PrinterManuInfo info = new PrinterManuInfo();
                info.parseData(responseBuffer);
                sManuInfo = info;
                // Consumable info goes out only on piManuInfoChanged; handlers in stateListeners
                // do not receive message 81.
                piManuInfoChanged.sendBroadcast(MSG_MANU_INFO_CHANGED, info);
            }

            @Override
            public void onProgress(IDzPrinter.GeneralProgress progress, Object cookie) {
            }
        });
    }

    /**
     * DzPrinter calls this for every state change it makes. A change to the same state is
     * suppressed on that side, so each call here is a real transition.
     */
    protected static final IDzPrinter.IDzPrinterCallback sPrinterCallback = new IDzPrinter.IDzPrinterCallback() {
        @Override
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            switch (state) {
                case Connecting:
                    // The printer is looked up among the saved ones by MAC address; a new entry is
                    // made only when there is none. A null address keeps the current printer.
                    if (address != null) {
                        DzPrinterInfo info = DzPrinterInfo.find(address.macAddress);
                        sCurrPrinter = info != null ? info : new DzPrinterInfo(address);
                    }
                    notifyState(MSG_PRINTER_CHANGED, state);
                    break;

                case Connected:
                    // Only a Connected that directly follows Connecting counts as a new
                    // connection. Returning from Printing to Connected takes the later branch and
                    // sends 12 instead.
                    if (sLastState == IDzPrinter.PrinterState.Connecting && address != null) {
                        // 刚连接上：记录打印机并读取耗材信息
                        IDzPrinter.PrinterInfo printerInfo = DzPrinter.getInstance().getPrinterInfo();
                        // Missing printer info is passed as 0 for both DPI and width.
                        sCurrPrinter = DzPrinterInfo.onConnected(address, printerInfo == null ? 0 : printerInfo.deviceDPI,
                                printerInfo == null ? 0 : printerInfo.deviceWidth);
                        // sLastState is set here because the return below skips the update at the
                        // end of the switch.
                        sLastState = state;
                        notifyState(MSG_PRINTER_READY, state);
                        // Consumable info is requested only after listeners have been told the
                        // printer is ready.
                        requestManuInfo();
                        return;
                    }
                    notifyState(MSG_STATE_CHANGED, state);
                    break;

                case Disconnected:
                    // Consumable info is dropped on disconnect. sCurrPrinter is kept, so the last
                    // printer stays current.
                    sManuInfo = null;
                    notifyState(MSG_STATE_CHANGED, state);
                    break;

                default:
                    notifyState(MSG_STATE_CHANGED, state);
                    break;
            }
            sLastState = state;
        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData printData, IDzPrinter.PrintProgress progress, Object cookie) {
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object cookie) {
            // An Integer cookie is the signal strength from a discovery broadcast. Bonded printers
            // listed at the start of a search arrive with a null cookie.
            notifyDiscovery(MSG_PRINTER_FOUND, new PrinterAddress(address, cookie instanceof Integer ? (Integer) cookie : null));
        }

        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object cookie) {
        }
    };
}
