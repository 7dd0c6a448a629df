/*
 * Classifies Bluetooth devices as printers by their advertised names, and wraps the default
 * BluetoothAdapter for state, bonded devices, lookups by MAC address and pairing calls. Adapter
 * calls sit in catch-all blocks that log the error and return false, null, an empty set or
 * STATE_OFF. getPrinterType is the centre: it reads the text after the last '-' as a serial with
 * an optional '@' flag suffix. It then checks the name against sSupportPrinterNames and the trade
 * rules, verifies a weighted checksum, and maps two serial digits to SPP, BLE or Dual, filling a
 * PrinterCapability when one is passed. Names that fail the serial rules go to ExtendedPrinter.
 * getBondedPrinters, getAllPrinters, isPrinterDevice and isPrinterSupported all filter through
 * that classification, and the trade and legacy rule sets are parsed from string resources on
 * first use and kept in static fields.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.DsBase32;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBit;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.R;
import com.syrovia.scanurl.PrinterURL;
import com.syrovia.view.DzResource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Bluetooth功能函数集合
 */

public class BluetoothUtils {
    /**
     * Shared logger for every method here, tagged with this class's simple name under the
     * DzPrinter prefix.
     */
    public static final DzLog Log = DzLog.getLog("DzPrinter." + BluetoothUtils.class.getSimpleName());

    // SPP的UUID
    public static final java.util.UUID BLUETOOTH_SERIAL_UUID = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // 支持的打印机名字判断
    static final SupportPrinterMatcher sSupportPrinterNames = new SupportPrinterMatcher(DzConfig.getString(R.string.DzPrinter_support_printer_names), 1);
    // 支持的旧版本打印机名字
    static HashMap<String, Boolean> sSupportLegacyPrinters = null;
    // 支持的行业代号
    static HashMap<String, Boolean> sSupportTradeNames = null;
    /**
     * Set together with sSupportTradeNames on first use: true when any entry of the support-trade
     * resource is an include rule, which makes unlisted trades rejected by default.
     */
    static boolean sHasIncludeTradeName = false;
    // 不受限制的行业代号
    static HashMap<String, Boolean> sUnrestrictedTradeNames = null;
    /**
     * Same role as sHasIncludeTradeName, but for the unrestricted-trade list filled by
     * isUnrestrictedTrade.
     */
    static boolean sHasIncludeUnrestrictedTradeName = false;

    /**
     * 是否是支持打印机（正则表达式）
     */
    public static boolean isPrinterSupported(BluetoothDevice device, String printerMatches) {
        // A device whose name getPrinterType rejects fails here, before the caller's patterns are
        // consulted, so printerMatches can only narrow the set of recognised printers and never
        // add to it.
        if (getPrinterType(device) == PrinterType.None) return false;
        // Built with the default super-match level of 2, so names ending in a valid "-D…" or "-O…"
        // serial are accepted regardless of printerMatches.
        SupportPrinterMatcher matcher = new SupportPrinterMatcher(printerMatches);
        return matcher.isSupported(device.getName());
    }

    /**
     * 是否是支持打印机（正则表达式）
     */
    public static boolean isPrinterSupported(String printerName, String printerMatches) {
        // Same gate as the BluetoothDevice overload, applied to a name string; legacy matching is
        // on because the one-argument getPrinterType passes bLegacy true.
        if (getPrinterType(printerName) == PrinterType.None) return false;
        SupportPrinterMatcher matcher = new SupportPrinterMatcher(printerMatches);
        return matcher.isSupported(printerName);
    }

    /**
     * 获得所有的打印机（正则表达式）
     */
    public static List<PrinterAddress> getAllPrinters(String printerMatches, int superMatchLevel) {
        // Always returns a list, empty when the adapter is missing or nothing bonded is recognised
        // as a printer.
        DzArrayList<PrinterAddress> devices = new DzArrayList<>();
        // Already filtered by getPrinterType, so the matcher below only applies the caller's
        // include and exclude rules.
        Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedPrinters();
        if (null != bondedDevices && !bondedDevices.isEmpty()) {
            SupportPrinterMatcher matcher = new SupportPrinterMatcher(printerMatches, superMatchLevel);
            BluetoothDevice device;
            String deviceName;
            for (Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
                 iterator.hasNext(); ) {
                device = iterator.next();
                deviceName = device.getName();
                if (matcher.isSupported(deviceName)) {
                    // The address is upper-cased by getDeviceAddress, and the type comes from the
                    // name's serial rather than from device.getType(); a name classified only by
                    // ExtendedPrinter can yield a null AddressType here.
                    devices.add(new PrinterAddress(deviceName, BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getAddressType(deviceName)));
                }
            }
            // Sorted case-insensitively by shownName so the order does not depend on the set's
            // iteration order.
            devices.sort(new Comparator<PrinterAddress>() {
                @Override
                public int compare(PrinterAddress printer, PrinterAddress printer1) {
                    return DzString.compareToIgnoreCase(printer.shownName, printer1.shownName);
                }
            });
        }
        return devices;
    }

