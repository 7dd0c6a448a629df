/*
 * Declares the printer SDK's public surface: Bundle key names and preset values for print
 * parameters, enums for address types, states, progress and failure reasons, small value classes,
 * callback interfaces, and the abstract connect, discover, print, command and upgrade operations.
 * Factory is the static entry point; it forwards instance lookup to DzPrinter and printer lookup
 * to BluetoothUtils or the USB monitor. Factory's setting helpers encode each setting into a
 * DataPackage byte frame and send it through command(byte[]) on the shared instance.
 * PrinterAddress identifies a printer by address type plus a case-insensitive address string, and
 * PrinterInfo can be rebuilt from the first NDEF record carried by an NFC Intent.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.data.DataPackage;
import com.syrovia.usb.USBDeviceMonitor;

import java.util.List;

/**
 * SDK提供的打印机对象接口。
 * <p>提供所有非人机交互的打印机管理功能（如打印图片）；
 * <p>提供基于高层命令对象（如{@link IAtBitmap ATBitmap}、{@link IAtESCPOS ATESCPOS}对象等）的图片打印功能；
 * <p>提供基于低层命令对象（如字节数组）的命令发送方法；
 * <p>使用{@link Factory#getInstance()}方法获取该对象；
 */
public interface IDzPrinter {
    /**
     * 打印参数名称。
     * <p>作为打印接口中Bundle类型打印参数的键值使用。
     */
    public interface PrintParamName {
        /**
         * 页签相关参数
         */
        public static final String SUPPORT_PAGE_KEY = "SUPPORT_PAGE_KEY";    // int, 0表示未开启页签、1表示开启
        /**
         * The key is written as a plain string into the print Bundle, so a caller must use exactly
         * this text; a misspelt key is simply another Bundle entry.
         */
        public static final String PAGE_KEY = "PAGE_KEY";                    // int, 开启页签情况下的页签号

        /**
         * 打印份数
         */
        public static final String PRINT_COPIES = "PRINT_COPIES";// int(S选填), 打印份数

        /**
         * 打印浓度：取值范围是[0, N]，其中N是设备支持的最大打印浓度，值越大，打印越深。
         */
        public static final String PRINT_DPI = "PRINT_DPI";          // int(S选填), # 打印分辨率
        /**
         * Density and darkness share one Bundle entry, and PrintParamValue defines the preset
         * range for it (0 to 14, default 5).
         */
        public static final String PRINT_DENSITY = "PRINT_DENSITY";  // int(S选填), # 打印浓度
        /**
         * PRINT_DARKNESS holds the same string as PRINT_DENSITY, so putting either key into a
         * Bundle writes one entry and a later put with the other name overwrites it.
         */
        public static final String PRINT_DARKNESS = "PRINT_DENSITY"; // 和PRINT_DENSITY同义

        /**
         * 打印速度：取值范围是[0, N]，其中N是设备支持的最大打印速度。
         */
        public static final String PRINT_SPEED = "PRINT_SPEED";      // int(S选填), # 打印速度

        /**
         * 打印方向
         */
        public static final String PRINT_DIRECTION = "PRINT_DIRECTION";// int(U选填), 打印方向

        /**
         * 打印对齐方式，参考{@link PrintParamValue}中的PRINT_ALIGNMENT_*
         */
        public static final String PRINT_ALIGNMENT = "PRINT_ALIGNMENT";// int(U选填), # 打印对齐
        /**
         * The date and time is passed as a string value, unlike the int and boolean keys around
         * it.
         */
        public static final String PRINT_CT = "PRINT_CT";            // string(U选填), 客户端当前日期和时间
        public static final String PRINT_BLE = "PRINT_BLE";          // int(U选填), 是否是低功耗(BLE)打印命令
        /**
         * Takes 0 or 1 as an int, not a boolean, so callers must put it with putInt.
         */
        public static final String PRINT_SEPARATE_LINE = "PRINT_SEPARATE_LINE";// int(S选)，是否分割指令行。0：不分割；1：分割
        /**
         * Holds one of the PrintParamValue GAP_* ints, the same codes that
         * Factory.setPrintPageGapType sends as a command byte.
         */
        public static final String GAP_TYPE = "GAP_TYPE";            // int(S选填), # 间隙类型，参考{@link PrintParamValue}中的GAP_*

