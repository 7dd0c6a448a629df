/*
 * Singleton printer driver that talks to printers over Bluetooth RFCOMM sockets. connect, print
 * and command queue their work on a single worker thread, so tasks run one at a time in order.
 * Each SppChannel runs a reader thread that feeds incoming bytes to PackageReader. Parsed packages
 * go into mReplies, where waitReply takes the first one whose command byte matches. Every state
 * change goes through setState, which calls the callback on the thread that made the change;
 * disconnect and onChannelClosed put CLOSED into the queue to wake a waiting task.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.data.BitmapPackage;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageBuffer;
import com.syrovia.data.PackageReader;
import com.syrovia.usb.USBDeviceMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SDK的打印机对象，通过经典蓝牙（SPP）与打印机通信。
 * <p>连接、打印与命令都在一个工作线程中依次执行；打印机的应答由读线程用 {@link PackageReader} 解析。
 * <p>与打印机的交互（数据包格式见 {@link DataPackage}）：
 * <ul>
 * <li>连接后发送 {@link #CMD_GET_PRINTER_INFO}，应答的数据为：[0]设备类型，[1..2]分辨率，[3..4]打印宽度（点），
 * [5..6]软件选项，[7]浓度级数，[8]速度级数，[9..10]硬件选项，[11..12]周边设备选项，
 * 然后依次是以0结尾的字符串：设备版本、软件版本、制造商、系列名、DevIntName、MCU id；多字节数值高字节在前。</li>
 * <li>{@link #CMD_GET_MANU_INFO} 的应答为耗材信息，见 {@link com.syrovia.data.PrinterManuInfo#parseData(byte[])}。</li>
 * <li>打印数据由 {@link BitmapPackage} 生成，以命令0x28结束；打印机打印完一页后以命令0x28应答，
 * 数据为空或0表示成功，否则为 {@link PrintFailReason} 的序号。</li>
 * </ul>
 */
public class DzPrinter implements IDzPrinter2 {
    public static final DzLog Log = DzLog.getLog("DzPrinter");

    /**
     * 获取打印机信息
     */
    public static final byte CMD_GET_PRINTER_INFO = 0x40;
    /**
     * 获取耗材信息
     */
    public static final byte CMD_GET_MANU_INFO = 0x41;
    /**
     * 页结束（打印），打印机以同一命令应答打印结果
     */
    public static final byte CMD_PRINT_END = 0x28;

    /**
     * All three timeouts are in milliseconds. The reply timeout bounds the printer-info and
     * command answers. The print timeout bounds the wait for the 0x28 result after the last data
     * is sent. The connect timeout bounds connectSync.
     */
    public static final long REPLY_TIMEOUT = 3000;
    public static final long PRINT_TIMEOUT = 30000;
    public static final long CONNECT_TIMEOUT = 15000;

    /**
     * 云端允许的地区规则
     */
    public static String SupportLaAllowPattern;
    /**
     * 双模打印机优先使用低功耗蓝牙
     */
    public static boolean supportPreferBluetoothBLE = true;

    protected static byte[] sHelloToken;
    protected static byte[] sLoginToken;
    protected static boolean sAutoDisconnect;
    protected static boolean sSupportOldPackage = false;
    protected static USBDeviceMonitor sUsbMonitor;
    protected static DzPrinter sInstance;

    /**
     * 通道关闭时放入应答队列，让等待应答的任务立即结束。
     */
    protected static final DataPackage CLOSED = new DataPackage((byte) 0);

    /**
     * Created lazily under the class lock, so every caller shares one instance.
     */
    public static synchronized DzPrinter getInstance() {
        if (sInstance == null) {
            sInstance = new DzPrinter();
        }
        return sInstance;
    }

    /**
     * The bundle is not used; this returns the same singleton.
     */
    public static DzPrinter getInstance(Bundle param) {
        return getInstance();
    }

    public static synchronized USBDeviceMonitor getUsbMonitor() {
        if (sUsbMonitor == null) {
            // The monitor is built on the application context, so it does not hold on to an
            // activity.
            sUsbMonitor = new USBDeviceMonitor(DzApplication.getContext());
        }
        return sUsbMonitor;
    }

    public static void enableAutoDisconnect(boolean enable) {
        sAutoDisconnect = enable;
    }