    /**
     * 判断蓝牙适配器是否打开
     */
    static public boolean isAdapterEnabled() {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth; that case and any
            // thrown error both read as disabled.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            return adapter.isEnabled();
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
        }
        return false;
    }

    /**
     * 打开蓝牙适配器
     */
    static public boolean enableAdapter() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            // enable() only starts the switch-on; a true result means the request was accepted,
            // not that the adapter is already on.
            return adapter.enable();
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.enableAdapter() failed for %s", e.toString());
        }
        return false;
    }

    /**
     * 取得蓝牙适配器的状态
     */
    static public int getAdapterState() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                // No adapter is reported as STATE_OFF, the same value used when the query throws.
                return BluetoothAdapter.STATE_OFF;
            }
            return adapter.getState();
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
        }
        return BluetoothAdapter.STATE_OFF;
    }

    /**
     * 得到已绑定的蓝牙设备集合
     */
    static public Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.getBondedDevices();
            }
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        // A fresh empty set is returned when there is no adapter or the call fails, so callers can
        // iterate without a null check.
        return new HashSet<>();
    }

    /**
     * 得到已绑定的蓝牙打印机集合
     */
    static public Set<BluetoothDevice> getBondedPrinters() {
        // getBondedDevices never returns null in its own code paths; the null check below only
        // guards the platform's result.
        Set<BluetoothDevice> devices = getBondedDevices();
        Set<BluetoothDevice> printers = new HashSet<>();
        if (null != devices) {
            for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice device = iterator.next();
                // isPrinterDevice runs the full name classification, including the support-name
                // and trade checks and the checksum, for each bonded device.
                if (BluetoothUtils.isPrinterDevice(device)) {
                    printers.add(device);
                }
            }
        }
        return printers;
    }

    /**
     * 通过Mac地址得到蓝牙设备
     */
    static public BluetoothDevice getRemoteDevice(String macAddress) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if ((null != adapter) && !TextUtils.isEmpty(macAddress)) {
                // Delegates so the two-argument overload can switch the adapter on if it is off.
                return getRemoteDevice(adapter, macAddress);
            }
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.getRemoteDevice(%s) failed for %s", macAddress, e.toString());
        }
        return null;
    }

    /**
     * 通过Mac地址得到蓝牙设备
     */
    static public BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String macAddress) {
        try {
            if ((null != adapter) && !TextUtils.isEmpty(macAddress)) {
                // 如果蓝牙适配器没有打开，则及时打开
                if (adapter.isEnabled() || adapter.enable()) {
                    // Reached only when the adapter is already on or enable() accepted the
                    // request; if enable() returns false the method falls through to null.
                    return adapter.getRemoteDevice(macAddress);
                }
            }
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.getRemoteDevice(.., %s) failed for %s", macAddress, e.toString());
        }
        return null;
    }

    /**
     * 通过Mac地址得到蓝牙设备名字
     */
    static public String getDeviceName(String macAddress) {
        // May try to enable the adapter as a side effect, through getRemoteDevice.
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), macAddress);
    }

    /**
     * 通过Mac地址得到蓝牙设备名字
     */
    static public String getDeviceName(BluetoothAdapter adapter, String macAddress) {
        try {
            // An empty or null MAC address, a null adapter or a failed enable all give a null
            // device and so an empty string.
            BluetoothDevice device = getRemoteDevice(adapter, macAddress);
            if (device == null)
                return "";
            return device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 通过设备对象取得Mac地址
     *
     * @param device 蓝牙设备对象
     * @return Mac地址字符串
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        if (device == null)
            return null;

        try {
            // Upper-casing gives one canonical form; getBondedDevice and getPrinterByName compare
            // MAC addresses ignoring case.
            return DzString.toUpperCase(device.getAddress());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 从蓝牙信息中获得地址类型
     *
     * @param device 蓝牙设备对象
     * @return 地址类型
     */
    public static AddressType getAddressType(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        // 获得蓝牙类型
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_LE:
                return AddressType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return AddressType.DUAL;
            // DEVICE_TYPE_CLASSIC, DEVICE_TYPE_UNKNOWN and any other value are treated as classic
            // SPP.
            default:
                return AddressType.SPP;
        }
    }

    /**
     * 通过打印机名字判断蓝牙设备类型
     *
     * @param printerName 设备名
     * @return 地址类型
     */
    public static AddressType getAddressType(String printerName) {
        // Derives the type from the name's serial, not from the radio. LSPP and SPP both map to
        // SPP, and a name that is not a printer gives null.
        switch (getPrinterType(printerName)) {
            case LSPP:
            case SPP:
                return AddressType.SPP;
            case BLE:
                return AddressType.BLE;
            case Dual:
                return AddressType.DUAL;
            default:
                return null;
        }
    }

    /**
     * 通过设备对象取得Address
     *
     * @param device 蓝牙设备对象
     * @return Address
     */
    public static PrinterAddress getPrinterAddress(BluetoothDevice device) {
        if (getPrinterType(device) == PrinterType.None)
            return null;
        // Unlike getDeviceAddress, the raw address is passed unchanged, and the type is again
        // derived from the name.
        return new PrinterAddress(device.getName(), device.getAddress(), getAddressType(device.getName()));
    }

    /**
     * 得到已绑定的蓝牙设备
     *
     * @param macAddress Mac地址的字符串
     * @return 蓝牙设备
     */
    public static BluetoothDevice getBondedDevice(String macAddress) {
        return getBondedDevice(BluetoothAdapter.getDefaultAdapter(), macAddress);
    }

    /**
     * 得到已绑定的蓝牙设备
     *
     * @param macAddress Mac地址的字符串
     * @return 蓝牙设备
     */
    public static BluetoothDevice getBondedDevice(BluetoothAdapter adapter, String macAddress) {
        try {
            // A null adapter or null macAddress throws inside this try and ends as a null result
            // through the catch.
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                for (Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
                     iterator.hasNext(); ) {
                    BluetoothDevice device = iterator.next();
                    // Returns the first bonded device whose address matches ignoring case; null
                    // when none matches.
                    if ((device != null) && (macAddress.equalsIgnoreCase(device.getAddress()))) {
                        return device;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 得到蓝牙设备的绑定状态
     *
     * @param macAddress Mac地址的字符串
     * @return 绑定状态
     */
    public static int getDeviceBondState(String macAddress) {
        return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), macAddress);
    }

    /**
     * 得到蓝牙设备的绑定状态
     *
     * @param macAddress Mac地址的字符串
     * @return 绑定状态
     */
    public static int getDeviceBondState(BluetoothAdapter adapter, String macAddress) {
        try {
            // getRemoteDevice may enable the adapter; no device, or any failure, is reported as
            // BOND_NONE.
            BluetoothDevice device = getRemoteDevice(adapter, macAddress);
            if (null == device)
                return BluetoothDevice.BOND_NONE;
            return device.getBondState();
        } catch (Throwable e) {

        }
        return BluetoothDevice.BOND_NONE;
    }

    /**
     * 添加配对设备（系统自带功能）
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean createBond(BluetoothDevice device) {
        try {
            // Looked up by reflection on the runtime class. A missing method, a failed invoke or a
            // null result cast to boolean all end in the catch and return false.
            Method method = device.getClass().getMethod("createBond");
            return (Boolean) method.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消配对设备
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean removeBond(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            return (Boolean) method.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置PIN
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean setPin(BluetoothDevice device, String strPin) {
        try {
            // A null strPin throws here and returns false; otherwise the UTF-8 bytes go to the
            // byte-array overload.
            return setPin(device, strPin.getBytes("UTF-8"));
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * 设置PIN
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean setPin(BluetoothDevice device, byte[] btPin) {
        try {
            // The parameter type must be byte[].class for the lookup to find the one-argument
            // method.
            Method method = device.getClass().getMethod("setPin", byte[].class);
            // Cast to Object so the array is passed as a single argument instead of being spread
            // as varargs.
            return (Boolean) method.invoke(device, (Object) btPin);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消PIN
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean cancelPairingUserInput(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("cancelPairingUserInput");
            return (Boolean) method.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消配对过程
     *
     * @param device 蓝牙设备对象
     * @return 是否成功
     */
    static public boolean cancelBondProcess(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("cancelBondProcess");
            return (Boolean) method.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    // 已配对
    public static final int BOND_SUCCESS = 0;
    // 配对请求
    public static final int BOND_PAIRING_REQUEST = 10 * 1000;

    // 配对请求的广播
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    // 配对的失败的原因
    public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";
    public static final int UNBOND_REASON_AUTH_FAILED = 1;
    public static final int UNBOND_REASON_AUTH_REJECTED = 2;
    public static final int UNBOND_REASON_AUTH_CANCELED = 3;
    public static final int UNBOND_REASON_REMOTE_DEVICE_DOWN = 4;
    public static final int UNBOND_REASON_DISCOVERY_IN_PROGRESS = 5;
    public static final int UNBOND_REASON_AUTH_TIMEOUT = 6;
    public static final int UNBOND_REASON_REPEATED_ATTEMPTS = 7;
    public static final int UNBOND_REASON_REMOTE_AUTH_CANCELED = 8;
    public static final int UNBOND_REASON_REMOVED = 9;

    /**
     * 关闭Socket
     *
     * @param socket 蓝牙套接字
     */
    public static void closeSocket(BluetoothSocket socket) {
        if (null == socket)
            return;

        // Each close is in its own try so that a failure on the input stream still lets the output
        // stream and the socket itself be closed.
        try {
            socket.getInputStream().close();
        } catch (Throwable e) {
        }
        try {
            socket.getOutputStream().close();
        } catch (Throwable e) {
        }
        try {
            socket.close();
        } catch (Throwable e) {
        }
    }

    /**
     * 取消蓝牙搜索
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // cancelDiscovery is only called while a scan is running, so an idle adapter is left
            // untouched.
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到打印机型号的名字
     */
    public static String getPrinterModel(String printerName) {
        if (TextUtils.isEmpty(printerName))
            return printerName;
        // Uses the last '-', so "A-B-C" gives "A-B" and "P1-12345678" gives "P1".
        int index = printerName.lastIndexOf('-');
        // No '-' at all, or a '-' only at index 0, returns the whole name as its own model.
        if (index <= 0)
            return printerName;
        return printerName.substring(0, index);
    }

    /**
     * 蓝牙打印机类型。包含以下几个类型：
     * <p>
     * <li>None：不是打印机。
     * <li>LSPP：旧版本的传统蓝牙打印机。需要DzPrinter支持旧版本。
     * <li>SPP：传统蓝牙打印机。
     * <li>BLE：低功耗蓝牙打印机。
     * <li>Dual：双蓝牙打印机。
     */
    public enum PrinterType {
        /**
         * 不是打印机
         */
        None,
        /**
         * 旧版本的传统蓝牙打印机
         */
        LSPP,
        /**
         * 传统蓝牙打印机
         */
        SPP,
        /**
         * 低功耗蓝牙打印机
         */
        BLE,
        /**
         * 双蓝牙打印机
         */
        Dual,
    }

    // 校验码对应表
    static final String sDeTongCheckSum = "5682904137";

    /**
     * 判断蓝牙地址类型
     *
     * @param device 蓝牙设备对象
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(BluetoothDevice device) {
        // A null device is handled here and again in the two-argument overload, which can be
        // called directly.
        if (device == null) {
            return PrinterType.None;
        }
        return getPrinterType(device, null);
    }

    /**
     * 判断蓝牙地址类型，并且解析设备序列号和额外信息
     *
     * @param device    蓝牙设备对象
     * @param printInfo 其它打印机参数，如果不想得到参数，可以传null
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(BluetoothDevice device, PrinterCapability printInfo) {
        if (device == null) {
            return PrinterType.None;
        }
        return getPrinterType(device.getName(), true, printInfo);
    }

    /**
     * 判断蓝牙地址类型，并且解析设备序列号和额外信息
     *
     * @param shownName 名字
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(String shownName) {
        // The short overloads all default bLegacy to true, so LSPP can be returned when the legacy
        // conditions hold.
        return getPrinterType(shownName, true, null);
    }

    /**
     * 判断蓝牙地址类型，并且解析设备序列号和额外信息
     *
     * @param shownName 名字
     * @param bLegacy   是否兼容旧版本？
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(String shownName, boolean bLegacy) {
        return getPrinterType(shownName, bLegacy, null);
    }

    /**
     * 判断蓝牙地址类型，并且解析设备序列号和额外信息
     *
     * @param shownName   名字
     * @param printerInfo 其它打印机参数，如果不想得到参数，可以传null
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(String shownName, PrinterCapability printerInfo) {
        return getPrinterType(shownName, true, printerInfo);
    }

    /**
     * 判断蓝牙地址类型，并且解析设备序列号和额外信息
     *
     * @param shownName   名字
     * @param bLegacy     是否兼容旧版本？
     * @param printerInfo 其它打印机参数，如果不想得到参数，可以传null
     * @return 蓝牙地址类型
     */
    static public PrinterType getPrinterType(String shownName, boolean bLegacy, PrinterCapability printerInfo) {
        // Surrounding spaces are removed first, so every later index and lookup refers to the
        // trimmed name.
        shownName = DzString.trim(shownName);
        if (TextUtils.isEmpty(shownName)) {
            return PrinterType.None;
        }

        // Set early so that the ExtendedPrinter paths receive the trimmed name; on a successful
        // serial parse it is replaced below by the name without its '@' suffix.
        if (printerInfo != null) {
            printerInfo.ShownName = shownName;
        }

        // 取最后一个横线后面的序列号部分
        int nIndex = shownName.lastIndexOf('-');
        // The serial after the last '-' must have at least 8 characters: for "P1-12345678", nIndex
        // is 2 and 2+8 is less than 11. A name with no '-', a leading '-' or a shorter tail goes
        // to the extended rules.
        if (nIndex <= 0 || nIndex + 8 >= shownName.length()) {
            // 直接搜索扩展的规则。
            return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
        }

        // 额外信息以'@'分隔，按Base32解析为附加标志
        int nAdditionalFlags = 0;
        // 去掉额外信息后的名字
        String strShownName = shownName;

        // 序列号以后面所有的字符串
        String strModel = shownName.substring(nIndex + 1);

        // 寻找额外信息
        int nAdditionalIndex = strModel.lastIndexOf('@');
        // The suffix after '@' is treated as flags only when it is at most 6 characters long and
        // '@' is not the first character of the serial.
        if (nAdditionalIndex > 0 && nAdditionalIndex + 7 >= strModel.length()) {
            // A negative decode result is clamped to 0, so a suffix that does not decode just
            // gives no flags.
            nAdditionalFlags = DsBase32.toBase32Int(strModel.substring(nAdditionalIndex + 1));
            if (nAdditionalFlags < 0)
                nAdditionalFlags = 0;
            // The serial's start offset plus the '@' position cuts the suffix from the full name:
            // "P1-123456789@A" becomes "P1-123456789".
            strShownName = shownName.substring(0, (shownName.length() - strModel.length()) + nAdditionalIndex);
            strModel = strModel.substring(0, nAdditionalIndex);
            // After the suffix is removed the serial must still have 8 characters; the extended
            // rules get the original name with its suffix.
            if (strModel.length() < 8) {
                return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
            }
        }

        // Rejection by the configured support list returns None directly, without trying the
        // extended rules.
        if (!sSupportPrinterNames.isSupported(strShownName)) {
            return PrinterType.None;
        }

        // 是否是旧版本的打印机？
        if (bLegacy && DzPrinter.getSupportOldPackage() && isLegacyPrinterSupported(shownName) && isTradeSupported("")) {
            // Legacy needs four conditions: the caller allows it, DzPrinter enables old packages,
            // the whole trimmed name (suffix included) is in the legacy list, and
            // isTradeSupported("") holds, which only happens when no support-trade rules are
            // configured.
            return PrinterType.LSPP;
        }

        // 新版本的必须符合下面规则
        String strRegex = "^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$";
        // Accepts 0–2 leading letters, 4–5 digits, 2–5 digits or capitals, then 2 digits, so a
        // valid serial has 8 to 14 characters; anything else goes to the extended rules.
        if (!Pattern.matches(strRegex, strModel)) {
            return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
        }

        // Computed on the serial before any trade letters are removed, so a serial with a trade
        // prefix always takes the letter branch below.
        boolean bDigits = TextUtils.isDigitsOnly(strModel);

        // Seeds the checksum with the trade letters, so the same digits under another trade need a
        // different check character.
        int nHash = 0;
        // 判断是哪个行业的
        String strTradeName = "";
        // The regex allows letters only at the front, so a letter at index 1 means both index 0
        // and index 1 are letters; the serial is at least 8 long, so charAt(1) is in range.
        if (!Character.isDigit(strModel.charAt(1))) {
            // 第2位为字母，则行业代号为2个字母
            strTradeName = strModel.substring(0, 2);
            nHash = strTradeName.charAt(0) * 11 + strTradeName.charAt(1) * 13;
            strModel = strModel.substring(2);
        } else if (!Character.isDigit(strModel.charAt(0))) {
            // 第1位为字母，则行业代号为1个字母
            strTradeName = strModel.substring(0, 1);
            // One-letter trade: for "A" the seed is 'A'*17 = 65*17 = 1105.
            nHash = strTradeName.charAt(0) * 17;
            strModel = strModel.substring(1);
        }
        // Without its trade letters the serial must still be 8 long, and the trade must pass
        // isTradeSupported; an empty trade fails there unless no trade rules exist.
        if (strModel.length() < 8 || !isTradeSupported(strTradeName)) {
            return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
        }

        int nTime; // 蓝牙类型码
        int nCheck; // 校验码

        // Positions 0, 1 and 2 are weighted 2, 3 and 5; index 3 holds the check character; from
        // index 4 on, even indexes weigh 7 and odd ones 9.
        if (bDigits) {
            // 全为数字，长度不足9位且第4位为0时不做校验
            if (strModel.length() >= 9 || strModel.charAt(3) != '0') {
                // Only reached when the serial has at least 9 digits or its fourth digit is not
                // '0'. For "12345678": 1*2+2*3+3*5 = 23, plus 5*7+6*9+7*7+8*9 = 210, giving 233;
                // 233 % 10 = 3, so index 3 of sDeTongCheckSum must equal the fourth digit, '4'.
                nCheck = nHash;
                nCheck = nCheck + ((strModel.charAt(0) - '0') << 1); // 第1位的权重为2
                nCheck = nCheck + ((strModel.charAt(1) - '0') * 3); // 第2位的权重为3
                nCheck = nCheck + ((strModel.charAt(2) - '0') * 5); // 第3位的权重为5
                for (int i = 4; i < strModel.length(); i++) {
                    nCheck = nCheck + ((strModel.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9)); // 后面的字符偶数位权重为7，奇数位权重为9
                }

                // nCheck is never negative here (digits and trade letters only add), so % 10 is
                // always a valid index into the 10-character table.
                if (sDeTongCheckSum.charAt(nCheck % 10) != strModel.charAt(3)) {
                    return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
                }
            }
        } else {
            // 字母+数字的组合，校验码为第4个字符
            nCheck = nHash;
            // Here character codes are weighted instead of digit values, so a '1' adds 49*weight;
            // this branch covers any serial that has a trade prefix or letters in its middle part.
            nCheck = nCheck + (strModel.charAt(0) << 1); // 第1位的权重为2
            nCheck = nCheck + (strModel.charAt(1) * 3); // 第2位的权重为3
            nCheck = nCheck + (strModel.charAt(2) * 5); // 第3位的权重为5
            for (int i = 4; i < strModel.length(); i++) {
                nCheck = nCheck + (strModel.charAt(i) * ((i & 1) == 0 ? 7 : 9)); // 后面的字符偶数位权重为7，奇数位权重为9
            }
            // Same table check as the digit branch, so a wrong fourth character sends the name to
            // the extended rules.
            if (sDeTongCheckSum.charAt(nCheck % 10) != strModel.charAt(3)) {
                return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
            }
        }
        // After the trade letters are removed, the serial starts with at least four digits, so
        // indexes 1 and 2 always parse. Example: "37" gives 37/20 = 1, which is SPP.
        nTime = Integer.parseInt(strModel.substring(1, 3));
        nTime = nTime / 20; // 1 =>单蓝牙经典，2 =>单蓝牙低功耗，0 =>双蓝牙
        // Two digits divided by 20 give 0 to 4; 3 and 4 (60 to 99) are not valid radio codes.
        if (nTime > 2) {
            // sn解析出的错误数据
            return ExtendedPrinter.getExtendedPrinterType(shownName, printerInfo);
        }
        PrinterType btAddressType;
        switch (nTime) {
            case 2: // 2 BLE
                btAddressType = PrinterType.BLE;
                break;
            case 1: // PrinterType.SPP
                btAddressType = PrinterType.SPP;
                break;
            default: // PrinterType.Dual
                btAddressType = PrinterType.Dual;
                break;
        }

        // The capability is filled only on a successful serial parse; on the earlier return paths
        // it holds at most the trimmed ShownName, plus whatever ExtendedPrinter sets.
        if (null != printerInfo) {
            int nAttributeFlags = printerInfo.AttributeFlags;
            // 更新WiFi支持状态及分辨率
            if (strModel.length() >= 9 && Character.isDigit(strModel.charAt(4))) {
                // A fifth digit n of 5 or more sets the 4096 WiFi bit, and n % 5 picks the DPI, so
                // 2 and 7 give the same sSupportedDPIs entry and differ only in WiFi.
                int n = strModel.charAt(4) - '0';
                nAttributeFlags = DzBit.setBit(nAttributeFlags, 4096, (n < 5 ? false : true));
                printerInfo.DPI = PrinterURL.sSupportedDPIs[n % 5];
            } else {
                // Short serials or a letter at index 4 clear WiFi and fall back to 203 DPI without
                // a trade prefix or 300 DPI with one.
                nAttributeFlags = DzBit.clrBit(nAttributeFlags, 4096);
                if (TextUtils.isEmpty(strTradeName)) {
                    printerInfo.DPI = 203;
                } else {
                    printerInfo.DPI = 300;
                }
            }
            printerInfo.AttributeFlags = nAttributeFlags;

            // The stored name excludes any '@' suffix, and AdditionalFlags holds the decoded
            // suffix or 0.
            printerInfo.ShownName = strShownName;
            printerInfo.AdditionalFlags = nAdditionalFlags;
            printerInfo.Bluetooth = btAddressType;
            printerInfo.Trade = strTradeName;
        }

        return btAddressType;
    }

    /**
     * 是否支持LSPP
     */
    static boolean isLegacyPrinterSupported(String shownName) {
        // Built once from the resource list, trimmed and upper-cased with empty entries skipped;
        // the result is assigned to the static field only after it is complete.
        if (null == sSupportLegacyPrinters) {
            synchronized (BluetoothUtils.class) {
                HashMap<String, Boolean> supportPrinters = new HashMap<>();

                String[] names = DzString.split(DzResource.getString(R.string.DzPrinter_legacy_printer_names));
                String strName;
                if (null != names) {
                    for (int i = 0; i < names.length; i++) {
                        strName = DzString.noNull(names[i]).trim();
                        if (!TextUtils.isEmpty(strName)) {
                            supportPrinters.put(DzString.toUpperCase(strName), true);
                        }
                    }
                }

                sSupportLegacyPrinters = supportPrinters;
            }
        }
        // Matched against the whole upper-cased name, not its model part, so a list entry must
        // match the full advertised name.
        return sSupportLegacyPrinters.containsKey(DzString.toUpperCase(shownName));
    }

    /**
     * 是否是通用（或优秀）行业代码？
     */
    static boolean isSuperTrade(String tradeName) {
        // "D" and "O" pass isTradeSupported whenever any trade rule is configured, the same two
        // prefixes that SupportPrinterMatcher accepts by pattern.
        if ("D".equals(tradeName) || "O".equals(tradeName)) {
            return true;
        }
        return false;
    }

    /**
     * 是否是不受限制的行业？
     */
    static boolean isUnrestrictedTrade(String tradeName) {
        if (null == sUnrestrictedTradeNames) {
            // Parsed once on first call; later calls reuse the cached map and include flag.
            TradeParseResult tradeResult = parseTradeRules(DzResource.getString(R.string.DzPrinter_unrestricted_trade_names));
            sUnrestrictedTradeNames = tradeResult.parsedTradeRules;
            sHasIncludeUnrestrictedTradeName = tradeResult.hasIncludeRule;
        }

        if (TextUtils.isEmpty(tradeName)) {
            return false;
        }

        // An explicit -TT entry returns false. An unlisted trade is accepted only when the list
        // has no include rule, so an empty list makes every non-empty trade unrestricted.
        if (sUnrestrictedTradeNames.containsKey(tradeName)) {
            return sUnrestrictedTradeNames.get(tradeName);
        }

        // 如果含有Include指令，则表示默认的是拒绝的；否则就接受
        return !sHasIncludeUnrestrictedTradeName;
    }

    /**
     * 是否支持行业？
     */
    static boolean isTradeSupported(String tradeName) {
        // Checks run in a fixed order: no rules accepts everything; an empty trade is then
        // refused; "D"/"O" and unrestricted trades pass; then explicit entries decide; last comes
        // the include-based default.
        if (null == sSupportTradeNames) {
            TradeParseResult tradeResult = parseTradeRules(DzResource.getString(R.string.DzPrinter_support_trade_names));
            sSupportTradeNames = tradeResult.parsedTradeRules;
            sHasIncludeTradeName = tradeResult.hasIncludeRule;
        }

        // 没有任何限制，则全接受
        if (sSupportTradeNames.isEmpty()) {
            return true;
        }

        if (TextUtils.isEmpty(tradeName)) {
            return false;
        }

        // 通用（或优秀）行业？
        if (isSuperTrade(tradeName)) {
            return true;
        }

        // 不受限制的行业？
        if (isUnrestrictedTrade(tradeName)) {
            return true;
        }

        // Lookup is case-sensitive against upper-cased keys; trades from getPrinterType are
        // already upper-case because the serial regex allows only A–Z.
        if (sSupportTradeNames.containsKey(tradeName)) {
            return sSupportTradeNames.get(tradeName);
        }

        // 如果含有Include指令，则表示默认的是拒绝的；否则就接受
        return !sHasIncludeTradeName;
    }

    /**
     * Carries both values from parseTradeRules so the callers can store the map and the include
     * flag in their paired static fields.
     */
    static class TradeParseResult {
        HashMap<String, Boolean> parsedTradeRules;
        boolean hasIncludeRule;

        TradeParseResult(HashMap<String, Boolean> tradeRules, boolean includeRule) {
            parsedTradeRules = tradeRules;
            hasIncludeRule = includeRule;
        }
    }

    /**
     * 解析行业的配置项目
     */
    static TradeParseResult parseTradeRules(String tradeDes) {
        // 解析如下格式的信息：
        // TT
        // +TT
        // -TT
        // 大小写会转为大写
        boolean hasIncludeRule = false;
        // Later entries for the same trade replace earlier ones, so "AB" followed by "-AB" leaves
        // AB excluded.
        HashMap<String, Boolean> parsedTradeRules = new HashMap<>();

        // Every entry is trimmed and upper-cased; blank entries, and a bare "+" or "-", are
        // skipped.
        String[] tradeRules = DzString.split(tradeDes);
        String trade;
        if (null != tradeRules) {
            for (int i = 0; i < tradeRules.length; i++) {
                trade = DzString.toUpperCase(DzString.noNull(tradeRules[i]).trim());
                if (TextUtils.isEmpty(trade))
                    continue;

                switch (trade.charAt(0)) {
                    case '-':
                        // 排除支持行业。
                        trade = trade.substring(1).trim();
                        if (!TextUtils.isEmpty(trade)) {
                            // Exclusions do not set hasIncludeRule, so a list of only "-" entries
                            // still accepts unlisted trades.
                            parsedTradeRules.put(trade, false);
                        }
                        break;
                    default:
                        // A "+" prefix is optional: "+AB" and "AB" both become an include of AB
                        // and switch the default to rejecting unlisted trades.
                        if (trade.charAt(0) == '+') {
                            trade = trade.substring(1).trim();
                            if (TextUtils.isEmpty(trade)) {
                                continue;
                            }
                        }
                        // 包含支持行业。
                        hasIncludeRule = true;
                        parsedTradeRules.put(trade, true);
                        break;
                }
            }
        }

        return new TradeParseResult(parsedTradeRules, hasIncludeRule);
    }

    /**
     * 判断蓝牙设备是否是打印机
     *
     * @param bluetoothDevice 蓝牙打印机设备
     * @return true => 是打印机
     */
    public static boolean isPrinterDevice(BluetoothDevice bluetoothDevice) {
        // Uses the one-argument getPrinterType, so legacy LSPP names also count as printers.
        return getPrinterType(bluetoothDevice) != PrinterType.None;
    }

    /**
     * 判断蓝牙设备是否是打印机
     *
     * @param bluetoothName 蓝牙打印机设备名
     * @return true => 是打印机
     */
    public static boolean isPrinterDevice(String bluetoothName) {
        return getPrinterType(bluetoothName) != PrinterType.None;
    }

    /**
     * 判断蓝牙设备是否是打印机
     *
     * @param bluetoothName 蓝牙打印机设备名
     * @return true => 是打印机
     */
    public static boolean isPrinterDevice(String bluetoothName, boolean bLegacy) {
        return getPrinterType(bluetoothName, bLegacy) != PrinterType.None;
    }

    /**
     * 根据打印机名字或Mac地址得到打印机
     *
     * @param name 搜到的名字
     */
    public static PrinterAddress getPrinterByName(String name) {
        // Searches the printers returned by IDzPrinter.Factory; a null list or empty name returns
        // null.
        List<PrinterAddress> allPrinters = IDzPrinter.Factory.getAllPrinters();
        PrinterAddress returned = null;
        if (null != allPrinters && !TextUtils.isEmpty(name)) {
            // 如果是Mac地址的规则。例如：00:11:22:33:44:55
            // 则直接返回
            if (name.indexOf(':') > 0) {
                // A ':' after the first character marks a MAC address; the first printer whose
                // macAddress matches ignoring case is returned.
                for (Iterator<PrinterAddress> iterator = allPrinters.iterator(); iterator.hasNext(); ) {
                    PrinterAddress printerAddress = iterator.next();
                    if (name.equalsIgnoreCase(printerAddress.macAddress)) {
                        return printerAddress;
                    }
                }
            } else {
                // 按名字或型号匹配，有多个名字时取最后一个匹配的
                findPrinter:
                for (String strName : DzString.split(name)) {
                    // Each split name is matched against shown names and against models, the part
                    // before the last '-'.
                    if (TextUtils.isEmpty(strName))
                        continue;

                    for (Iterator<PrinterAddress> iterator = allPrinters.iterator(); iterator.hasNext(); ) {
                        PrinterAddress printerAddress = iterator.next();
                        if (strName.equalsIgnoreCase(printerAddress.shownName) || strName.equalsIgnoreCase(getPrinterModel(printerAddress.shownName))) {
                            returned = printerAddress;
                            // The first printer matching this name is kept and the loop moves to
                            // the next name, so a match for a later name replaces an earlier one;
                            // with names X then Y, Y's match wins when both match.
                            continue findPrinter;
                        }
                    }
                }
            }
        }
        return returned;
    }

    /**
     * 记录打印机资料的类
     */
    public static class PrinterCapability implements Cloneable {
        /**
         * 无效的ID
         */
        public static final short InvalidID = 0;

        /**
         * 得通完整命令
         */
        public static final short DeTongFullCmd = 0;
        /**
         * 得通精简命令
         */
        public static final short DeTongThinCmd = 1;
        /**
         * 得通扩展命令1
         */
        public static final short DeTongExt1Cmd = 16;

        /**
         * 得通ID
         */
        public static final short DeTongID = 9999;
        /**
         * 维亭ID
         */
        public static final short WeiTingID = 3001;
        /**
         * 易和ID
         */
        public static final short YiHeroID = 3002;
        /**
         * 易和YP1命令
         */
        public static final short YiHeroYP1Cmd = 302;
        /**
         * 安铭ID
         */
        public static final short AnMingID = 3003;
        /**
         * 安铭CBM命令
         */
        public static final short AnMingCBMCmd = 303;

        /**
         * 支持WiFi6
         */
        public static final int WiFiFlag_SupportWiFi6 = 0x04;
        /**
         * 支持5GHz WiFi
         */
        public static final int WiFiFlag_Support_5G = 0x08;
        /**
         * 支持蓝牙打印
         */
        public static final int WiFiFlag_BLEPrintable = 0x10;

        /**
         * 厂家ID
         */
        public short FactoryID = DeTongID;
        /**
         * 命令类型
         */
        public short Command = DeTongFullCmd;
        /**
         * 显示的名字
         */
        public String ShownName = "";
        /**
         * 所属行业
         */
        public String Trade = "";

        /**
         * 蓝牙类型
         */
        public PrinterType Bluetooth = PrinterType.None;

        /**
         * 蓝牙绑定密码
         */
        public String BondPassword = "0000";

        /**
         * 属性标志（4096：支持WiFi）
         */
        public int AttributeFlags;
        /**
         * 打印机支持的Dpi数据
         */
        public int DPI = DzConfig.getInteger(R.string.DzCommon_printer_default_dpi, 203);

        /**
         * 打印机的宽度
         */
        public int Width = DzConfig.getInteger(R.string.DzCommon_printer_default_width, 384);

        /**
         * 附加标志：
         */
        public int AdditionalFlags = 0;
        /**
         * Bit 0 of AdditionalFlags; isMainModule tests it, and getPrinterType fills
         * AdditionalFlags from the '@' suffix of the name.
         */
        public static final int AddiFlag_IsAuxModule = 0x01; // 是否是辅助模块？

        /**
         * Field defaults apply, and DPI and Width are read from DzConfig each time an instance is
         * created.
         */
        public PrinterCapability() {
        }

        /**
         * 是否是有效的
         */
        public boolean isValid() {
            // True unless FactoryID has been set to InvalidID (0).
            return FactoryID != InvalidID;
        }

        /**
         * 是否是得通的打印机？
         */
        public boolean isDeTong() {
            return FactoryID == DeTongID;
        }

        /**
         * 是否是主打印模块？
         */
        public boolean isMainModule() {
            return (AdditionalFlags & AddiFlag_IsAuxModule) == 0;
        }

        /**
         * 是否支持WiFi打印
         */
        public boolean hasWiFi() {
            // Bit 4096 of AttributeFlags, set or cleared by getPrinterType from the fifth serial
            // digit.
            return DzBit.hasBit(AttributeFlags, 4096);
        }

        @Override
        public PrinterCapability clone() {
            try {
                // Field-by-field copy; the fields are primitives, Strings and an enum, so the copy
                // shares no mutable state with the original.
                return (PrinterCapability) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 支持打印机匹配的类
     */
    static class SupportPrinterMatcher {
        /**
         * Plain names are compared ignoring case against both the full name and its model; entries
         * containing regex characters go to the pattern lists instead.
         */
        protected final List<String> namesInclude = new ArrayList<>();
        protected final List<String> namesExclude = new ArrayList<>();
        protected final List<Pattern> patternsInclude = new ArrayList<>();
        protected final List<Pattern> patternsExclude = new ArrayList<>();
        /**
         * 0 disables the automatic pass, 1 accepts the "-D" serial form, and 2 also accepts the
         * "-O" form.
         */
        protected final int superMatchLevel;

        SupportPrinterMatcher(String printerMatches) {
            // Level 2 is the default for matchers built from caller strings; the static
            // sSupportPrinterNames uses level 1 instead.
            this(printerMatches, 2);
        }

        SupportPrinterMatcher(String printerMatches, int superMatchLevel) {
            this.superMatchLevel = superMatchLevel;
            // Entries are split on ';', trimmed, and sorted into include or exclude by a leading
            // '+' or '-'; a bare "+" or "-" is skipped.
            String[] names = DzString.split(printerMatches, ';');
            if (null != names && names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    String strName = DzString.noNull(names[i]).trim();
                    if (TextUtils.isEmpty(strName))
                        continue;

                    // + 为包含列表
                    // - 为排除列表
                    boolean bIncluded;
                    switch (strName.charAt(0)) {
                        case '-':
                            // 排除列表
                            strName = strName.substring(1).trim();
                            if (strName.isEmpty()) {
                                continue;
                            }
                            bIncluded = false;
                            break;
                        case '+':
                            strName = strName.substring(1).trim();
                            if (strName.isEmpty()) {
                                continue;
                            }
                            // fall through
                        default:
                            bIncluded = true;
                            // 包含列表
                            break;
                    }

                    // 判断是否存在正则表达式
                    if (DzString.indexAnyOf(strName, "()[]{},^$\\/*?") >= 0) {
                        try {
                            if (bIncluded) {
                                patternsInclude.add(Pattern.compile(strName));
                            } else {
                                patternsExclude.add(Pattern.compile(strName));
                            }
                        } catch (Throwable e) {
                            // A regex that fails to compile is dropped, so it neither includes nor
                            // excludes anything.
                            e.printStackTrace();
                        }
                    } else {
                        // 非正则表达式，进行添加运算
                        if (bIncluded) {
                            namesInclude.add(strName);
                        } else {
                            namesExclude.add(strName);
                        }
                    }
                }
            }
        }

        /**
         * These repeat the serial regex with a fixed "D" or "O" trade after the last '-'; the
         * cheap indexOf checks in isSupported run before them.
         */
        static final Pattern patternSuperD = Pattern.compile(".*-D[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");
        static final Pattern patternSuperO = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");

        boolean isSupported(String shownName) {
            // Checks run in order: super patterns by level, then exclusions, then inclusions, and
            // last the default.
            if (TextUtils.isEmpty(shownName)) {
                return false;
            }

            // 通用D打印机自动通过
            if (superMatchLevel >= 1 && shownName.indexOf("-D") > 0 && patternSuperD.matcher(shownName).matches()) {
                return true;
            }

            // 通用O打印机自动通过
            if (superMatchLevel >= 2 && shownName.indexOf("-O") > 0 && patternSuperO.matcher(shownName).matches()) {
                return true;
            }

            // 优先排除内容
            String shownNameModel = BluetoothUtils.getPrinterModel(shownName);
            // Exclusions win over inclusions: with "P1;-P1-00000001", the name "P1-00000001" is
            // rejected though its model P1 is included.
            for (Iterator<String> iterator = namesExclude.iterator(); iterator.hasNext(); ) {
                String strName = iterator.next();
                if (DzString.equalsIgnoreCase(strName, shownNameModel)) {
                    return false;
                }
                if (DzString.equalsIgnoreCase(strName, shownName)) {
                    return false;
                }
            }
            for (Iterator<Pattern> iterator = patternsExclude.iterator(); iterator.hasNext(); ) {
                Pattern pattern = iterator.next();
                if (pattern.matcher(shownNameModel).matches()) {
                    return false;
                }
                if (pattern.matcher(shownName).matches()) {
                    return false;
                }
            }

            // 然后匹配包含内容
            for (Iterator<String> iterator = namesInclude.iterator(); iterator.hasNext(); ) {
                String strName = iterator.next();
                if (DzString.equalsIgnoreCase(strName, shownNameModel)) {
                    return true;
                }
                if (DzString.equalsIgnoreCase(strName, shownName)) {
                    return true;
                }
            }
            // When nothing matched, the name passes only if no include rule exists; an empty or
            // exclusion-only rule string accepts every name not excluded.
            for (Iterator<Pattern> iterator = patternsInclude.iterator(); iterator.hasNext(); ) {
                Pattern pattern = iterator.next();
                if (pattern.matcher(shownNameModel).matches()) {
                    return true;
                }
                if (pattern.matcher(shownName).matches()) {
                    return true;
                }
            }

            // 如果没有设置任何包含条件，则全部支持
            return namesInclude.isEmpty() && patternsInclude.isEmpty();
        }
    }
}