        /**
         * The margin and offset keys come in pairs: a pixel variant here and a 0.1 mm variant
         * below, so a 2 mm left margin is written as 20 under LEFT_MARGIN_01MM.
         */
        public static final String LEFT_MARGIN_PX = "LEFT_MARGIN_PX";// int(S选填)，视觉偏移-左边界，单位：像素
        public static final String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";// int(S选填)，视觉偏移-右边界，单位：像素
        public static final String TOP_MARGIN_PX = "TOP_MARGIN_PX";// int(S选填)，视觉偏移-上边界，单位：像素
        public static final String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";// int(S选填)，视觉偏移-底边界，单位：像素
        public static final String HORIZONTAL_OFFSET_PX = "HORIZONTAL_OFFSET_PX";// int(S选填)，水平偏移量，单位：像素
        public static final String VERTICAL_OFFSET_PX = "VERTICAL_OFFSET_PX";// int(S选填)，垂直偏移量，单位：像素
        /**
         * Pixel form of the gap length; its 0.1 mm twin is GAP_LENGTH_01MM, which the GAP_LENGTH
         * alias also names.
         */
        public static final String GAP_LENGTH_PX = "GAP_LENGTH_PX";  // int(S选填)，纸张间隙长度，单位：像素
        public static final String LEFT_MARGIN_01MM = "LEFT_MARGIN_01MM";// int(S选填)，视觉偏移-左边界，单位：0.1毫米
        public static final String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";// int(S选填)，视觉偏移-右边界，单位：0.1毫米
        public static final String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";// int(S选填)，视觉偏移-上边界，单位：0.1毫米
        public static final String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";// int(S选填)，视觉偏移-底边界，单位：0.1毫米
        public static final String GAP_LENGTH_01MM = "GAP_LENGTH_01MM";// int(S选填)，纸张间隙长度，单位：0.1毫米
        public static final String HORIZONTAL_OFFSET_01MM = "HORIZONTAL_OFFSET_01MM";// int(S选填)，水平偏移量，单位：0.1毫米
        public static final String VERTICAL_OFFSET_01MM = "VERTICAL_OFFSET_01MM";// int(S选填)，垂直偏移量，单位：0.1毫米
        /**
         * GAP_LENGTH is only an alias string for GAP_LENGTH_01MM, so any value under it is read in
         * 0.1 mm units, never in pixels.
         */
        public static final String GAP_LENGTH = "GAP_LENGTH_01MM";   // 和GAP_LENGTH_01MM同义

        /**
         * HOR_FLIP and ANTI_COLOR are booleans, so they must be put with putBoolean, while
         * IMAGE_THRESHOLD between them is an int.
         */
        public static final String HOR_FLIP = "HOR_FLIP";// boolean(S选填)，以图片的垂直轴为轴将它向左右翻转
        public static final String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";// int(S选填)，图像阈值
        public static final String ANTI_COLOR = "ANTI_COLOR";// boolean(S选填)，图片是否进行反色
    }

    /**
     * 打印参数值接口。请参考{@link PrintParamName}。
     */
    public interface PrintParamValue {
        // 默认打印浓度
        public static final int DEFAULT_PRINT_DARKNESS = 5;
        // 默认打印速度
        public static final int DEFAULT_PRINT_SPEED = 2;
        // 打印浓度支持的最小值
        public static final int MIN_PRINT_DARKNESS = 0;
        // 打印浓度支持的最大值
        public static final int MAX_PRINT_DARKNESS = 14;
        // 打印速度支持的最小值
        public static final int MIN_PRINT_SPEED = 0;
        // 打印速度支持的最大值
        public static final int MAX_PRINT_SPEED = 4;

        // 打印对齐方式，左对齐
        public static final int PRINT_ALIGNMENT_LEFT = 1024;
        // 打印对齐方式，居中对齐
        public static final int PRINT_ALIGNMENT_CENTER = 512;
        // 打印对齐方式，右对齐
        public static final int PRINT_ALIGNMENT_RIGHT = 0;

        // 间隙格式：无间隙
        public static final int GAP_NONE = 0;
        // 间隙格式：孔
        public static final int GAP_HOLE = 1;
        // 间隙格式：间隙
        public static final int GAP_GAP = 2;
        // 间隙格式：黑标
        public static final int GAP_BLACK = 3;
    }

    /**
     * 打印机地址类型的枚举值定义。
     * <p>该枚举值提供了{@link #value()}方法，允许作为int类型变量获取其值。
     */
    enum AddressType implements DzEnum.ValueEnum {
        // 经典蓝牙地址（SPP协议）
        SPP(0x10),
        // 低功耗蓝牙地址（GATT协议）
        BLE(0x14),
        // 双模蓝牙地址（SPP/GATT协议）
        DUAL(0x1F),
        // WiFi地址
        WiFi(0xF0),
        // USB地址
        USB(0xF8);

        /**
         * The protocol code given in the constant list; value() hands it back for callers that
         * store the type as an int.
         */
        private final int mValue;

        /**
         * Each constant passes its code here once, when the enum is loaded.
         */
        private AddressType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * 将 {@link AddressType}类型转成整型数。
         * <p>如果 {@link AddressType}类型对象为空，则返回0。
         */
        public static int value(AddressType type) {
            // Null maps to 0, and valueOf(0) turns that back into SPP, so a null type does not
            // survive a round trip through int.
            return type == null ? 0 : type.value();
        }

        /**
         * The byte goes through DzInteger.toInteger first and then through the same range checks
         * as the int overload.
         */
        public static AddressType valueOf(byte b) {
            return valueOf(DzInteger.toInteger(b));
        }

        /**
         * Codes from 0xF0 to 0xF7 decode as WiFi and 0xF8 exactly as USB. Any other code is
         * decoded by its low nibble, so 0xF3 gives WiFi while 0xF9 gives SPP.
         */
        public static AddressType valueOf(int v) {
            if (v >= 0xF0) {
                if (v < 0xF8) return WiFi;
                if (v == 0xF8) return USB;
            }
            // Only the low four bits decide here: 0x14 and 0x24 both give BLE, and 0x1F and 0xFF
            // both give DUAL.
            switch (v & 0x0F) {
                case 0x04:
                    return BLE;
                case 0x0F:
                    return DUAL;
            }
            // Every code that matches no branch, including 0 and 0x10, falls back to SPP; this
            // method never returns null.
            return SPP;
        }

