package com.syrovia.scanurl;

/**
 * 打印机二维码/URL相关的数据。
 */
public class PrinterURL {
    /**
     * 序列号第5位（取模5）对应的打印机分辨率。
     */
    public static int[] sSupportedDPIs = {203, 300, 600, 180, 360};
}