    /**
     * 是否支持旧版本的数据包（旧版本打印机）
     */
    public static boolean getSupportOldPackage() {
        return sSupportOldPackage;
    }

    /**
     * 云端握手得到的设备令牌。
     */
    public static void setDevHandShakeInfo(byte[] helloToken, byte[] loginToken) {
        sHelloToken = helloToken;
        sLoginToken = loginToken;
    }

    protected Context mContext;
    protected IDzPrinterCallback mCallback;
    /**
     * Because there is only one thread, a print or command queued behind a connect waits until the
     * connect has finished. As a daemon thread it does not keep the process alive.
     */
    protected final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DzPrinter.Worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The reader thread fills this queue and the worker takes from it. It is cleared before each
     * connect and each print, so old answers cannot satisfy a new wait.
     */
    protected final LinkedBlockingQueue<DataPackage> mReplies = new LinkedBlockingQueue<>();
    /**
     * Guarded by its own monitor, because broadcasts add to it while callers take copies.
     */
    protected final List<PrinterAddress> mDiscovered = new ArrayList<>();

    protected volatile PrinterState mState = PrinterState.Disconnected;
    /**
     * This is the address being connected or already connected. doConnect compares it by identity
     * to notice that a newer connect or a disconnect has replaced its attempt.
     */
    protected volatile PrinterAddress mAddress;
    /**
     * This is the last address that connected successfully. reconnect uses it and it survives
     * disconnects; before the first success it is null, and reconnect then returns false.
     */
    protected volatile PrinterAddress mLastAddress;
    protected volatile PrinterInfo mPrinterInfo;
    protected volatile PrinterParam mPrinterParam = new PrinterParam();
    protected volatile BluetoothUtils.PrinterCapability mCapability = new BluetoothUtils.PrinterCapability();
    protected volatile SppChannel mChannel;
    protected volatile boolean mCancelled;
    /**
     * Counter behind generatePageKey. The first key handed out is 1.
     */
    protected int mPageKey;

    protected IActionCallback mDiscoveryCallback;
    protected AddressType mDiscoveryType;
    protected BroadcastReceiver mDiscoveryReceiver;

    protected DzPrinter() {
    }

    @Override
    public boolean init(Context context, IDzPrinterCallback callback) {
        // The application context is kept, so the discovery receiver stays registered
        // independently of any activity.
        mContext = context == null ? null : context.getApplicationContext();
        mCallback = callback;
        return true;
    }

