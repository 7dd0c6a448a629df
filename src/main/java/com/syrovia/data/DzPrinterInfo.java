/*
 * Describes a printer by name, address, address type, DPI, width and last connection time, and
 * keeps a process-wide list of printers connected before, stored as a fastjson JSON array. load
 * replaces the list from a file and remembers its name; onConnected then adds or updates the entry
 * for an address and rewrites the whole file. Every method here that touches the static list locks
 * it first, and getAllPrinterInfos merges it with the printers IDzPrinter.Factory reports.
 */
package com.syrovia.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.discovery.PrinterAddress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 用过的（或可用的）打印机的信息，连接过的打印机保存在私有目录下。
 */
public class DzPrinterInfo {
    @JSONField
    public String mDeviceName;
    @JSONField
    public String mDeviceAddress;
    /**
     * 地址类型，见 {@link IDzPrinter.AddressType} 的值
     */
    @JSONField
    public int mDeviceAddrType;
    @JSONField
    public int mPrinterDPI;
    @JSONField
    public int mPrinterWidth;
    /**
     * 最近一次连接的时间
     */
    @JSONField
    public long mConnectTime;

    /**
     * Case-insensitive order of shown names; used as the tie-break for equal connect times in
     * getAllPrinterInfos.
     */
    public static final Comparator<DzPrinterInfo> sComparatorByName = new Comparator<DzPrinterInfo>() {
        @Override
        public int compare(DzPrinterInfo a, DzPrinterInfo b) {
            return DzString.compareToIgnoreCase(a.getShownName(), b.getShownName());
        }
    };

    /**
     * 连接过的打印机
     */
    protected static final List<DzPrinterInfo> sPrinterInfos = new ArrayList<>();
    /**
     * Null until load; while it is null, onConnected updates only the in-memory list.
     */
    protected static String sFileName;

    public DzPrinterInfo() {
    }

    public DzPrinterInfo(PrinterAddress address) {
        this(address.deviceName, address.deviceId, address.addressType);
    }

    public DzPrinterInfo(IDzPrinter.PrinterAddress address) {
        this(address.shownName, address.macAddress, address.addressType);
    }

    protected DzPrinterInfo(String name, String address, IDzPrinter.AddressType type) {
        mDeviceName = name;
        mDeviceAddress = address;
        // The type is stored as an int so it survives the JSON round trip; getPrinterAddress
        // converts it back with valueOf.
        mDeviceAddrType = IDzPrinter.AddressType.value(type);
    }

    /**
     * serialize = false keeps this and the other derived getters out of the saved JSON.
     */
    @JSONField(serialize = false)
    public String getShownName() {
        return mDeviceName;
    }

    @JSONField(serialize = false)
    public IDzPrinter.PrinterAddress getPrinterAddress() {
        return new IDzPrinter.PrinterAddress(mDeviceName, mDeviceAddress, IDzPrinter.AddressType.valueOf(mDeviceAddrType));
    }

    /**
     * 是否是当前已连接的打印机
     */
    @JSONField(serialize = false)
    public boolean isConnected() {
        DzPrinterInfo curr = DzPrinterManager.getCurrPrinter();
        return curr != null && DzString.equalsIgnoreCase(curr.mDeviceAddress, mDeviceAddress)
                && DzPrinter.getInstance().getPrinterState().group() == 2;
    }

    public void setConnectTimeToNow() {
        mConnectTime = System.currentTimeMillis();
    }

    public boolean isSameAs(String deviceAddress) {
        return DzString.equalsIgnoreCase(mDeviceAddress, deviceAddress);
    }

    /**
     * 加载保存的打印机信息。
     */
    public static void load(String fileName) {
        // Set before reading, so later onConnected calls save to this file even when it could not
        // be read.
        sFileName = fileName;
        List<DzPrinterInfo> infos = null;
        try {
            String json = DzFile.loadString(fileName);
            // A missing, empty or unparsable file leaves infos null, so the list ends up empty;
            // parse errors are printed and swallowed.
            if (!DzString.isEmpty(json)) infos = JSON.parseArray(json, DzPrinterInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        synchronized (sPrinterInfos) {
            sPrinterInfos.clear();
            if (infos != null) sPrinterInfos.addAll(infos);
        }
    }

    /**
     * 记录（或更新）一个连接过的打印机并保存。
     */
    public static DzPrinterInfo onConnected(IDzPrinter.PrinterAddress address, int dpi, int width) {
        DzPrinterInfo info;
        String json;
        synchronized (sPrinterInfos) {
            // Entries are keyed by address ignoring case; find takes the same lock again, which
            // Java monitors allow.
            info = find(address.macAddress);
            if (info == null) {
                info = new DzPrinterInfo(address);
                sPrinterInfos.add(info);
            }
            // An existing entry gets name, type, DPI, width and time overwritten on every
            // connection.
            info.mDeviceName = address.shownName;
            info.mDeviceAddrType = IDzPrinter.AddressType.value(address.addressType);
            info.mPrinterDPI = dpi;
            info.mPrinterWidth = width;
            info.setConnectTimeToNow();
            // The JSON snapshot is made under the lock and written after releasing it, so file I/O
            // does not block readers.
            json = JSON.toJSONString(sPrinterInfos);
        }
        if (sFileName != null) DzFile.saveString(sFileName, json);
        return info;
    }

    /**
     * 连接过的打印机中地址相同的一个。
     */
    public static DzPrinterInfo find(String deviceAddress) {
        synchronized (sPrinterInfos) {
            for (DzPrinterInfo info : sPrinterInfos) {
                if (info.isSameAs(deviceAddress)) return info;
            }
        }
        return null;
    }

    /**
     * 最近连接的打印机，没有时为null。
     */
    public static DzPrinterInfo getLastPrinterInfo() {
        DzPrinterInfo last = null;
        synchronized (sPrinterInfos) {
            for (DzPrinterInfo info : sPrinterInfos) {
                // Strict > keeps the earliest-listed entry on equal times; an empty list returns
                // null.
                if (last == null || info.mConnectTime > last.mConnectTime) last = info;
            }
        }
        return last;
    }

    /**
     * 所有可用的打印机：已配对的蓝牙打印机，按最近连接的时间排序，没有连接过的按名字排序。
     */
    public static List<DzPrinterInfo> getAllPrinterInfos() {
        List<DzPrinterInfo> infos = new ArrayList<>();
        // Only printers returned by getAllPrinters are listed; stored entries not among them are
        // left out, and a stored entry is returned as the same object, not a copy.
        for (IDzPrinter.PrinterAddress address : IDzPrinter.Factory.getAllPrinters()) {
            DzPrinterInfo info = find(address.macAddress);
            infos.add(info != null ? info : new DzPrinterInfo(address));
        }
        // Newest first; unconnected entries have time 0 and so come last, ordered by name, e.g.
        // times 200, 0, 100, 0 sort to 200, 100, then the two zeros by name.
        infos.sort((a, b) -> a.mConnectTime != b.mConnectTime ? Long.compare(b.mConnectTime, a.mConnectTime) : sComparatorByName.compare(a, b));
        return infos;
    }

    @Override
    public String toString() {
        return "DzPrinterInfo [name=" + mDeviceName + ", address=" + mDeviceAddress + ", addrType=" + mDeviceAddrType + ", dpi=" + mPrinterDPI + "]";
    }
}