        /**
         * DUAL counts as Bluetooth along with SPP and BLE, while WiFi, USB and null all give
         * false.
         */
        public static boolean isBluetooth(AddressType t) {
            if (t == null) return false;
            switch (t) {
                case SPP:
                case BLE:
                case DUAL:
                    return true;
            }
            return false;
        }

        /**
         * Plain identity tests on the enum constant, with null answering false.
         */
        public static boolean isWiFi(AddressType t) {
            if (t == null) return false;
            return t == WiFi;
        }

        public static boolean isUSB(AddressType t) {
            if (t == null) return false;
            return t == USB;
        }
    }

    /**
     * 打印机状态。
     * <p>具体对应的字符串可以通过{@link #name()}方法获取。
     */
    enum PrinterState {
        /**
         * The number passed to each state is a group, not a unique id: 0 means disconnected, 1
         * means connecting, and 2 covers every connected activity.
         */
        Connecting(1),      // 正在连接设备
        Connected(2),       // 设备已就绪
        /**
         * Connected2 shares group 2 with Connected, Printing and Working, so group() alone cannot
         * tell these states apart.
         */
        Connected2(2),
        Printing(2),        // 设备正在打印
        Working(2),         // 正在与设备通信
        Disconnected(0);    // 未连接设备

        /**
         * Fixed per constant when the enum is loaded and read only through group().
         */
        private final int mGroup;

        private PrinterState(int n) {
            mGroup = n;
        }

        public int group() {
            return mGroup;
        }

        /**
         * Maps a stored ordinal back to a state and returns null for negatives or ordinals past
         * the last constant. For example, 5 gives Disconnected and 6 gives null.
         */
        public static PrinterState valuesOfOrdinal(int i) {
            if (i < 0) return null;
            PrinterState[] values = PrinterState.values();
            if (values == null || i >= values.length) return null;
            return values[i];
        }
    }

    /**
     * 打印失败原因。
     * <p> {@link #name()}方法可获得对应的字符串。
     */
    enum PrintFailReason {
        /**
         * OK is the first constant, ordinal 0, and every other constant names a reason a job
         * stopped.
         */
        OK,
        IsPrinting,
        IsRotating,
        Cancelled,
        EnvNotReady,
        VolTooLow,
        VolTooHigh,
        TphNotFound,
        TphTooHot,
        CoverOpened,
        No_Paper,
        TphOpened,
        No_Ribbon,
        Unmatched_Ribbon,
        TphTooCold,
        Usedup_Ribbon,
        Usedup_Ribbon2,
        No_Label,
        Unmatched_Label,
        Usedup_Label,
        No_Ribbon2,
        Unmatched_Ribbon2,
        LabelCanOpend,
        /**
         * Disconnected and Timeout report link-level failures and sit apart from the
         * printer-condition reasons above them.
         */
        Disconnected,
        Timeout,
        Other,
    }

    /**
     * 设备相关操作的通用进度。
     * <p>具体对应的字符串可以通过{@link #name()}方法获取。
     */
    enum GeneralProgress {
        /**
         * Success2 is a second success value; the callback Javadoc below lists it alongside
         * Success without telling the two apart.
         */
        Start, Success, Success2, Failed, Cancelled, Timeout, Info
    }

    /**
     * Device-level steps reported through IDzPrinterCallback.onProgressInfo, separate from the
     * per-job PrintProgress.
     */
    enum ProgressInfo {
        AdapterEnabling,
        AdapterEnabled,
        AdapterDisabled,
        DeviceBonding,
        DeviceBonded,
        DeviceUnbonded,
        DeviceLocateWrong,
    }

    /**
     * Constants are declared in the order the Javadoc describes a job moving through them, from
     * connection through data sent to the final Success or Failed.
     */
    enum PrintProgress {
        /**
         * 从设备连接成功到开始发送数据之前发送
         */
        Connected,
        /**
         * 开始发送打印任务给打印机
         */
        StartCopy,
        /**
         * 所有打印任务的数据都发送完成
         */
        DataEnded,
        /**
         * 打印任务成功后发送
         */
        Success,
        /**
         * 打印任务失败后发送
         */
        Failed
    }

    /**
     * Stateless static helpers; the methods that send commands all go through getInstance(), so
     * they act on whichever printer that shared instance is connected to.
     */
    class Factory {
        public static IDzPrinter getInstance() {
            return DzPrinter.getInstance();
        }

        /**
         * The Bundle is passed straight to DzPrinter.getInstance(Bundle).
         */
        public static IDzPrinter getInstance(Bundle param) {
            return DzPrinter.getInstance(param);
        }

        /**
         * These four overloads only forward to BluetoothUtils, with a null devIntName where none
         * is given.
         */
        public static boolean isPrinterSupported(BluetoothDevice d) {
            return BluetoothUtils.isPrinterSupported(d, null);
        }

        public static boolean isPrinterSupported(String deviceAddress) {
            return BluetoothUtils.isPrinterSupported(deviceAddress, null);
        }

        public static boolean isPrinterSupported(BluetoothDevice d, String devIntName) {
            return BluetoothUtils.isPrinterSupported(d, devIntName);
        }

        public static boolean isPrinterSupported(String deviceAddress, String devIntName) {
            return BluetoothUtils.isPrinterSupported(deviceAddress, devIntName);
        }