    @Override
    public void quit() {
        disconnect();
        BluetoothUtils.cancelDiscovery();
        if (mDiscoveryReceiver != null && mContext != null) {
            try {
                // Unregistering can throw when the receiver is no longer registered. That failure
                // is logged so quit can still finish.
                mContext.unregisterReceiver(mDiscoveryReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mDiscoveryReceiver = null;
        }
    }

    //---------------------------------------------------------------------------------------
    // 连接

    @Override
    public void disconnect() {
        SppChannel ch = mChannel;
        // The field is cleared before the socket is closed. When the reader thread then reports
        // the close, onChannelClosed sees a different channel and does not notify a second time.
        mChannel = null;
        if (ch != null) {
            ch.disconnect();
            // This wakes any task blocked in waitReply, so it fails at once instead of waiting out
            // its timeout.
            mReplies.offer(CLOSED);
        }
        // The state is set before mAddress is cleared, so the Disconnected callback still receives
        // the printer's address.
        setState(PrinterState.Disconnected);
        mAddress = null;
        mPrinterInfo = null;
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return connect(device, null);
    }

    @Override
    public boolean connect(BluetoothDevice device, IActionCallback callback) {
        if (device == null) return false;
        String name = device.getName();
        AddressType type = BluetoothUtils.getAddressType(name);
        // The type is taken from the device name where possible; otherwise it is taken from the
        // device itself.
        return connect(new PrinterAddress(name, BluetoothUtils.getDeviceAddress(device), type == null ? BluetoothUtils.getAddressType(device) : type), callback);
    }

    @Override
    public boolean connect(PrinterAddress device) {
        return connect(device, null);
    }

    @Override
    public boolean connect(PrinterAddress device, IActionCallback callback) {
        // Only valid Bluetooth addresses are accepted; anything else returns false with no
        // callback.
        if (device == null || !device.isValid() || !PrinterAddress.isBluetooth(device)) return false;

        // A repeat request for the same printer starts nothing new. It reports Start while
        // connecting or Success once connected.
        if (device.equals(mAddress) && mState != PrinterState.Disconnected) {
            progress(callback, mState == PrinterState.Connecting ? GeneralProgress.Start : GeneralProgress.Success, null);
            return true;
        }
        // Connecting to a different printer first drops the open channel.
        if (mChannel != null) {
            disconnect();
        }

        // mAddress is set before the task is queued. A later connect or disconnect that changes it
        // makes doConnect abort at its identity check.
        mAddress = device;
        // The Connecting state is reported at once on the caller's thread, with the new address.
        setState(PrinterState.Connecting);
        progress(callback, GeneralProgress.Start, null);
        // true only means the attempt was queued. The outcome comes through the state callback and
        // the action callback.
        mWorker.execute(() -> doConnect(device, callback));
        return true;
    }

    @Override
    public boolean connect(String deviceAddress) {
        return connect(deviceAddress, null);
    }

    @Override
    public boolean connect(String deviceAddress, IActionCallback callback) {
        if (TextUtils.isEmpty(deviceAddress)) return false;
        String name = BluetoothUtils.getDeviceName(deviceAddress);
        AddressType type = BluetoothUtils.getAddressType(name);
        // An address whose name fits no printer rule is treated as SPP.
        return connect(new PrinterAddress(name, deviceAddress, type == null ? AddressType.SPP : type), callback);
    }

    @Override
    public boolean connectSync(PrinterAddress device) {
        // This blocks the calling thread, polling until Connected or until 15 s have passed.
        return connect(device) && waitPrinterState(PrinterState.Connected, CONNECT_TIMEOUT);
    }

    @Override
    public boolean connectSync(String deviceAddress) {
        return connect(deviceAddress) && waitPrinterState(PrinterState.Connected, CONNECT_TIMEOUT);
    }

    @Override
    public boolean reconnect() {
        return reconnect(null);
    }

    @Override
    public boolean reconnect(IActionCallback callback) {
        return connect(mLastAddress, callback);
    }

    @Override
    public boolean reconnectSync() {
        return connectSync(mLastAddress);
    }

    @Override
    public boolean waitPrinterState(PrinterState state, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (mState != state) {
            // When waiting for a connected-group state, the wait gives up early once the attempt
            // has failed. That shows as Disconnected with no pending address, so the wait does not
            // run out the timeout.
            if (state != PrinterState.Connecting && mState == PrinterState.Disconnected && mAddress == null && state.group() == 2) {
                return false;
            }
            if (System.currentTimeMillis() >= end) return false;
            try {
                // The state is polled every 20 ms. An interrupt ends the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    protected void doConnect(PrinterAddress address, IActionCallback callback) {
        SppChannel ch = null;
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = BluetoothUtils.getRemoteDevice(address.macAddress);
            // A missing device is turned into an IOException, so it goes through the same failure
            // handling as a failed socket.
            if (device == null) throw new IOException("No bluetooth device " + address.macAddress);
            // A name already carried by the address takes priority over the device's own name.
            String name = TextUtils.isEmpty(address.shownName) ? device.getName() : address.shownName;
            BluetoothUtils.PrinterCapability capability = new BluetoothUtils.PrinterCapability();
            // Fills a default capability from the name; the printer's own DPI and width may
            // replace these values below.
            BluetoothUtils.getPrinterType(name, capability);

            // BLE（GATT）的服务信息不在本SDK中，蓝牙打印机都通过SPP连接。
            BluetoothUtils.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
            // Blocks the worker until the RFCOMM link is up, or throws.
            socket.connect();
            ch = new SppChannel(socket, address.macAddress);
            // If mAddress was replaced while the socket was connecting, the attempt was
            // superseded. The catch block then closes this channel and leaves the newer state
            // alone.
            if (mAddress != address) throw new IOException("Connection cancelled");
            // Leftover replies are cleared before the channel is published and its reader starts,
            // so only answers to this handshake count.
            mReplies.clear();
            mChannel = ch;
            mCapability = capability;
            // The reader starts only after mChannel holds this channel, so a close it reports is
            // recognised by onChannelClosed.
            ch.start();

            ch.writePackage(new DataPackage(CMD_GET_PRINTER_INFO));
            DataPackage reply = waitReply(CMD_GET_PRINTER_INFO, REPLY_TIMEOUT);
            // No printer info within 3 s, or a closed channel, fails the connection.
            if (reply == null || reply == CLOSED) throw new IOException("No printer info");

            PrinterAddress connected = new PrinterAddress(name, address.macAddress, address.addressType);
            PrinterInfo info = parsePrinterInfo(reply.getData(), connected);
            PrinterParam param = new PrinterParam(capability);
            param.softwareFlags = info.softwareFlags;
            // The chained assignment also changes the capability object that is now mCapability.
            // Positive reported values replace the defaults from the name, and print later uses
            // them.
            if (info.deviceDPI > 0) param.printerDPI = capability.DPI = info.deviceDPI;
            if (info.deviceWidth > 0) param.printerWidth = capability.Width = info.deviceWidth;
            // Bytes 7 and 8 are read directly; when they are missing the counts are 0, and only
            // the default choice is offered.
            param.darknessCount = reply.getData().length > 7 ? DzInteger.toInteger(reply.getData()[7]) : 0;
            param.speedCount = reply.getData().length > 8 ? DzInteger.toInteger(reply.getData()[8]) : 0;

            mPrinterInfo = info;
            mPrinterParam = param;
            // The connected address carries the resolved name. Later same-printer checks in
            // connect use equals, not identity.
            mAddress = connected;
            mLastAddress = connected;
            // The state becomes Connected before Success is reported, so the action callback
            // already sees a connected printer.
            setState(PrinterState.Connected);
            progress(callback, GeneralProgress.Success, null);
        } catch (Throwable e) {
            Log.w("", "connect %s failed for %s", address.macAddress, e.toString());
            // The channel is closed if one was created; otherwise only the raw socket is.
            if (ch != null) ch.disconnect();
            else if (socket != null) BluetoothUtils.closeSocket(socket);
            if (mChannel == ch) mChannel = null;
            // The state is reset only if no newer attempt has taken over mAddress, so a cancelled
            // attempt does not report Disconnected over the new one.
            if (mAddress == address) {
                mAddress = null;
                setState(PrinterState.Disconnected);
            }
            progress(callback, GeneralProgress.Failed, null);
        }
    }

    /**
     * 解析打印机信息的应答数据（格式见类的说明）。
     */
    protected static PrinterInfo parsePrinterInfo(byte[] bs, PrinterAddress address) {
        // Strings start after the 13 fixed bytes at offsets 0 to 12. pos is a one-element array
        // that readString advances as a cursor.
        int[] pos = {13};
        String deviceVersion = readString(bs, pos);
        String softwareVersion = readString(bs, pos);
        String manufacturer = readString(bs, pos);
        String seriesName = readString(bs, pos);
        String devIntName = readString(bs, pos);
        String mcuId = readString(bs, pos);
        // The fixed fields come from the offsets listed in the class description. A reply that is
        // too short gives 0 for missing numbers and null for missing strings.
        return new PrinterInfo(byteAt(bs, 0), address.shownName, deviceVersion, softwareVersion, address.macAddress,
                AddressType.value(address.addressType), wordAt(bs, 1), wordAt(bs, 3), manufacturer, seriesName, devIntName,
                wordAt(bs, 11), wordAt(bs, 9), wordAt(bs, 5), mcuId);
    }

    protected static int byteAt(byte[] bs, int i) {
        // An offset past the end reads as 0.
        return i < bs.length ? DzInteger.toInteger(bs[i]) : 0;
    }

    protected static int wordAt(byte[] bs, int i) {
        // Both bytes must be present, otherwise 0 is returned.
        return i + 1 < bs.length ? DzInteger.toInteger(bs[i], bs[i + 1]) : 0;
    }

    protected static String readString(byte[] bs, int[] pos) {
        // When the cursor is already past the data, this returns null, so missing trailing strings
        // are null.
        if (pos[0] >= bs.length) return null;
        int end = pos[0];
        while (end < bs.length && bs[end] != 0) ++end;
        String s = DzString.createStringWithTailZero(bs, pos[0], end);
        // The cursor moves past the terminating zero. For "V1\0V2\0" starting at 13, the first
        // call returns "V1" and leaves pos at 16, and the next returns "V2".
        pos[0] = end + 1;
        return s;
    }

    //---------------------------------------------------------------------------------------
    // 搜索

    @Override
    public boolean discovery() {
        // Without a type, printers of every type are searched for.
        return discovery(AddressType.DUAL, null);
    }

    @Override
    public boolean discovery(IActionCallback callback) {
        return discovery(AddressType.DUAL, callback);
    }

    @Override
    public boolean discovery(AddressType type) {
        return discovery(type, null);
    }

    @Override
    public boolean discovery(AddressType type, IActionCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or a context from init this returns false and reports nothing.
        if (adapter == null || mContext == null) return false;
        if (!adapter.isEnabled()) {
            // A disabled adapter is reported through the printer callback's onProgressInfo, not
            // the action callback.
            progressInfo(ProgressInfo.AdapterDisabled, null);
            return false;
        }
        // The receiver is registered once and kept until quit.
        registerDiscoveryReceiver();
        synchronized (mDiscovered) {
            mDiscovered.clear();
        }
        mDiscoveryType = type;
        mDiscoveryCallback = callback;
        // 已配对的打印机直接作为搜索结果
        for (BluetoothDevice device : BluetoothUtils.getBondedPrinters()) {
            // Bonded printers are reported at once with no signal strength. They pass through the
            // same name and type filter as found devices.
            onDeviceFound(device, null);
        }
        // A search already running is stopped so a new one can start.
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        boolean ok = adapter.startDiscovery();
        // Only Start or Failed are reported here. Completion comes later as Success from the
        // finished broadcast.
        progress(callback, ok ? GeneralProgress.Start : GeneralProgress.Failed, null);
        return ok;
    }

    @Override
    public List<PrinterAddress> getDiscoveriedPrinterAddresses() {
        synchronized (mDiscovered) {
            // Returns a snapshot, so callers can iterate while discovery keeps adding.
            return new ArrayList<>(mDiscovered);
        }
    }

    protected void registerDiscoveryReceiver() {
        if (mDiscoveryReceiver != null) return;
        mDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // Signal strength is passed only when the broadcast carries it; otherwise
                    // null.
                    onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                            intent.hasExtra(BluetoothDevice.EXTRA_RSSI) ? (int) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0) : null);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    IActionCallback callback = mDiscoveryCallback;
                    // The callback is taken and cleared, so it receives Success at most once per
                    // discovery call.
                    mDiscoveryCallback = null;
                    progress(callback, GeneralProgress.Success, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The overload that takes flags exists from API 26, so older versions use the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(mDiscoveryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mDiscoveryReceiver, filter);
        }
    }

    /**
     * 搜索到蓝牙设备：只有名字符合打印机规则、类型符合搜索类型的才作为打印机。
     */
    protected void onDeviceFound(BluetoothDevice device, Integer rssi) {
        if (device == null) return;
        String name = device.getName();
        AddressType type = BluetoothUtils.getAddressType(name);
        // A name that fits no printer rule is not a printer and is ignored.
        if (type == null) return;
        // A search for one specific type also accepts DUAL printers. For example, an SPP search
        // keeps SPP and DUAL names but drops names of any other type; a DUAL search accepts every
        // type.
        if (mDiscoveryType != null && mDiscoveryType != AddressType.DUAL && type != AddressType.DUAL && type != mDiscoveryType) return;

        PrinterAddress address = new PrinterAddress(name, BluetoothUtils.getDeviceAddress(device), type);
        synchronized (mDiscovered) {
            // Duplicates are detected with equals and are not stored again. The discovery callback
            // still fires for every sighting.
            if (!mDiscovered.contains(address)) mDiscovered.add(address);
        }
        IDzPrinterCallback callback = mCallback;
        if (callback != null) callback.onPrinterDiscovery(address, rssi);
    }

    //---------------------------------------------------------------------------------------
    // 信息

    @Override
    public PrinterState getPrinterState() {
        return mState;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        // Info is returned only while the state is in the connected group; otherwise null.
        return mState.group() == 2 ? mPrinterInfo : null;
    }

    @Override
    public PrinterParam getPrinterParam() {
        return mPrinterParam;
    }

    //---------------------------------------------------------------------------------------
    // 打印

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam) {
        return print(bitmap, printParam, null);
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam, IActionCallback callback) {
        // Printing needs an open channel and a state in the connected group.
        if (bitmap == null || mChannel == null || mState.group() != 2) return false;

        BitmapPackage bp = new BitmapPackage(mCapability, mPrinterParam);
        // The bitmap is encoded into packet buffers on the caller's thread. An encoding failure
        // returns false with no callback.
        if (!bp.print(bitmap, printParam)) return false;
        PackageBuffer.PackageBufferList buffers = bp.getBufferList();
        if (buffers == null) return false;

        // The page key defaults to 0 and copies to 1 when the bundle is null or lacks them. Both
        // are only recorded in PrintData.
        int pageKey = printParam == null ? 0 : printParam.getInt(PrintParamName.PAGE_KEY, 0);
        int copies = printParam == null ? 1 : printParam.getInt(PrintParamName.PRINT_COPIES, 1);
        PrintData printData = new PrintData(bitmap, printParam, copies, pageKey);
        // The cancel flag is reset when the job is queued, so a cancel() made before this print
        // has no effect on it.
        mCancelled = false;
        progress(callback, GeneralProgress.Start, null);
        mWorker.execute(() -> doPrint(buffers, printData, callback));
        return true;
    }

