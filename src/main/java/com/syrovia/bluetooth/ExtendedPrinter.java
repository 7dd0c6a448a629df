/*
 * Fallback printer-type check for names outside the serial-number rule. Any name and capability
 * currently gives PrinterType.None.
 */
package com.syrovia.bluetooth;

/**
 * 扩展的打印机名字规则：名字不符合序列号规则时由这里判断。
 * <p>当前没有配置任何扩展规则（第三方打印机），所以都不是支持的打印机。
 */
public class ExtendedPrinter {
    public static BluetoothUtils.PrinterType getExtendedPrinterType(String shownName, BluetoothUtils.PrinterCapability printerInfo) {
        return BluetoothUtils.PrinterType.None;
    }
}