        public static PrinterAddress getFirstPrinter() {
            return getFirstPrinter(null);
        }

        /**
         * The first query passes 0, and only when it returns null or an empty list is the query
         * repeated with 2, the argument getAllPrinters uses. Null comes back only when both lists
         * are empty.
         */
        public static PrinterAddress getFirstPrinter(String devIntName) {
            List<PrinterAddress> l = BluetoothUtils.getAllPrinters(devIntName, 0);
            if (l != null && !l.isEmpty()) return l.get(0);
            l = BluetoothUtils.getAllPrinters(devIntName, 2);
            if (l != null && !l.isEmpty()) return l.get(0);
            return null;
        }

        public static List<PrinterAddress> getAllPrinters() {
            return getAllPrinters(null);
        }

        public static List<PrinterAddress> getAllPrinters(String devIntName) {
            // The 2 here matches the fallback query in getFirstPrinter, so getFirstPrinter's
            // fallback result is the first element of this list.
            return BluetoothUtils.getAllPrinters(devIntName, 2);
        }

        public static boolean hasUsbPrinter() {
            return hasUsbPrinter(null);
        }

        public static boolean hasUsbPrinter(String productName) {
            // 版本兼容性处理
            if (!DzApplication.isSupportUsbHost()) return false;
            // The host-support check above runs first, so the USB monitor is never queried on a
            // device without USB host support. A null productName is passed to the lookup as it
            // is.
            UsbDevice printer = DzPrinter.getUsbMonitor().findDeviceByProduct(productName, true);
            return printer != null;
        }

        public static PrinterAddress getUsbPrinter() {
            return getUsbPrinter(null);
        }

        public static PrinterAddress getUsbPrinter(String productName) {
            // 版本兼容性处理
            if (!DzApplication.isSupportUsbHost()) return null;
            // Same lookup as hasUsbPrinter, but the found device is wrapped into a USB-typed
            // PrinterAddress.
            UsbDevice printer = DzPrinter.getUsbMonitor().findDeviceByProduct(productName, true);
            if (printer == null) return null;
            // The one-argument constructor takes its display name from the USB constant, so the
            // result is always shown as "USB Label Printer", whatever the device's product name.
            return new PrinterAddress(printer);
        }

        public static void enableAutoDisconnect(boolean enable) {
            DzPrinter.enableAutoDisconnect(enable);
        }

        /**
         * Forwards to the shared instance, so keys come from wherever that instance generates
         * them.
         */
        public static int generatePageKey() {
            return getInstance().generatePageKey();
        }

        /**
         * 设置打印间隙类型。
         * <p>调用该api后，后续打印都会是打印的该类型的间隙。
         * <p>只有支持某种类型的设备才可有效设置。
         *
         * @param gapType 间隙类型，参考{@link PrintParamValue}中的GAP_*
         */
        public static boolean setPrintPageGapType(int gapType) {
            // The gap type is cast to a byte, so only its low 8 bits are sent. The return value is
            // whatever command reports for the send.
            byte[] buf = new DataPackage((byte) 66, (byte) gapType).toBytes();
            return getInstance().command(buf);
        }

        /**
         * 设置打印间隙的长度。
         * <p>调用该api后，后续打印都会是打印该间隙长度的页签。
         * <p>只有支持某种类型的设备才可有效设置。
         *
         * @param gapLength 间隙长度，大于4194303时按4194303处理
         */
        public static boolean setPrintPageGapLength(int gapLength) {
            byte[] buf;
            // Lengths above 0x3FFF (16383) take the 3-byte form. Values up to 0x3FFF fit in 14
            // bits, so the two-byte form never has its top two bits set, while the 3-byte form's
            // first byte always does.
            if (gapLength > 0x3FFF) {       // 3 byte
                // Clamps to 22 bits so the marker bits stay intact. For example, 20000 (0x4E20)
                // becomes the bytes 0xC0, 0x4E, 0x20, and anything at or above 4194303 becomes
                // 0xFF, 0xFF, 0xFF.
                gapLength = Math.min(gapLength, 0x3FFFFF);
                byte[] byteBuf = new byte[3];
                byteBuf[0] = (byte) ((gapLength >>> 16) | 0xC0); // 用高2个bit来表示这个字段为3byte
                byteBuf[1] = (byte) ((gapLength >>> 8) & 0xFF);
                byteBuf[2] = (byte) (gapLength & 0xFF);
                buf = new DataPackage((byte) 69, byteBuf).toBytes();
            } else {
                // Short lengths are packed through DataPackage's short constructor with the flag
                // set to true; the command code is the same 69 as the long form.
                buf = new DataPackage((byte) 69, (short) gapLength, true).toBytes();
            }
            return getInstance().command(buf);
        }

        /**
         * 设置当前打印机的打印浓度值。
         * <p>调用该api后，后续打印都会是打印该值确定的打印浓度。值越大浓度越深，值越小浓度越浅。
         * <p>只有支持该类型的设备才可有效设置。
         *
         * @param darkness 打印浓度值，参考{@link PrintParamValue#MIN_PRINT_DARKNESS}和{@link PrintParamValue#MAX_PRINT_DARKNESS}
         */
        public static boolean setPrintDarkness(int darkness) {
            // The value is cast to a byte without being checked against MIN_PRINT_DARKNESS or
            // MAX_PRINT_DARKNESS, so range limits are left to the caller and the device.
            byte[] buf = new DataPackage((byte) 67, (byte) darkness).toBytes();
            return getInstance().command(buf);
        }