    /**
     * 高层命令对象由打印机的附加模块提供，本SDK没有对应的数据生成，不能打印。
     */
    @Override
    public boolean print(IAtBitmap printCmd, Bundle printParam) {
        return print(printCmd, printParam, null);
    }

    @Override
    public boolean print(IAtBitmap printCmd, Bundle printParam, IActionCallback callback) {
        // Always returns false, without a callback.
        return false;
    }

    @Override
    public boolean print(IAtESCPOS printCmd, Bundle printParam) {
        return print(printCmd, printParam, null);
    }

    @Override
    public boolean print(IAtESCPOS printCmd, Bundle printParam, IActionCallback callback) {
        // Always returns false, without a callback.
        return false;
    }

    protected void doPrint(PackageBuffer.PackageBufferList buffers, PrintData printData, IActionCallback callback) {
        // The channel is read again on the worker, because it may have closed while this job
        // waited in the queue.
        SppChannel ch = mChannel;
        PrintFailReason reason = null;
        if (ch == null) {
            reason = PrintFailReason.Disconnected;
        } else {
            // Old replies are cleared, so only this page's 0x28 answer can end the wait below.
            mReplies.clear();
            // Printing lasts until the result arrives. Connected is restored only if this channel
            // is still current and open.
            setState(PrinterState.Printing);
            printProgress(printData, PrintProgress.Connected, null);
            printProgress(printData, PrintProgress.StartCopy, null);
            for (PackageBuffer buffer : buffers.buffers()) {
                // Cancellation is checked between buffers. Once every buffer has been written,
                // cancel no longer stops the page.
                if (mCancelled) {
                    reason = PrintFailReason.Cancelled;
                    break;
                }
                if (!ch.writeData(buffer.getBuffer(), 0, buffer.getBufLen(), false)) {
                    reason = PrintFailReason.Disconnected;
                    break;
                }
            }
            if (reason == null) {
                printProgress(printData, PrintProgress.DataEnded, null);
                // After the last buffer, the task waits up to 30 s for the printer's 0x28 answer.
                DataPackage reply = waitReply(CMD_PRINT_END, PRINT_TIMEOUT);
                if (reply == null) {
                    reason = PrintFailReason.Timeout;
                } else if (reply == CLOSED) {
                    reason = PrintFailReason.Disconnected;
                } else {
                    reason = toFailReason(reply.getData());
                }
            }
            if (mChannel == ch && ch.isConnected()) setState(PrinterState.Connected);
        }

        if (reason == PrintFailReason.OK) {
            printProgress(printData, PrintProgress.Success, null);
            progress(callback, GeneralProgress.Success, null);
        } else {
            printProgress(printData, PrintProgress.Failed, reason);
            // Cancelled maps to GeneralProgress.Cancelled. Every other failure reason maps to
            // Failed, and the reason is passed as the cookie.
            progress(callback, reason == PrintFailReason.Cancelled ? GeneralProgress.Cancelled : GeneralProgress.Failed, reason);
        }
    }

