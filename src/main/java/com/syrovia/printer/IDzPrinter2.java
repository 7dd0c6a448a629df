/*
 * Extends the printer interface with the current printer's print parameters. PrinterParam holds
 * the DPI, the horizontal dot count, the darkness and speed level counts and software option bits.
 * Its values come from configuration defaults or from a capability parsed from the printer name,
 * and getPrinterParam returns them.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzConfig;

/**
 * SDK打印机对象的扩展接口：在{@link IDzPrinter}的基础上提供当前打印机的打印参数。
 */
public interface IDzPrinter2 extends IDzPrinter {
    /**
     * 打印机的打印参数，连接打印机后由打印机信息更新。
     */
    class PrinterParam implements Cloneable {
        /**
         * 软件选项：0x80 RLE-C，0x10 RLE5，0x20 RLE6，0x600 默认对齐方式，0x4000 旋转180度。
         */
        public int softwareFlags;
        /**
         * 打印机的解析度
         */
        public int printerDPI = DzConfig.getInteger(R.string.DzCommon_printer_default_dpi, 203);
        /**
         * 打印机在水平方向上的最大像素点数
         */
        public int printerWidth = DzConfig.getInteger(R.string.DzCommon_printer_default_width, 384);
        /**
         * 支持的打印浓度级数，0表示不支持设置
         */
        public int darknessCount;
        /**
         * 支持的打印速度级数，0表示不支持设置
         */
        public int speedCount;

        public PrinterParam() {
        }

        /**
         * 由打印机名字解析出的能力得到缺省参数。
         */
        public PrinterParam(BluetoothUtils.PrinterCapability capability) {
            // A null capability keeps the values set by the field initializers, which read the
            // configuration and fall back to 203 dpi and 384 dots.
            if (capability != null) {
                printerDPI = capability.DPI;
                printerWidth = capability.Width;
            }
        }

        @Override
        public PrinterParam clone() {
            try {
                // Object.clone copies every field, and because all fields are ints the copy shares
                // no state with the original. The class implements Cloneable, so the catch and the
                // null return are not reached in normal use.
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 获取当前打印机的打印参数，未连接打印机时为缺省参数，不会为null。
     */
    PrinterParam getPrinterParam();
}