        /**
         * 设置当前打印机的打印速度值。
         * <p>调用该api后，后续打印都会是打印该值确定的打印速度。
         * <p>只有支持该类型的设备才可有效设置。
         *
         * @param speed 打印速度值，参考{@link PrintParamValue#MIN_PRINT_SPEED}和{@link PrintParamValue#MAX_PRINT_SPEED}
         */
        public static boolean setPrintSpeed(int speed) {
            // Like the darkness setter, this sends the low byte of speed unchecked, under its own
            // command code.
            byte[] buf = new DataPackage((byte) 68, (byte) speed).toBytes();
            return getInstance().command(buf);
        }
    }

    /**
     * 打印机地址对象。
     */
    class PrinterAddress implements Cloneable {
        /**
         * Shared preset for a USB printer; its shownName is also copied by the
         * PrinterAddress(UsbDevice) constructor.
         */
        public static PrinterAddress USB = new PrinterAddress("USB Label Printer", "/dev/usb", AddressType.USB);

        /**
         * All three fields are final and hold Strings or an enum, so an instance never changes
         * after construction.
         */
        public final String macAddress;
        public final AddressType addressType; // 参考AddressType的值
        public final String shownName; // 打印机地址对应的显示名（一般为Bluetooth设备名称），可为空

        /**
         * 构造函数。
         */
        public PrinterAddress(PrinterAddress b) {
            // The argument must not be null, because its fields are read directly.
            this(b.shownName, b.macAddress, b.addressType);
        }

        /**
         * 构造函数。
         *
         * @param macAddress MAC地址
         * @param addrType   地址类型
         */
        public PrinterAddress(String macAddress, AddressType addrType) {
            // Leaves shownName null, which key() then passes to DzString.toKey.
            this(null, macAddress, addrType);
        }

        /**
         * 构造函数。
         *
         * @param macAddress MAC地址
         */
        public PrinterAddress(PrinterAddress b, String macAddress) {
            // Keeps the name and type of b and replaces only the address, for the case where the
            // same printer is reached at a new address.
            this(b.shownName, macAddress, b.addressType);
        }

        /**
         * 构造函数。
         *
         * @param shownName  显示名
         * @param macAddress MAC地址
         * @param addrType   地址类型
         */
        public PrinterAddress(String shownName, String macAddress, AddressType addrType) {
            // The main constructor; every other constructor except the two USB ones delegates
            // here, and none of its arguments is checked.
            this.macAddress = macAddress;
            this.addressType = addrType;
            this.shownName = shownName;
        }

        /**
         * 构造函数。
         */
        public PrinterAddress(UsbDevice d) {
            // The address string comes from USBDeviceMonitor for this device, and the type is
            // fixed to USB.
            this.macAddress = USBDeviceMonitor.getDeviceAddress(d);
            this.addressType = AddressType.USB;
            this.shownName = USB.shownName;
        }

        /**
         * 构造函数。
         *
         * @param productName 显示名，为空时使用USB设备的产品名
         */
        public PrinterAddress(UsbDevice d, String productName) {
            this.macAddress = USBDeviceMonitor.getDeviceAddress(d);
            this.addressType = AddressType.USB;
            // A null or empty productName falls back to the device's own product name.
            this.shownName = TextUtils.isEmpty(productName) ? d.getProductName() : productName;
        }

        /**
         * 判断地址是否为蓝牙设备地址。
         */
        public static boolean isBluetooth(PrinterAddress b) {
            // Null-tolerant wrappers that test only addressType, so an address with an empty MAC
            // can still report true.
            return b == null ? false : AddressType.isBluetooth(b.addressType);
        }

        /**
         * 判断地址是否为WiFi设备地址。
         */
        public static boolean isWiFi(PrinterAddress b) {
            return b == null ? false : AddressType.isWiFi(b.addressType);
        }

        /**
         * 判断地址是否为USB设备地址。
         */
        public static boolean isUSB(PrinterAddress b) {
            return b == null ? false : AddressType.isUSB(b.addressType);
        }

        /**
         * 判断当前打印机地址对象是否有效。
         */
        public boolean isValid() {
            // Validity looks only at the address string; the type and display name may be null.
            return !TextUtils.isEmpty(macAddress);
        }

        /**
         * 由显示名生成的键值。
         */
        public String key() {
            // The key comes from the display name, so two addresses with different MACs but the
            // same name give the same key, even though equals tells them apart.
            return DzString.toKey(shownName);
        }