    /**
     * 打印结果：数据为空或0表示成功，否则为失败原因的序号。
     */
    public static PrintFailReason toFailReason(byte[] data) {
        // Empty data means success. Otherwise the first byte is the ordinal: 3 gives values()[3],
        // and a number past the last constant gives Other.
        if (data == null || data.length == 0) return PrintFailReason.OK;
        int n = DzInteger.toInteger(data[0]);
        PrintFailReason[] values = PrintFailReason.values();
        return n < values.length ? values[n] : PrintFailReason.Other;
    }

    @Override
    public boolean command(byte[] cmdBuffer) {
        return command(cmdBuffer, null);
    }

    /**
     * 发送命令数据；回调是 {@link IActionWithResponseCallback} 时等待打印机以同一命令应答，应答报文为命令字节后接数据。
     */
    @Override
    public boolean command(byte[] cmdBuffer, IActionCallback callback) {
        // Commands are refused without an open channel in the connected group.
        if (cmdBuffer == null || cmdBuffer.length == 0 || mChannel == null || mState.group() != 2) return false;
        mWorker.execute(() -> {
            SppChannel ch = mChannel;
            // A buffer in packet form starts with the host start byte, and its command is the
            // second byte; otherwise the first byte is the command. This byte selects which reply
            // waitReply accepts.
            byte cmd = cmdBuffer.length > 1 && cmdBuffer[0] == DataPackage.HOST_TO_DEVICE_DATA_START ? cmdBuffer[1] : cmdBuffer[0];
            boolean ok = ch != null && ch.writeData(cmdBuffer, 0, cmdBuffer.length, callback instanceof IActionWithResponseCallback);
            if (ok && callback instanceof IActionWithResponseCallback) {
                DataPackage reply = waitReply(cmd, REPLY_TIMEOUT);
                ok = reply != null && reply != CLOSED;
                // onResponse runs on the worker before Success is reported. A write failure, a
                // timeout or a closed channel all end in Failed.
                if (ok) ((IActionWithResponseCallback) callback).onResponse(reply.toResponse());
            }
            progress(callback, ok ? GeneralProgress.Success : GeneralProgress.Failed, null);
        });
        return true;
    }

