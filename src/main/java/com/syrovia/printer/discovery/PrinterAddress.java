/*
 * Immutable record of a discovered printer: its name, its device id, the signal strength, how it
 * was found, and the address type used to connect to it. The copy constructors build a new record
 * with a different addressType or rssi and keep the name, id and source. getSignalLevel sorts a
 * raw RSSI into bands. isSameAs matches records by device id and can also require the same address
 * type.
 */
package com.syrovia.printer.discovery;

import com.syrovia.common.DzString;
import com.syrovia.printer.IDzPrinter;

/**
 * 搜索到的打印机。
 */
public class PrinterAddress {
    public final String deviceName;
    /**
     * 设备标识（蓝牙MAC地址）
     */
    public final String deviceId;
    /**
     * 信号强度，未知时为null
     */
    public final Integer rssi;
    /**
     * 搜索到该打印机的途径
     */
    public final IDzPrinter.AddressType sourceType;
    /**
     * 连接时使用的地址类型
     */
    public final IDzPrinter.AddressType addressType;

    public PrinterAddress(String deviceName, String deviceId, IDzPrinter.AddressType sourceType, IDzPrinter.AddressType addressType, Integer rssi) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.sourceType = sourceType;
        this.addressType = addressType;
        this.rssi = rssi;
    }

    public PrinterAddress(IDzPrinter.PrinterAddress address, Integer rssi) {
        // A record built from an SDK address uses that address's type both as the source and as
        // the connection type.
        this(address.shownName, address.macAddress, address.addressType, address.addressType, rssi);
    }

    public PrinterAddress(PrinterAddress p, IDzPrinter.AddressType addressType) {
        this(p, addressType, p.rssi);
    }

    public PrinterAddress(PrinterAddress p, Integer rssi) {
        this(p, p.addressType, rssi);
    }

    public PrinterAddress(PrinterAddress p, IDzPrinter.AddressType addressType, Integer rssi) {
        // All copy constructors end up here; sourceType always comes from p and is never replaced.
        this(p.deviceName, p.deviceId, p.sourceType, addressType, rssi);
    }

    /**
     * 信号等级：0（很弱）到4（很强）；未知的信号按0处理；-1表示信号太弱不能使用。
     */
    public static int getSignalLevel(Integer rssi) {
        // The thresholds are checked from strongest to weakest. For example, -60 fails >= -55 but
        // passes >= -67, giving 3. -100 is not below -100 and fails every band, giving 0. -101
        // gives -1.
        if (rssi == null) return 0;
        if (rssi < -100) return -1;
        if (rssi >= -55) return 4;
        if (rssi >= -67) return 3;
        if (rssi >= -79) return 2;
        if (rssi >= -90) return 1;
        return 0;
    }

    /**
     * 是否是同一台打印机（设备标识相同）。
     *
     * @param withAddressType 是否还要求地址类型相同
     */
    public boolean isSameAs(PrinterAddress p, boolean withAddressType) {
        if (p == null) return false;
        // With withAddressType false, the same device found by different routes still matches.
        if (withAddressType && p.addressType != addressType) return false;
        // Ids are compared ignoring case, so "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" count as
        // the same printer.
        return DzString.equalsIgnoreCase(deviceId, p.deviceId);
    }

    public IDzPrinter.PrinterAddress toPrinterAddress() {
        // The SDK address keeps only the name, the id and the connection type; rssi and sourceType
        // are dropped.
        return new IDzPrinter.PrinterAddress(deviceName, deviceId, addressType);
    }

    @Override
    public String toString() {
        return "PrinterAddress [deviceName=" + deviceName + ", deviceId=" + deviceId + ", rssi=" + rssi + ", addressType=" + addressType + "]";
    }
}