        @Override
        public PrinterAddress clone() {
            try {
                // A shallow copy is enough because every field is final and refers to an immutable
                // String or enum.
                return (PrinterAddress) super.clone();
            } catch (CloneNotSupportedException e) { // 这个异常不可能发生
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获取明细描述信息。
         */
        public String toString() {
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + "]";
        }

        /**
         * The comparison ignores case, so "aa:bb" matches "AA:BB". An empty or null argument gives
         * false, and a null macAddress on this side also gives false.
         */
        public boolean equals(String macAddress) {
            if (TextUtils.isEmpty(macAddress)) return false;
            return macAddress.equalsIgnoreCase(this.macAddress);
        }

        /**
         * Two addresses are equal only when their types match and their MACs match ignoring case;
         * shownName is ignored. A String argument is compared only against the MAC.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            try {
                if (o instanceof PrinterAddress) {
                    PrinterAddress b = (PrinterAddress) o;
                    if (this.addressType != b.addressType) return false;
                    // Uses the String overload, so two addresses whose MAC is null are equal only
                    // when they are the same object.
                    return this.equals(b.macAddress);
                } else if (o instanceof String) {
                    return this.equals((String) o);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Built from the type and the MAC folded the same way equals folds case; shownName is not
         * used.
         */
        @Override
        public int hashCode() {
            // Adding 1 to the ordinal keeps a null type (0) apart from SPP, whose ordinal 0
            // contributes 1.
            int h = addressType == null ? 0 : addressType.ordinal() + 1;
            if (macAddress != null) {
                for (int i = 0; i < macAddress.length(); i++) {
                    // For example, an SPP address "aa" starts at 1, then becomes 31*1+97 = 128,
                    // then 31*128+97 = 4065; "AA" folds to the same characters and also gives
                    // 4065.
                    h = 31 * h + Character.toLowerCase(Character.toUpperCase(macAddress.charAt(i)));
                }
            }
            return h;
        }
    }

    /**
     * 打印机详细信息。
     */
    class PrinterInfo implements Cloneable {
        /**
         * Every field is final; the only construction path shown is the protected constructor,
         * used by valueOf(Intent) below.
         */
        public final int deviceType;           // @Field 设备type
        public final String deviceName;        // @Field 设备的名字
        public final String deviceVersion;     // @Field 设备的版本号
        public final String softwareVersion;   // @Field 软件版本号
        public final String deviceAddress;     // @Field 设备的地址，标识设备唯一性
        public final int deviceAddrType;       // @Field 设备地址类型
        public final int deviceDPI;            // @Field 设备的解析度
        public final int deviceWidth;          // @Field 设备宽度
        public final String manufacturer;      // @Field 设备的制造商
        public final String seriesName;        // @Field 设备的系列名
        public final String devIntName;        // @Field 设备的DevIntName
        public final int peripheralFlags;      // @Field 周边设备信息
        public final int hardwareFlags;        // @Field 硬件信息
        public final int softwareFlags;        // @Field 软件信息
        public final String mcuId;             // @Field MCU id

        // @Property 获取该设备的连接地址类型
        public AddressType getAddressType() {
            // An unknown code still yields a type, because AddressType.valueOf falls back to SPP.
            return AddressType.valueOf(deviceAddrType);
        }

        // @Property 获取该设备的打印机地址对象
        public PrinterAddress getPrinterAddress() {
            // A fresh address is built on each call, with deviceName as its display name, so the
            // result equals any PrinterAddress that has the same type and MAC.
            return new PrinterAddress(this.deviceName, this.deviceAddress, AddressType.valueOf(this.deviceAddrType));
        }

        // @Constructor 构造函数
        protected PrinterInfo(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int deviceDPI, int deviceWidth, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags, String mcuId) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.mcuId = mcuId;
        }

        /**
         * 从NFC信息解析出 {@linkplain PrinterInfo 打印机信息}
         * <p>如果当前的 {@link Intent} 对象不包括NFC信息或者是NFC信息无法正确解析，返回null。
         */
        public static PrinterInfo valueOf(Intent intent) {
            // Returns null for a missing Intent and, further on, for any payload that fails the
            // frame checks.
            if (intent == null) return null;

            // 解析Intent中的NDEF消息
            Parcelable[] prs = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
            // Only the first NDEF message is read; any further messages are ignored.
            if (prs == null || prs.length < 1) return null;
            Parcelable p = prs[0];
            if (p == null) return null;

            // Only record 0 of that message is used. An empty record array is not checked here and
            // would throw.
            NdefMessage npm = (NdefMessage) p;
            byte[] bs = npm.getRecords()[0].getPayload();

            if (bs == null) return null;
            // Accepts the payload only when it has at least 9 bytes, starts with 0xAA, ends with
            // 0xBB, and byte 1 equals the total length minus 3. A 30-byte payload therefore needs
            // bs[1] == 27.
            if (bs.length >= 9 && bs[0] == (byte) 0xAA && bs[bs.length - 1] == (byte) 0xBB && DzInteger.toInteger(bs[1]) == bs.length - 3) {
                // Even a payload that passes the frame check is rejected unless it is longer than
                // 25 bytes, because the name field starts at index 24.
                if (bs.length <= 25) return null;

                // The name is read from index 24, with the index just before the trailing 0xBB as
                // the other bound.
                String deviceName = DzString.createStringWithTailZero(bs, 24, bs.length - 1);

                // The address bytes are read from index 7 down to 2, so they are stored lowest
                // byte first. Bytes 01 02 03 04 05 06 at indexes 2 to 7 give "06:05:04:03:02:01".
                String deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        DzInteger.toInteger(bs[7]),
                        DzInteger.toInteger(bs[6]),
                        DzInteger.toInteger(bs[5]),
                        DzInteger.toInteger(bs[4]),
                        DzInteger.toInteger(bs[3]),
                        DzInteger.toInteger(bs[2]));

                // Device type comes from byte 10 and address type from byte 15, while DPI and
                // width come from the byte pairs 11-12 and 13-14. Bytes 8, 9 and 16 to 23 are not
                // read, and every field not found in the payload is left null or 0.
                return new PrinterInfo(
                        DzInteger.toInteger(bs[10]),
                        deviceName, null, null, deviceAddress,
                        DzInteger.toInteger(bs[15]),
                        DzInteger.toInteger(bs[11], bs[12]),
                        DzInteger.toInteger(bs[13], bs[14]),
                        null, null, null,
                        0,
                        0,
                        0, null);
            }
            return null;
        }

