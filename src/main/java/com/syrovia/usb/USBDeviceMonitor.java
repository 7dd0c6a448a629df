/*
 * Searches the system UsbManager's device list for an attached device, filtered by an optional
 * product name and optionally by printer class. It returns the first match in the list's iteration
 * order, or null.
 */
package com.syrovia.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.util.Map;

/**
 * 查找连接在本机上的USB打印机。
 */
public class USBDeviceMonitor {
    protected final Context mContext;

    public USBDeviceMonitor(Context context) {
        mContext = context;
    }

    /**
     * USB设备的地址（设备路径名）。
     */
    public static String getDeviceAddress(UsbDevice d) {
        return d == null ? null : d.getDeviceName();
    }

    /**
     * 按产品名查找USB设备。
     *
     * @param productName  产品名，为空时不限
     * @param printerOnly  是否只查找打印机类的设备
     */
    public UsbDevice findDeviceByProduct(String productName, boolean printerOnly) {
        UsbManager manager = mContext == null ? null : (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        Map<String, UsbDevice> devices = manager.getDeviceList();
        if (devices == null) return null;
        for (UsbDevice d : devices.values()) {
            // Names match case-insensitively. A device that reports no product name never matches
            // a non-empty name.
            if (!TextUtils.isEmpty(productName) && !productName.equalsIgnoreCase(d.getProductName())) continue;
            if (printerOnly && !isPrinter(d)) continue;
            return d;
        }
        return null;
    }

    protected static boolean isPrinter(UsbDevice d) {
        // A device counts as a printer if its device class or any of its interfaces reports the
        // USB printer class, because the class may be declared per interface instead of for the
        // whole device.
        if (d.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }
}