    @Override
    public void cancel() {
        // This only sets the flag that a running doPrint checks between buffers.
        mCancelled = true;
    }

    @Override
    public void cancel(int pageKey) {
        // The page key is not used; any print that is running is cancelled.
        mCancelled = true;
    }

    @Override
    public synchronized int generatePageKey() {
        return ++mPageKey;
    }

    /**
     * 固件升级的数据格式不在本SDK中，不支持升级。
     */
    @Override
    public boolean upgrade(String filePathName) {
        return upgrade(filePathName, null);
    }

    @Override
    public boolean upgrade(String filePathName, IActionCallback callback) {
        return false;
    }

    //---------------------------------------------------------------------------------------

    protected DataPackage waitReply(byte command, long timeout) {
        // Packages with a different command byte are taken off the queue and discarded. For
        // example, a 0x41 answer that arrives while 0x28 is awaited is lost. The method returns
        // null on timeout or interrupt, and CLOSED when the channel closes.
        long end = System.currentTimeMillis() + timeout;
        try {
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                DataPackage reply = mReplies.poll(left, TimeUnit.MILLISECONDS);
                if (reply == null || reply == CLOSED || reply.command == command) return reply;
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    protected void setState(PrinterState state) {
        // A repeated state is not reported again. When disconnect and the reader both report
        // Disconnected, listeners hear it once.
        if (mState == state) return;
        mState = state;
        IDzPrinterCallback callback = mCallback;
        // The callback receives whatever mAddress holds at this moment and runs on the calling
        // thread.
        if (callback != null) callback.onStateChange(mAddress, state);
    }

    protected void progress(IActionCallback callback, GeneralProgress progress, Object cookie) {
        if (callback != null) callback.onProgress(progress, cookie);
    }

    protected void progressInfo(ProgressInfo info, Object cookie) {
        IDzPrinterCallback callback = mCallback;
        if (callback != null) callback.onProgressInfo(info, cookie);
    }

    protected void printProgress(PrintData printData, PrintProgress progress, Object cookie) {
        IDzPrinterCallback callback = mCallback;
        if (callback != null) callback.onPrintProgress(mAddress, printData, progress, cookie);
    }

    protected void onChannelClosed(SppChannel ch) {
        // Ignores a channel that is no longer current: one already dropped by disconnect, or one
        // replaced by a newer connection.
        if (mChannel != ch) return;
        mChannel = null;
        // The same steps as disconnect, in the same order: wake waiters, report with the address
        // still set, then clear it.
        mReplies.offer(CLOSED);
        setState(PrinterState.Disconnected);
        mAddress = null;
        mPrinterInfo = null;
    }

    /**
     * 经典蓝牙（SPP）数据通道。
     */
    protected class SppChannel implements DataChannel {
        protected final BluetoothSocket mSocket;
        protected final String mMacAddress;
        protected final InputStream mInput;
        protected final OutputStream mOutput;
        protected volatile boolean mConnected = true;
        protected PackageReader.OnDataCallback mDataCallback;

        SppChannel(BluetoothSocket socket, String macAddress) throws IOException {
            mSocket = socket;
            mMacAddress = macAddress;
            mInput = socket.getInputStream();
            mOutput = socket.getOutputStream();
        }

        void start() {
            // Each channel gets its own daemon reader thread, which ends when the connection ends.
            Thread reader = new Thread(this::readLoop, "DzPrinter.Reader");
            reader.setDaemon(true);
            reader.start();
        }

        protected void readLoop() {
            // Only frames starting with the device-to-host marker are parsed. Packages go to
            // mReplies and to any data callback; text commands are only logged and forwarded.
            PackageReader reader = new PackageReader(DataPackage.DEVICE_TO_HOST_DATA_START, new PackageReader.OnDataCallback() {
                @Override
                public void onReadPackage(DataPackage pkg) {
                    SppChannel.this.onReadPackage(pkg);
                }

                @Override
                public void onReadCommand(String cmd) {
                    SppChannel.this.onReadCommand(cmd);
                }
            });
            byte[] buf = new byte[1024];
            try {
                // The loop ends when disconnect clears the flag and closing the socket makes read
                // throw, or at end of stream.
                while (mConnected) {
                    int n = mInput.read(buf);
                    if (n < 0) break;
                    if (n > 0) reader.feed(buf, 0, n);
                }
            } catch (IOException e) {
                Log.i("", "printer connection ended: %s", e.toString());
            }
            // The close is always reported. onChannelClosed ignores it if this channel has already
            // been replaced.
            onConnectState(PrinterState.Disconnected);
        }

        boolean writePackage(DataPackage pkg) {
            byte[] bs = pkg.toBytes();
            return writeData(bs, 0, bs.length, true);
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void disconnect() {
            // The flag is cleared first, so the read loop stops and writes fail. Closing the
            // socket unblocks a pending read.
            mConnected = false;
            BluetoothUtils.closeSocket(mSocket);
        }

        @Override
        public String getAddress() {
            return mMacAddress;
        }

        @Override
        public void setOnDataCallback(PackageReader.OnDataCallback callback) {
            mDataCallback = callback;
        }

        @Override
        public boolean isHardFlowControl(PrinterParam param) {
            return false;
        }

        @Override
        public boolean isWriteFlowControl(PrinterParam param) {
            return false;
        }

        @Override
        public boolean writeData(byte[] des, int desPos, int desLen, boolean withResponse) {
            // After disconnect, writes fail at once without touching the stream.
            if (!mConnected) return false;
            try {
                mOutput.write(des, desPos, desLen);
                // Each write is flushed, so every buffer goes out before the next check for
                // cancellation.
                mOutput.flush();
                return true;
            } catch (IOException e) {
                Log.w("", "write to printer failed for %s", e.toString());
                return false;
            }
        }

        @Override
        public void onReadPackage(DataPackage pkg) {
            // Every package is queued whether or not a task is waiting; stale ones are cleared
            // before the next connect or print.
            mReplies.offer(pkg);
            if (mDataCallback != null) mDataCallback.onReadPackage(pkg);
        }

        @Override
        public void onReadCommand(String cmd) {
            Log.d("Printer: " + cmd);
            if (mDataCallback != null) mDataCallback.onReadCommand(cmd);
        }

        @Override
        public void onConnectState(PrinterState printerState) {
            // Only Disconnected is acted on; any other state passed here is ignored.
            if (printerState == PrinterState.Disconnected) {
                mConnected = false;
                BluetoothUtils.closeSocket(mSocket);
                onChannelClosed(this);
            }
        }
    }
}