        /**
         * 获取明细描述信息。
         */
        public String toString() {
            // The text starts with "PrinterNfcInfo" and leaves out mcuId.
            return "PrinterNfcInfo [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion
                    + ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + deviceAddrType + ", deviceDPI=" + deviceDPI + ", deviceWidth=" + deviceWidth
                    + ", manufacturer=" + manufacturer + ", seriesName=" + seriesName + ", devIntName=" + devIntName + ", peripheralFlags=" + peripheralFlags
                    + ", hardwareFlags=" + hardwareFlags + ", softwareFlags=" + softwareFlags + "]";
        }

        /**
         * Any argument that is not a PrinterInfo fails the cast below, which is caught and turned
         * into false. mcuId is not compared.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;

            try { // 对比信息
                PrinterInfo b = (PrinterInfo) o;
                if (this.deviceAddrType != b.deviceAddrType) return false;
                // String fields are compared case-insensitively through DzString, while the int
                // fields must match exactly.
                if (!DzString.equalsIgnoreCase(this.deviceName, b.deviceName)) return false;
                if (!DzString.equalsIgnoreCase(this.deviceVersion, b.deviceVersion)) return false;
                if (!DzString.equalsIgnoreCase(this.softwareVersion, b.softwareVersion)) return false;
                if (!DzString.equalsIgnoreCase(this.deviceAddress, b.deviceAddress)) return false;
                if (this.deviceDPI != b.deviceDPI) return false;
                if (this.deviceType != b.deviceType) return false;
                if (this.deviceWidth != b.deviceWidth) return false;
                if (!DzString.equalsIgnoreCase(this.manufacturer, b.manufacturer)) return false;
                if (!DzString.equalsIgnoreCase(this.seriesName, b.seriesName)) return false;
                if (!DzString.equalsIgnoreCase(this.devIntName, b.devIntName)) return false;
                if (this.peripheralFlags != b.peripheralFlags) return false;
                if (this.hardwareFlags != b.hardwareFlags) return false;
                return this.softwareFlags == b.softwareFlags;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public PrinterInfo clone() {
            try {
                // A shallow copy is enough here too, since every field is final and immutable.
                return (PrinterInfo) super.clone();
            } catch (CloneNotSupportedException e) { // 这个异常不可能发生
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 打印数据对象。
     */
    class PrintData {
        /**
         * 打印对象。
         */
        public final Object printObj;
        /**
         * 打印参数
         */
        public final Bundle printParam;
        /**
         * 打印份数
         */
        public final int printCopy;
        /**
         * 页签号
         */
        public final int pageKey;

        /**
         * 构造函数。
         */
        public PrintData(Object printObj, Bundle printParam) {
            // Copies and page key both default to 0 in this form.
            this.printObj = printObj;
            this.printParam = printParam;
            this.printCopy = 0;
            this.pageKey = 0;
        }

        /**
         * 构造函数。
         */
        public PrintData(Object printObj, Bundle printParam, int printCopy, int pageKey) {
            // The object and Bundle are stored as given, not copied, so later changes to the
            // Bundle are visible through this object.
            this.printObj = printObj;
            this.printParam = printParam;
            this.printCopy = printCopy;
            this.pageKey = pageKey;
        }

        /**
         * 基于当前的打印对象克隆一个新的对象。
         *
         * @param printCopy 新对象的 {@link #printCopy}
         * @param pageKey   新对象的 {@link #pageKey}
         */
        public PrintData cloneWith(int printCopy, int pageKey) {
            // The new object shares the same printObj and printParam references; only the copy
            // count and page key differ.
            return new PrintData(printObj, printParam, printCopy, pageKey);
        }

        public String toString() {
            // printParam is left out of the text, so two jobs that differ only in parameters print
            // the same string.
            return "PrintData [printObj=" + printObj + ", printCopy=" + printCopy + ", pageKey=" + pageKey + "]";
        }
    }

    /**
     * 打印机事件的回调接口。
     */
    interface IDzPrinterCallback {
        /**
         * 打印机状态回调。
         * <p>当打印机状态发生改变时，会调用该回调，传入参数为当前的打印机状态。
         *
         * @param printerAddress 当前打印机地址。如果还未连接上打印机，则为空
         * @param printerState   当前打印机状态
         */
        void onStateChange(PrinterAddress printerAddress, PrinterState printerState);

        /**
         * 打印回调。
         * <p>当打印进度发生变化时，回调该方法通过{@link PrintProgress}传入当前的打印进度。
         *
         * @param printerAddress 当前打印机地址。如果还未连接上打印机，则为空
         * @param printData      当前打印数据
         * @param progress       当前打印进度
         * @param cookie         打印命令的cookie变量
         */
        void onPrintProgress(PrinterAddress printerAddress, PrintData printData, PrintProgress progress, Object cookie);

