/*
 * Declares the contract for a connection that carries printer data: callers write byte ranges
 * through writeData, while read packages, commands and connection-state changes come back through
 * the onRead and onConnectState methods. The nested interfaces add optional abilities, namely
 * asynchronous write results, a settable address and remote RSSI, that an implementation can also
 * implement.
 */
package com.syrovia.data;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

public interface DataChannel {

    boolean isConnected();

    void disconnect();

    String getAddress();

    void setOnDataCallback(PackageReader.OnDataCallback callback);
    boolean isHardFlowControl(IDzPrinter2.PrinterParam param);
    boolean isWriteFlowControl(IDzPrinter2.PrinterParam param);
    /**
     * Writes the desLen bytes of des that start at index desPos; withResponse is passed to the
     * implementation as given.
     */
    boolean writeData(byte[] des, int desPos, int desLen, boolean withResponse);
    void onReadPackage(DataPackage pkg);
    void onReadCommand(String cmd);
    void onConnectState(IDzPrinter.PrinterState printerState);

    /**
     * 异步写数据支持。
     */
    public interface ASYNC {
        void onWriteResult(byte[] eachBuf, boolean result);
        enum WriteChannelStatus {Full, Pending, Empty}
        WriteChannelStatus canWritePendingData();
    }

    /**
     * 支持更新地址信息
     */
    public interface NEEDADDRESS {
        void setAddress(String address);
    }

    /**
     * 远程RSSI获取支持。
     */
    public interface RSSI {
        /**
         * @param hasRssi 是否支持RSSI测量和获取。
         * @return 返回 true，如果hasRssi为true而且本类也支持RSSI测量。
         */
        boolean requestRssi(boolean hasRssi);

        void onRemoteRssi(int rssi);
    }
}