        /**
         * 打印机搜索回调。
         * <p>当搜索到打印机时，会调用该回调。
         *
         * @param printerAddress 搜索到的打印机地址
         * @param cookie         cookie变量
         */
        void onPrinterDiscovery(PrinterAddress printerAddress, Object cookie);

        /**
         * 设备相关进度回调。
         *
         * @param progress 进度属性值
         * @param cookie   cookie变量
         */
        void onProgressInfo(ProgressInfo progress, Object cookie);
    }

    /**
     * 设备相关的操作回调。
     * <p>参数{@link GeneralProgress}的取值如下：
     * <ul>
     * <li>{@link GeneralProgress#Start}：操作开始；</li>
     * <li>{@link GeneralProgress#Success}：操作成功；</li>
     * <li>{@link GeneralProgress#Success2}：操作成功；</li>
     * <li>{@link GeneralProgress#Failed}：操作失败；</li>
     * <li>{@link GeneralProgress#Cancelled}：操作已取消；</li>
     * </ul>
     */
    interface IActionCallback {
        /**
         * One method serves every stage; the stage is told apart by the GeneralProgress value and
         * the cookie the caller supplied.
         */
        void onProgress(GeneralProgress progress, Object cookie);
    }

    /**
     * 设备相关的操作回调（收到应答消息）。
     * <p>参数{@link GeneralProgress}的取值如下：
     * <ul>
     * <li>{@link GeneralProgress#Start}：操作开始；</li>
     * <li>{@link GeneralProgress#Success}：操作成功；</li>
     * <li>{@link GeneralProgress#Success2}：操作成功；</li>
     * <li>{@link GeneralProgress#Failed}：操作失败；</li>
     * <li>{@link GeneralProgress#Cancelled}：操作已取消；</li>
     * </ul>
     */
    interface IActionWithResponseCallback extends IActionCallback {
        /**
         * 应答消息回调。
         * <p>当接收到打印机反馈的应答报文时，回调该接口。
         *
         * @param responseBuffer 应答报文内容
         */
        void onResponse(byte[] responseBuffer);
    }

    /*********************** 打印机管理及打印相关接口 ***********************/

    /**
     * 初始化该接口。
     * <p>如果初始化成功，返回值为true；否则为false。
     */
    boolean init(Context context, IDzPrinterCallback callback);

    /**
     * 进程退出调用。
     * <p>一般在进程退出前调用。
     */
    void quit();

    /********************* 蓝牙操作相关接口START *******************/
    // 主动断开打印机连接。
    void disconnect();

    /**
     * 打印机连接（异步模式）。
     */
    boolean connect(BluetoothDevice device);

    boolean connect(BluetoothDevice device, IActionCallback callback);

    boolean connect(PrinterAddress device);

    boolean connect(PrinterAddress device, IActionCallback callback);

    boolean connect(String deviceAddress);

    boolean connect(String deviceAddress, IActionCallback callback);

    /**
     * 打印机连接（同步模式）。
     */
    boolean connectSync(PrinterAddress device);

    boolean connectSync(String deviceAddress);

    // 重连（异步模式）
    boolean reconnect();

    boolean reconnect(IActionCallback callback);

    // 重连（同步模式）
    boolean reconnectSync();

    // 等待打印机进入指定的状态（同步模式），超时则返回false。请参考{PrinterState}
    boolean waitPrinterState(PrinterState state, long timeout);

    /*********************** 蓝牙操作相关接口END **********************/

    /**
     * 发现设备
     */
    boolean discovery();

    boolean discovery(IActionCallback callback);

    boolean discovery(AddressType type);

    boolean discovery(AddressType type, IActionCallback callback);

    // 获取已发现设备。通过该列表可以进一步获取设备详细信息
    List<PrinterAddress> getDiscoveriedPrinterAddresses();

    /**
     * 获取打印机相关信息
     */
    // 获取打印机状态，未连接的打印机为@Disconnected
    PrinterState getPrinterState();

    // 获取打印机信息
    PrinterInfo getPrinterInfo();

    /**
     * 打印相关的命令
     */
    // 打印位图
    boolean print(Bitmap bitmap, Bundle printParam);

    boolean print(Bitmap bitmap, Bundle printParam, IActionCallback callback);

    // 打印位图数据
    boolean print(IAtBitmap printCmd, Bundle printParam);

    // 打印位图数据（带回调）
    boolean print(IAtBitmap printCmd, Bundle printParam, IActionCallback callback);

    // 打印ESCPOS指令
    boolean print(IAtESCPOS printCmd, Bundle printParam);

    // 打印ESCPOS指令（带回调）
    boolean print(IAtESCPOS printCmd, Bundle printParam, IActionCallback callback);

    // 透传命令数据
    boolean command(byte[] cmdBuffer);

    /**
     * This overload also reports progress through an IActionCallback; the Factory setting helpers
     * above use the plain overload with frames they have already built.
     */
    boolean command(byte[] cmdBuffer, IActionCallback callback);

    // 取消当前打印
    void cancel();

    // 取消指定pageKey的打印任务
    void cancel(int pageKey);

    // 生成一个页签号
    int generatePageKey();

    // 对打印机进行升级操作
    boolean upgrade(String filePathName);

    boolean upgrade(String filePathName, IActionCallback callback);
}
